/*
 * Tracks the sequence number and the latest run and latest successful run times for one process
 * node. Except for processId, nodeId and serverId, every field starts with a non-null default, so
 * a fresh instance reads as seq "0" with empty times rather than null.
 */
package cn.dornetec.etl.process.engine.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 流程节点最后一次运行的开始、结束时间(含最后一次成功的)和序列号,按processId和nodeId保存;节点还没有运行过时时间为空串,序列号为0
 */
public class ETLProcessNodeLastRunTimeEntry extends BaseEntry {

	private String processId;
	private String nodeId;
	/**
	 * Unlike the time fields, it has no default and stays null until set.
	 */
	private String serverId;
	/**
	 * Held as a String starting at "0", so any arithmetic on it needs parsing first; for example,
	 * "0" parses to 0 and the next value becomes "1" only after converting back.
	 */
	private String currentNodeSeqNum = "0";
	/**
	 * An empty string rather than null, so callers can test with isEmpty without a null check;
	 * passing null to the setter removes that guarantee.
	 */
	private String lastStartTime = "";
	private String lastEndTime = "";
	private String lastSuccessStartTime = "";
	private String lastSuccessEndTime = "";

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getCurrentNodeSeqNum() {
		return currentNodeSeqNum;
	}

	public void setCurrentNodeSeqNum(String currentNodeSeqNum) {
		this.currentNodeSeqNum = currentNodeSeqNum;
	}

	public String getLastStartTime() {
		return lastStartTime;
	}

	public void setLastStartTime(String lastStartTime) {
		this.lastStartTime = lastStartTime;
	}

	public String getLastEndTime() {
		return lastEndTime;
	}

	public void setLastEndTime(String lastEndTime) {
		this.lastEndTime = lastEndTime;
	}

	public String getLastSuccessStartTime() {
		return lastSuccessStartTime;
	}

	public void setLastSuccessStartTime(String lastSuccessStartTime) {
		this.lastSuccessStartTime = lastSuccessStartTime;
	}

	public String getLastSuccessEndTime() {
		return lastSuccessEndTime;
	}

	public void setLastSuccessEndTime(String lastSuccessEndTime) {
		this.lastSuccessEndTime = lastSuccessEndTime;
	}
}
