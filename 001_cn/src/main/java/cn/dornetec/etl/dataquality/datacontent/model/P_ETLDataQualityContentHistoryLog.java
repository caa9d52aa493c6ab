/*
 * Records one run of a data-content check and links it to its rule through parentId. It keeps the
 * per-field error counts as a Document, the checked and failed record totals, a result code, start
 * and end times, and a remark. The bean has no logic of its own.
 */
package cn.dornetec.etl.dataquality.datacontent.model;

import cn.dornetec.framework.core.base.BaseEntry;

import org.bson.Document;

/**
 * 数据内容检测的一次运行记录
 */
public class P_ETLDataQualityContentHistoryLog extends BaseEntry {

	/** 规则id */
	private String parentId;
	/** 每个字段的错误数 */
	private Document resultDoc;
	/** 检测的记录数 */
	private int totalCount = 0;
	/** 错误的记录数 */
	private int totalErrorCount = 0;
	/** 结果: 1为通过,0为错误百分比超出 */
	private String result;
	/** 开始时间 */
	private String startTime;
	/** 结束时间 */
	private String endTime;
	/** 备注 */
	private String remark;

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public Document getResultDoc() {
		return resultDoc;
	}

	public void setResultDoc(Document resultDoc) {
		this.resultDoc = resultDoc;
	}

	/**
	 * totalCount and totalErrorCount both start at 0, so a log that is never filled reads as zero
	 * records checked with zero errors.
	 */
	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getTotalErrorCount() {
		return totalErrorCount;
	}

	public void setTotalErrorCount(int totalErrorCount) {
		this.totalErrorCount = totalErrorCount;
	}

	/**
	 * A string code, unlike the int totals; "1" passes and "0" means the error share went beyond
	 * the rule's allowed percentage.
	 */
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
