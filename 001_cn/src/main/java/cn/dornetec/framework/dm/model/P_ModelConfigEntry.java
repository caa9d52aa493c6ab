/*
 * Holds the configuration of one data model, stored in the P_ModelConfig table, with the two
 * fields marked NoStore left out of storage. The DAOs read it to route their work: dbConnId picks
 * the relational data source, tableName the table, and keyId with unionKeyIds the key columns.
 * sqlCode caches the generated create-table statement.
 */
package cn.dornetec.framework.dm.model;

import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 数据模型的配置
 * modelType: E实体、R查询(entryModelId为其实体模型)、V视图;dbType: M为MongoDB(dbName库中名为tableName的集合)、
 * R为关系数据库(数据源dbConnId的表tableName);keyId为主键,unionKeyIds为联合主键的其它列;
 * filters为查询模型的条件(R时为SQL语句);serviceCount和dataCount为列表显示用,不保存
 */
@Table(name = "P_ModelConfig")
public class P_ModelConfigEntry extends BaseEntry {

	private String modelId;
	private String modelName;
	/**
	 * Every relational read and write in RdbModelDocDaoImpl and CreateRdbTableDaoImpl opens its
	 * connection from this id.
	 */
	private String dbConnId;
	/**
	 * RdbModelDocDaoImpl concatenates this straight into the SQL it builds, so it must be a valid
	 * table reference on that data source.
	 */
	private String tableName;
	private String appId;
	private String applicationId;
	private String categoryId;
	private String modelType;
	private String dbType;
	private String dbName;
	/**
	 * A comma-separated column list. RdbModelDocDaoImpl uses only its first entry for getById,
	 * save and the deletes, and all entries for getByKeyIdValues.
	 */
	private String keyId;
	/**
	 * CreateRdbTableDaoImpl appends these to keyId to form the full key list given to the
	 * create-table generator.
	 */
	private String unionKeyIds;
	private String entryModelId;
	private String filters;
	/**
	 * The generated create-table statement; CreateRdbTableDaoImpl.getCreateTableSql returns a
	 * non-blank value here unless reCreate is requested.
	 */
	private String sqlCode;
	private String remark;
	/** 模型在血缘关系图中的层级 */
	private int modelLevel;
	private String creatorName;
	private boolean countFlag;
	/**
	 * Fields marked NoStore are excluded from storage, so values set on them do not survive a save
	 * and reload.
	 */
	@NoStore
	private int serviceCount;
	@NoStore
	private int dataCount;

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

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getUnionKeyIds() {
		return unionKeyIds;
	}

	public void setUnionKeyIds(String unionKeyIds) {
		this.unionKeyIds = unionKeyIds;
	}

	public String getEntryModelId() {
		return entryModelId;
	}

	public void setEntryModelId(String entryModelId) {
		this.entryModelId = entryModelId;
	}

	public String getFilters() {
		return filters;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}

	public String getSqlCode() {
		return sqlCode;
	}

	public void setSqlCode(String sqlCode) {
		this.sqlCode = sqlCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean getCountFlag() {
		return countFlag;
	}

	public void setCountFlag(boolean countFlag) {
		this.countFlag = countFlag;
	}

	public int getServiceCount() {
		return serviceCount;
	}

	public void setServiceCount(int serviceCount) {
		this.serviceCount = serviceCount;
	}

	public int getDataCount() {
		return dataCount;
	}

	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}

	public int getModelLevel() {
		return modelLevel;
	}

	public void setModelLevel(int modelLevel) {
		this.modelLevel = modelLevel;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
}
