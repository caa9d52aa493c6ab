/*
 * Holds one column configuration of a data model, stored in the P_ModelColumnConfig table named by
 * the Table annotation. ModelDaoFactory.getModelColumnConfigsByModelId returns lists of these.
 * CreateRdbTableDaoImpl hands such a list to the create-table generator, and RdbModelDocDaoImpl
 * reads colId and aliasId to map table columns to document keys.
 */
package cn.dornetec.framework.dm.model;

import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 数据模型(modelId)的一个字段
 * 字段属于数据模型配置的文档id(parentId),按sort排序;loadEventCode、saveEventCode、deleteEventCode为字段的事件脚本
 */
@Table(name = "P_ModelColumnConfig")
public class P_ModelColumnConfigEntry extends BaseEntry {

	private String modelId;
	/**
	 * RdbModelDocDaoImpl uses this as the table column name, and it must match \w+ before it is
	 * put into SQL there.
	 */
	private String colId;
	private String colName;
	/**
	 * The key under which the column appears in data documents; when it is blank, colId is used
	 * instead.
	 */
	private String aliasId;
	/**
	 * colType, colLength and digits are kept as text, not numbers.
	 */
	private String colType;
	private String colLength;
	private String digits;
	/**
	 * These boolean flags default to false, and their accessors use the get prefix rather than is.
	 */
	private boolean noNull;
	private boolean primaryKey;
	private boolean indexFlag;
	private String defaultValue;
	private String parentId;
	private String appId;
	/**
	 * The column's position within its model; it is 0 when unset.
	 */
	private int sort;
	/**
	 * RdbModelDocDaoImpl passes the event names load, save and delete to
	 * ModelDaoFactory.runColumnsEventCode.
	 */
	private String loadEventCode;
	private String saveEventCode;
	private String deleteEventCode;

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getColId() {
		return colId;
	}

	public void setColId(String colId) {
		this.colId = colId;
	}

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public String getAliasId() {
		return aliasId;
	}

	public void setAliasId(String aliasId) {
		this.aliasId = aliasId;
	}

	public String getColType() {
		return colType;
	}

	public void setColType(String colType) {
		this.colType = colType;
	}

	public String getColLength() {
		return colLength;
	}

	public void setColLength(String colLength) {
		this.colLength = colLength;
	}

	public String getDigits() {
		return digits;
	}

	public void setDigits(String digits) {
		this.digits = digits;
	}

	public boolean getNoNull() {
		return noNull;
	}

	public void setNoNull(boolean noNull) {
		this.noNull = noNull;
	}

	public boolean getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public boolean getIndexFlag() {
		return indexFlag;
	}

	public void setIndexFlag(boolean indexFlag) {
		this.indexFlag = indexFlag;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getLoadEventCode() {
		return loadEventCode;
	}

	public void setLoadEventCode(String loadEventCode) {
		this.loadEventCode = loadEventCode;
	}

	public String getSaveEventCode() {
		return saveEventCode;
	}

	public void setSaveEventCode(String saveEventCode) {
		this.saveEventCode = saveEventCode;
	}

	public String getDeleteEventCode() {
		return deleteEventCode;
	}

	public void setDeleteEventCode(String deleteEventCode) {
		this.deleteEventCode = deleteEventCode;
	}
}
