/*
 * Maps each numeric API state to a constant with a Chinese label; lookups scan values() in
 * declaration order.
 */
package cn.dornetec.etl.process.monitor.enums;

/**
 * 流程发布的API的状态,即API配置的state: 0为停用,1为启用,2为调试
 */
public enum ProcessStateEnum {

	STOP(0, "停用"),
	NORMAL(1, "启用"),
	DEBUG(2, "调试");

	private final int state;
	private final String des;

	ProcessStateEnum(int state, String des) {
		this.state = state;
		this.des = des;
	}

	/** 状态值为state的API状态,没有时为null */
	public static ProcessStateEnum findProcessStateEnum(int state) {
		// A linear scan over the three constants; an unknown value such as 3 returns null, which
		// callers must handle.
		for (ProcessStateEnum processStateEnum : values()) {
			if (processStateEnum.state == state) {
				return processStateEnum;
			}
		}
		return null;
	}

	public String getDes() {
		return des;
	}
}
