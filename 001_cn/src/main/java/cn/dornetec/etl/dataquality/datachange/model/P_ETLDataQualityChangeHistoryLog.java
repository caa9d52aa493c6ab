/*
 * Records one run of a data-change check and links it to its rule through parentId. The class has
 * no logic, so callers convert the numbers to strings and choose the result code themselves.
 */
package cn.dornetec.etl.dataquality.datachange.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 数据量变化检测的一次运行记录
 */
public class P_ETLDataQualityChangeHistoryLog extends BaseEntry {

	/** 规则id */
	private String parentId;
	/** 本次记录数 */
	private String count;
	/** 上次记录数 */
	private String lastCount;
	/** 变化数 */
	private String diffCount;
	/** 结果: 1为正常,0为变化数超出范围 */
	private String result;

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getLastCount() {
		return lastCount;
	}

	/**
	 * Kept as a String here, while the rule stores lastCount as an int, so moving the value
	 * between them needs a conversion such as String.valueOf.
	 */
	public void setLastCount(String lastCount) {
		this.lastCount = lastCount;
	}

	public String getDiffCount() {
		return diffCount;
	}

	public void setDiffCount(String diffCount) {
		this.diffCount = diffCount;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
