/*
 * Plain bean for one run of a scheduled task, filled in by SchedulerContext.BeanMethodJob before
 * it is saved.
 */
package cn.dornetec.framework.scheduler.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 定时任务(parentId)的一次运行: 开始与结束时间,state为1时成功,msg为方法的返回值或出错信息
 */
public class P_SchedulerHistoryLog extends BaseEntry {

	/**
	 * Holds the task's id, which BeanMethodJob copies from the task config.
	 */
	private String parentId;
	private String configName;
	/**
	 * Start and end are strings from DateTimeUtil.getNow(), taken just before and just after the
	 * bean call.
	 */
	private String startTime;
	private String endTime;
	/**
	 * Set to "1" after a normal return and "0" when the call threw.
	 */
	private String state;
	private String msg;

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
