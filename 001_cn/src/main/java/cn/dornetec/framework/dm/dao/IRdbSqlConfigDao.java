/*
 * Persists SQL and script configurations, each identified both by a document id and by a configId.
 * It lists them by model, bean, application or id list, saves and deletes them, and lets callers
 * check that a configId is free before saving.
 */
package cn.dornetec.framework.dm.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;

import java.util.List;

import org.bson.Document;

/**
 * SQL及脚本配置的Dao
 */
public interface IRdbSqlConfigDao extends IBaseDao<P_RdbSqlConfigEntry> {

	P_RdbSqlConfigEntry getById(String id) throws Exception;

	/** configId的配置,没有时为null */
	P_RdbSqlConfigEntry getByConfigId(String configId) throws Exception;

	IBasePageBean<P_RdbSqlConfigEntry> listByPage() throws Exception;

	List<P_RdbSqlConfigEntry> listByIds(String ids) throws Exception;

	List<P_RdbSqlConfigEntry> listByModelId(String modelId) throws Exception;

	List<P_RdbSqlConfigEntry> listByBeanId(String beanId) throws Exception;

	List<P_RdbSqlConfigEntry> listByAppId(String appId) throws Exception;

	Document save(P_RdbSqlConfigEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;

	/** configId是否已被其它配置(id不同)使用 */
	boolean isExistConfigId(String configId, String id) throws Exception;
}
