/*
 * Holds one rerun (compensation) task for a process transaction as a plain bean with getters and
 * setters and no logic. The meaning of status, compensateRule, compensateFlag and maxReRunCount
 * comes from the code that reads and writes them. String fields stay null and int fields stay 0
 * until set.
 */
package cn.dornetec.etl.process.engine.model;

import cn.dornetec.framework.core.base.BaseEntry;
import org.bson.Document;

/**
 * 流程的一个重跑(补偿)任务,按transactionId保存,runStatus为0时可以重跑
 */
public class ETLProcessNodeCompensateTaskEntry extends BaseEntry {

	private String processId;
	private String transactionId;
	private String processName;
	private String applicationId;
	private String status;
	private String compensateRule;
	/**
	 * Defaults to 0 when never set, like the other int fields.
	 */
	private int compensateFlag;
	/**
	 * An int, so 0 when never set.
	 */
	private int maxReRunCount;
	private String msg;
	/**
	 * Kept as a String, not a date type, so its format is whatever the writer supplies.
	 */
	private String updateTime;
	/**
	 * Starts at 0 on a new instance, which by the class rule already marks the task as runnable
	 * again unless a caller sets another value.
	 */
	private int runStatus;
	/**
	 * A single String; nothing here parses or checks its contents.
	 */
	private String compensateNodeIds;
	/**
	 * Stored as a BSON Document, the same type that node execute methods take as their input
	 * (indoc).
	 */
	private Document compensateIndoc;

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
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

	public String getCompensateRule() {
		return compensateRule;
	}

	public void setCompensateRule(String compensateRule) {
		this.compensateRule = compensateRule;
	}

	public int getCompensateFlag() {
		return compensateFlag;
	}

	public void setCompensateFlag(int compensateFlag) {
		this.compensateFlag = compensateFlag;
	}

	public int getMaxReRunCount() {
		return maxReRunCount;
	}

	public void setMaxReRunCount(int maxReRunCount) {
		this.maxReRunCount = maxReRunCount;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getRunStatus() {
		return runStatus;
	}

	public void setRunStatus(int runStatus) {
		this.runStatus = runStatus;
	}

	public String getCompensateNodeIds() {
		return compensateNodeIds;
	}

	public void setCompensateNodeIds(String compensateNodeIds) {
		this.compensateNodeIds = compensateNodeIds;
	}

	public Document getCompensateIndoc() {
		return compensateIndoc;
	}

	public void setCompensateIndoc(Document compensateIndoc) {
		this.compensateIndoc = compensateIndoc;
	}
}
