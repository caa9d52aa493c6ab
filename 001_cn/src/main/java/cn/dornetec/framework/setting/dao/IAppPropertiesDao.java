/*
 * Declares data access for application settings, where one configId may hold a separate value per
 * environment. Besides paging and id lookups, it offers a page scoped to the caller and an
 * unscoped page. It also has configId lookups that return either the whole entry or just its
 * value.
 */
package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.setting.model.P_AppPropertiesEntry;

import java.util.List;

import org.bson.Document;

/**
 * 应用设置Dao
 */
public interface IAppPropertiesDao extends IBaseDao<P_AppPropertiesEntry> {

	/** 当前用户创建的应用设置,超级管理员为所有设置 */
	IBasePageBean<P_AppPropertiesEntry> listByPage() throws Exception;

	/**
	 * Pages through every setting regardless of creator; listByPage uses it directly for super
	 * admins.
	 */
	IBasePageBean<P_AppPropertiesEntry> listAllByPage() throws Exception;

	P_AppPropertiesEntry getById(String id) throws Exception;

	List<P_AppPropertiesEntry> listByIds(String ids) throws Exception;

	/** 当前环境(平台配置environment)的设置,没有时为任一环境的设置 */
	P_AppPropertiesEntry getBeanByConfigId(String configId) throws Exception;

	/**
	 * Exact match on both configId and environment, with no fallback to other environments.
	 */
	P_AppPropertiesEntry getBeanByConfigId(String configId, String environment) throws Exception;

	/** 设置的值,没有这个设置时为null */
	String getByConfigId(String configId) throws Exception;

	Document save(P_AppPropertiesEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
