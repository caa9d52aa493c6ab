/*
 * Stores SQL and script configurations in MongoDB through MongoBaseDao, whose getCollection,
 * saveBean and isExistFieldValue do the storage work. Each lookup goes straight to MongoUtil with
 * an equality filter on one field (configId, modelId, beanId or appId) and maps the matches to
 * P_RdbSqlConfigEntry. Paging is handed to MongoPageUtil, with this DAO as the source.
 */
package cn.dornetec.framework.dm.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IRdbSqlConfigDao;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * SQL及脚本配置Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "RdbSqlConfigDao", beanName = "SQL配置Dao操作类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class RdbSqlConfigDaoImpl extends MongoBaseDao<P_RdbSqlConfigEntry> implements IRdbSqlConfigDao {

	@Override
	public P_RdbSqlConfigEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_RdbSqlConfigEntry.class);
	}

	@Override
	public P_RdbSqlConfigEntry getByConfigId(String configId) throws Exception {
		// The equality filter on configId yields one mapped entry from MongoUtil.getBean.
		return MongoUtil.getBean(getCollection(), Filters.eq("configId", configId), P_RdbSqlConfigEntry.class);
	}

	@Override
	public IBasePageBean<P_RdbSqlConfigEntry> listByPage() throws Exception {
		// No paging arguments are passed: MongoPageUtil receives this DAO and works out the page
		// itself.
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public List<P_RdbSqlConfigEntry> listByIds(String ids) throws Exception {
		// ids is a single string holding several ids, which MongoUtil.listBeansByIds splits.
		return MongoUtil.listBeansByIds(getCollection(), ids, P_RdbSqlConfigEntry.class);
	}

	@Override
	public List<P_RdbSqlConfigEntry> listByModelId(String modelId) throws Exception {
		return MongoUtil.listBeans(getCollection(), Filters.eq("modelId", modelId), P_RdbSqlConfigEntry.class);
	}

	@Override
	public List<P_RdbSqlConfigEntry> listByBeanId(String beanId) throws Exception {
		return MongoUtil.listBeans(getCollection(), Filters.eq("beanId", beanId), P_RdbSqlConfigEntry.class);
	}

	@Override
	public List<P_RdbSqlConfigEntry> listByAppId(String appId) throws Exception {
		// Unlike the other list methods, this one is ordered, by configId with direction 1.
		return MongoUtil.listBeans(getCollection(), Filters.eq("appId", appId), "configId", 1, P_RdbSqlConfigEntry.class);
	}

	@Override
	public Document save(P_RdbSqlConfigEntry obj) throws Exception {
		return saveBean(obj);
	}

	@Override
	public boolean isExistConfigId(String configId, String id) throws Exception {
		// The duplicate check is delegated to MongoBaseDao, which is given the record's own id as
		// well as the configId value to look for.
		return isExistFieldValue(id, "configId", configId);
	}
}
