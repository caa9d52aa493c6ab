/*
 * Maps one node-run history row onto the P_ETLProcessNodeHistory table in the ETLDB database,
 * reached through the logClient connection, as its annotations declare. The class only holds
 * fields and accessors.
 */
package cn.dornetec.etl.process.engine.model;

import cn.dornetec.framework.core.annotation.model.DBConn;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 流程节点的运行历史,节点每启动一次记录一条,保存在日志库ETLDB中
 */
@DBConn("logClient")
@DBName(name = "ETLDB")
@Table(name = "P_ETLProcessNodeHistory")
public class ETLProcessNodeHistoryEntry extends BaseEntry {

	private String processId;
	private String transactionId;
	private String pNodeId;
	private String pNodeName;
	private String pNodeType;
	private String sourceId;
	private String targetId;
	/**
	 * Times are held as strings, so no format or unit is enforced here; totalRunTime carries no
	 * unit of its own either.
	 */
	private String startTime;
	private String totalRunTime;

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

	/**
	 * The accessors keep the lowercase p (getpNodeId), which is the form JavaBeans introspection
	 * maps back to the property pNodeId. A name like getPNodeId would map to a property named
	 * PNodeId instead, so renaming these accessors changes the property that mappers see.
	 */
	public String getpNodeId() {
		return pNodeId;
	}

	public void setpNodeId(String pNodeId) {
		this.pNodeId = pNodeId;
	}

	public String getpNodeName() {
		return pNodeName;
	}

	public void setpNodeName(String pNodeName) {
		this.pNodeName = pNodeName;
	}

	public String getpNodeType() {
		return pNodeType;
	}

	public void setpNodeType(String pNodeType) {
		this.pNodeType = pNodeType;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getTotalRunTime() {
		return totalRunTime;
	}

	public void setTotalRunTime(String totalRunTime) {
		this.totalRunTime = totalRunTime;
	}
}
