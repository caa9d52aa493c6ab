/*
 * Holds one queued process task as a plain bean with fifteen fields, their accessors and no logic.
 * Every field except taskLevel is a String and stays null until set, so counts and times need
 * parsing by whoever uses them.
 */
package cn.dornetec.etl.process.task.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 流程任务队列中的一个任务
 */
public class ETLProcessTaskQueueEntry extends BaseEntry {

	private String processId;
	private String processName;
	private String transactionId;
	private String applicationId;
	private String status;
	private String msg;
	/**
	 * The only numeric field, so it is 0 when never set.
	 */
	private int taskLevel;
	/**
	 * Kept apart from serverId, so the server that created the task and the one recorded in
	 * serverId can differ.
	 */
	private String createServerId;
	private String serverId;
	/**
	 * A single String; nothing here parses or checks its contents.
	 */
	private String serverRange;
	private String threadId;
	/**
	 * Time values are strings, so their format is whatever the writer supplies.
	 */
	private String endTime;
	private String resetTime;
	/**
	 * Held as a String, so a numeric start point must be parsed before use.
	 */
	private String readStartPoint;
	/**
	 * A count held as a String, not a number; it is null until set and needs parsing before any
	 * arithmetic.
	 */
	private String maxReadCount;

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getTaskLevel() {
		return taskLevel;
	}

	public void setTaskLevel(int taskLevel) {
		this.taskLevel = taskLevel;
	}

	public String getCreateServerId() {
		return createServerId;
	}

	public void setCreateServerId(String createServerId) {
		this.createServerId = createServerId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerRange() {
		return serverRange;
	}

	public void setServerRange(String serverRange) {
		this.serverRange = serverRange;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getResetTime() {
		return resetTime;
	}

	public void setResetTime(String resetTime) {
		this.resetTime = resetTime;
	}

	public String getReadStartPoint() {
		return readStartPoint;
	}

	public void setReadStartPoint(String readStartPoint) {
		this.readStartPoint = readStartPoint;
	}

	public String getMaxReadCount() {
		return maxReadCount;
	}

	public void setMaxReadCount(String maxReadCount) {
		this.maxReadCount = maxReadCount;
	}
}
