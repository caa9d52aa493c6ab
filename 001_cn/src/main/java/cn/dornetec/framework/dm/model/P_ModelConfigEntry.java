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
}
