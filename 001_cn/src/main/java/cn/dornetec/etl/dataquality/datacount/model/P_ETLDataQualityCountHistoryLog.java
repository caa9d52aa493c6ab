/*
 * Records one run of a source-versus-target count check and links it to its rule through parentId.
 * The two counts are kept as strings, and the allowed difference is copied in as an int next to
 * the result code. The class has no logic of its own.
 */
package cn.dornetec.etl.dataquality.datacount.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 数据量检测的一次运行记录
 */
public class P_ETLDataQualityCountHistoryLog extends BaseEntry {

	/** 规则id */
	private String parentId;
	/** 源表记录数 */
	private String sourceCount;
	/** 目标表记录数 */
	private String targetCount;
	/** 结果: 1为一致,0为相差超过允许数 */
	private String result;
	/** 允许相差的记录数 */
	private int differenceNumber = 0;

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getSourceCount() {
		return sourceCount;
	}

	public void setSourceCount(String sourceCount) {
		this.sourceCount = sourceCount;
	}

	public String getTargetCount() {
		return targetCount;
	}

	public void setTargetCount(String targetCount) {
		this.targetCount = targetCount;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * A copy of the rule's differenceNumber at run time, so the log still shows which tolerance
	 * applied if the rule is edited later.
	 */
	public int getDifferenceNumber() {
		return differenceNumber;
	}

	public void setDifferenceNumber(int differenceNumber) {
		this.differenceNumber = differenceNumber;
	}
}
