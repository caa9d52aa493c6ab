/*
 * Pairs each run source with the numeric code stored for it and a display name; the dispatcher
 * uses JOB.getType() for scheduled runs.
 */
package cn.dornetec.etl.process.monitor.enums;

/**
 * 流程运行的来源,保存在流程实例的runProcessSource中: 0为调度器运行,1为API调用,2为手工运行
 */
public enum RunProcessEnum {

	JOB(0, "调度运行"),
	API(1, "API调用"),
	MANUAL(2, "手工运行");

	private final int type;
	/**
	 * getName returns this label, not the constant name: JOB.getName() gives 调度运行, while the
	 * built-in name() gives JOB.
	 */
	private final String name;

	RunProcessEnum(int type, String name) {
		this.type = type;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
