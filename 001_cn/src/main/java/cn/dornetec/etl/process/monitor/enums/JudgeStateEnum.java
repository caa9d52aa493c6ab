/*
 * Maps each numeric execution-type value to a constant with a Chinese label; lookups scan values()
 * in declaration order.
 */
package cn.dornetec.etl.process.monitor.enums;

/**
 * 流程的执行类型,即流程配置的state: 0为禁用,1为定时调度,2为手工运行,3为依赖其它流程运行
 */
public enum JudgeStateEnum {

	DISABLED(0, "禁用"),
	SCHEDULER(1, "定时调度"),
	MANUAL(2, "手工运行"),
	DEPENDENT(3, "依赖运行");

	private final int state;
	private final String des;

	JudgeStateEnum(int state, String des) {
		this.state = state;
		this.des = des;
	}

	/** 状态值为state的执行类型,没有时为null */
	public static JudgeStateEnum findJudgeStateEnum(int state) {
		// A linear scan over the four constants; an unknown value such as 5 returns null, which
		// callers must handle before using the result.
		for (JudgeStateEnum judgeStateEnum : values()) {
			if (judgeStateEnum.state == state) {
				return judgeStateEnum;
			}
		}
		return null;
	}

	public String getDes() {
		return des;
	}
}
