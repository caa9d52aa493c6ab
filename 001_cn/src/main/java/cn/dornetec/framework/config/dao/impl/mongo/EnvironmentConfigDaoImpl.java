/*
 * Reads and writes P_EnvironmentConfig records in MongoDB. Each IEnvironmentConfigDao method
 * passes straight through to a helper: MongoPageUtil for paging, MongoUtil for lookups on the
 * collection from getCollection(), and the inherited saveBean for writes.
 */
package cn.dornetec.framework.config.dao.impl.mongo;

import cn.dornetec.framework.config.dao.IEnvironmentConfigDao;
import cn.dornetec.framework.config.model.P_EnvironmentConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import java.util.List;

import org.bson.Document;

/**
 * 运行环境配置Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "EnvironmentConfigDao", beanName = "运行环境配置Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class EnvironmentConfigDaoImpl extends MongoBaseDao<P_EnvironmentConfig> implements IEnvironmentConfigDao {

	/**
	 * Hands this DAO itself to MongoPageUtil, so paging runs on whatever collection and entity
	 * type this instance is bound to. No filter or page arguments are taken here.
	 */
	@Override
	public IBasePageBean<P_EnvironmentConfig> listByPage() throws Exception {
		return MongoPageUtil.listByPage(this);
	}

	/**
	 * Loads every record of the collection, with no filter or limit.
	 */
	@Override
	public List<P_EnvironmentConfig> listAllBeans() throws Exception {
		return MongoUtil.listAllBeans(getCollection(), P_EnvironmentConfig.class);
	}

	/**
	 * Looks up by id in the same collection that getCollection() returns. MongoUtil.getBeanById
	 * decides what comes back when no record matches.
	 */
	@Override
	public P_EnvironmentConfig getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_EnvironmentConfig.class);
	}

	/**
	 * Returns the Document that the inherited saveBean produced, not the bean.
	 */
	@Override
	public Document save(P_EnvironmentConfig obj) throws Exception {
		return saveBean(obj);
	}
}
