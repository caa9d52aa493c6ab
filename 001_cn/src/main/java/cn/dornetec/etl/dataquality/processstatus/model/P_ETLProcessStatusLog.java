/*
 * Holds the outcome of one run as two strings next to the rule id: a result code and a remark
 * naming any timed-out processes.
 */
package cn.dornetec.etl.dataquality.processstatus.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 流程状态检测规则的一次运行记录,parentId为规则的id
 */
public class P_ETLProcessStatusLog extends BaseEntry {

	/** 规则id */
	private String parentId;
	/** 超时的流程 */
	private String remark;
	/** 结果: 1为通过,0为有超时的流程 */
	private String result;

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * No default here, so a log that is never set reads null rather than "1" or "0".
	 */
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
