/*
 * Declares storage of runtime environment configurations: a page listing of entry beans, all
 * entries, lookup by id, saving, and deleting a set of ids.
 */
package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_EnvironmentConfig;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * 运行环境配置Dao
 */
public interface IEnvironmentConfigDao extends IBaseDao<P_EnvironmentConfig> {

	IBasePageBean<P_EnvironmentConfig> listByPage() throws Exception;

	List<P_EnvironmentConfig> listAllBeans() throws Exception;

	P_EnvironmentConfig getById(String id) throws Exception;

	Document save(P_EnvironmentConfig obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
