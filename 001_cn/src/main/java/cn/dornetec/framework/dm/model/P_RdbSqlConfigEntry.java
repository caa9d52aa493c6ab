/*
 * Holds one SQL or script configuration, stored in the P_RdbSqlConfig table with its three NoStore
 * fields excluded. RdbSqlConfigDaoImpl saves it and finds it by id, configId, modelId, beanId or
 * appId.
 */
package cn.dornetec.framework.dm.model;

import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.List;

import org.bson.Document;

/**
 * SQL及脚本配置(以configId引用): sql为SQL语句(参数写为#{字段}或${字段})或JS、Java、Shell、Python脚本,
 * SQL在数据源dbConnId(为空时为数据模型modelId的数据源)上执行;avgPerformance、runNumber、serviceCount为列表显示用,不保存
 */
@Table(name = "P_RdbSqlConfig")
public class P_RdbSqlConfigEntry extends BaseEntry {

	/**
	 * The lookup key: RdbSqlConfigDaoImpl queries by it, checks it for duplicates in
	 * isExistConfigId and sorts listByAppId results by it.
	 */
	private String configId;
	private String configName;
	private String appId;
	/**
	 * modelId and beanId each serve as an equality filter in the RdbSqlConfigDaoImpl listing
	 * methods.
	 */
	private String modelId;
	private String beanId;
	/**
	 * A single text field holds either the SQL statement or the script source.
	 */
	private String sql;
	private String dbConnId;
	private String permissionIds;
	/**
	 * Stored as a list of BSON documents; the entry itself does not inspect their fields.
	 */
	private List<Document> conditionList;
	@NoStore
	private long avgPerformance;
	@NoStore
	private long runNumber;
	/**
	 * Unlike P_ModelConfigEntry.serviceCount, this is a String.
	 */
	@NoStore
	private String serviceCount;

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getDbConnId() {
		return dbConnId;
	}

	public void setDbConnId(String dbConnId) {
		this.dbConnId = dbConnId;
	}

	public String getPermissionIds() {
		return permissionIds;
	}

	public void setPermissionIds(String permissionIds) {
		this.permissionIds = permissionIds;
	}

	public List<Document> getConditionList() {
		return conditionList;
	}

	public void setConditionList(List<Document> conditionList) {
		this.conditionList = conditionList;
	}

	public long getAvgPerformance() {
		return avgPerformance;
	}

	public void setAvgPerformance(long avgPerformance) {
		this.avgPerformance = avgPerformance;
	}

	public long getRunNumber() {
		return runNumber;
	}

	public void setRunNumber(long runNumber) {
		this.runNumber = runNumber;
	}

	public String getServiceCount() {
		return serviceCount;
	}

	public void setServiceCount(String serviceCount) {
		this.serviceCount = serviceCount;
	}
}
