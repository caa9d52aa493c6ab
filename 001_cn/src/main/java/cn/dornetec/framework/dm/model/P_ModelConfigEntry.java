package cn.dornetec.framework.dm.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 数据模型的配置
 */
public class P_ModelConfigEntry extends BaseEntry {

	private String modelId;
	private String modelName;
	private String dbConnId;
	private String tableName;
	/** 模型在血缘关系图中的层级 */
	private int modelLevel;
	private String remark;
	private String creatorName;
	/** 模型的字段数,列表时计算 */
	private int serviceCount;

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getDbConnId() {
		return dbConnId;
	}

	public void setDbConnId(String dbConnId) {
		this.dbConnId = dbConnId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getModelLevel() {
		return modelLevel;
	}

	public void setModelLevel(int modelLevel) {
		this.modelLevel = modelLevel;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public int getServiceCount() {
		return serviceCount;
	}

	public void setServiceCount(int serviceCount) {
		this.serviceCount = serviceCount;
	}
}
