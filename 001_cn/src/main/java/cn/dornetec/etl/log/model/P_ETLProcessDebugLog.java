/*
 * Adds to BaseEntry the two keys that tie a debug record to one process and one of its runs; the
 * bean has no logic.
 */
package cn.dornetec.etl.log.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 流程一次运行(processId与transactionId)的调试日志
 */
public class P_ETLProcessDebugLog extends BaseEntry {

	private String processId;
	private String transactionId;

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	/**
	 * Together with processId, it singles out a single run, since one process can have many
	 * transactions.
	 */
	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
}
