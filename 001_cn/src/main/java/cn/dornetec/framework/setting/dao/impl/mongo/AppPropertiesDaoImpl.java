/*
 * Mongo-backed implementation of the application settings Dao. listByPage checks the user context
 * to choose between all settings and only the current user's own settings. configId lookups first
 * try the environment named in the platform config, then accept an entry from any environment.
 * getByConfigId builds on that fallback and returns only the stored value.
 */
package cn.dornetec.framework.setting.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IAppPropertiesDao;
import cn.dornetec.framework.setting.model.P_AppPropertiesEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 应用设置Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "AppPropertiesDao", beanName = "应用设置Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AppPropertiesDaoImpl extends MongoBaseDao<P_AppPropertiesEntry> implements IAppPropertiesDao {

	@Override
	public IBasePageBean<P_AppPropertiesEntry> listByPage() throws Exception {
		// Super admins see every setting; other users see only the settings whose creator field
		// equals their user id.
		if (AppContext.getUserContext().isSystemSuperAdmin()) {
			return listAllByPage();
		}
		return MongoPageUtil.listByPage(this, Filters.eq("creator", AppContext.getUserId()));
	}

	@Override
	public IBasePageBean<P_AppPropertiesEntry> listAllByPage() throws Exception {
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public P_AppPropertiesEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_AppPropertiesEntry.class);
	}

	@Override
	public List<P_AppPropertiesEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(), ids, P_AppPropertiesEntry.class);
	}

	@Override
	public P_AppPropertiesEntry getBeanByConfigId(String configId) throws Exception {
		// The environment comes from the platform config key environment, defaulting to the empty
		// string. Example: if db.url exists only for environment test and the platform runs as
		// prod, the first query misses and the fallback returns the test entry.
		P_AppPropertiesEntry obj = getBeanByConfigId(configId, ConfigUtil.getConfig("environment", ""));
		// The fallback filters on configId alone, so when several environments hold the id, the
		// helper picks which entry comes back.
		return obj != null ? obj : MongoUtil.getBean(getCollection(), Filters.eq("configId", configId), P_AppPropertiesEntry.class);
	}

	@Override
	public P_AppPropertiesEntry getBeanByConfigId(String configId, String environment) throws Exception {
		// An empty environment matches only documents whose environment is exactly the empty
		// string, which is the default in P_AppPropertiesEntry.
		return MongoUtil.getBean(getCollection(), Filters.and(Filters.eq("configId", configId), Filters.eq("environment", environment)), P_AppPropertiesEntry.class);
	}

	@Override
	public String getByConfigId(String configId) throws Exception {
		P_AppPropertiesEntry obj = getBeanByConfigId(configId);
		// Returns the stored configValue as is; null means no entry exists in any environment.
		return obj == null ? null : obj.getConfigValue();
	}

	@Override
	public Document save(P_AppPropertiesEntry obj) throws Exception {
		return saveBean(obj);
	}
}
