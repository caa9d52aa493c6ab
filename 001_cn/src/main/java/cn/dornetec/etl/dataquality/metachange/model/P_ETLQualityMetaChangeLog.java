/*
 * Records one run of a metadata-change check and links it to its rule through parentId; the remark
 * carries either the changed fields or a note saying nothing changed.
 */
package cn.dornetec.etl.dataquality.metachange.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 元数据变化检测的一次运行记录
 */
public class P_ETLQualityMetaChangeLog extends BaseEntry {

	/** 规则id */
	private String parentId;
	/** 变更的字段(JSON)或未变更的说明 */
	private String remark;
	/** 结果: 1为未变更,0为字段有变更 */
	private String result = "1";
	/** 字段数量不相等时的说明 */
	private String fieldCount;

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
	 * Defaults to "1", so a log reads as unchanged unless a caller sets "0".
	 */
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * Holds explanatory text rather than a number, despite its name.
	 */
	public String getFieldCount() {
		return fieldCount;
	}

	public void setFieldCount(String fieldCount) {
		this.fieldCount = fieldCount;
	}
}
