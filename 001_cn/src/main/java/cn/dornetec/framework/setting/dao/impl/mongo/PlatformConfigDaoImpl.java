/*
 * Mongo-backed implementation of the platform settings Dao. Most methods are one-line helper
 * calls. The exception is getByConfigId, which reads the entry through getBeanByConfigId and
 * decrypts its value when the entry is flagged as encrypted.
 */
package cn.dornetec.framework.setting.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IPlatformConfigDao;
import cn.dornetec.framework.setting.model.P_PlatformConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 平台设置Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "PlatformConfigDao", beanName = "平台设置Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class PlatformConfigDaoImpl extends MongoBaseDao<P_PlatformConfigEntry> implements IPlatformConfigDao {

	@Override
	public IBasePageBean<P_PlatformConfigEntry> listByPage(Bson filters) throws Exception {
		// The caller's filter goes straight to the pager; it is not combined with anything here.
		return MongoPageUtil.listByPage(this, filters);
	}

	@Override
	public P_PlatformConfigEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_PlatformConfigEntry.class);
	}

	@Override
	public List<P_PlatformConfigEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(), ids, P_PlatformConfigEntry.class);
	}

	@Override
	public List<P_PlatformConfigEntry> listByCategoryId(String categoryId) throws Exception {
		// Ordering by configId keeps the category listings in the service stable.
		return MongoUtil.listBeans(getCollection(), Filters.eq("categoryId", categoryId), "configId", 1, P_PlatformConfigEntry.class);
	}

	@Override
	public P_PlatformConfigEntry getBeanByConfigId(String configId) throws Exception {
		// Returns the raw entry; an encrypted value stays in stored form here.
		return MongoUtil.getBean(getCollection(), Filters.eq("configId", configId), P_PlatformConfigEntry.class);
	}

	@Override
	public String getByConfigId(String configId) throws Exception {
		P_PlatformConfigEntry obj = getBeanByConfigId(configId);
		// A missing setting yields null, not an empty string, unlike the template Dao.
		if (obj == null) {
			return null;
		}
		// Example: with passwordValue true, the stored string goes through DesUtil.decrypt before
		// it is returned; with false, the stored string is returned as is.
		return obj.getPasswordValue() ? DesUtil.decrypt(obj.getConfigValue()) : obj.getConfigValue();
	}

	@Override
	public Document save(P_PlatformConfigEntry obj) throws Exception {
		return saveBean(obj);
	}
}
