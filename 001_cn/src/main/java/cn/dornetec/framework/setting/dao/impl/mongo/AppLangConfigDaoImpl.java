/*
 * Mongo-backed implementation of the multi-language tag Dao. Each method passes the collection
 * inherited from MongoBaseDao and the entry class to shared Mongo helpers. The class keeps no
 * state of its own, so it works as a singleton.
 */
package cn.dornetec.framework.setting.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IAppLangConfigDao;
import cn.dornetec.framework.setting.model.P_AppLangConfigEntry;

import java.util.List;

import org.bson.Document;

/**
 * 多语言标签Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "AppLangConfigDao", beanName = "多语言标签Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AppLangConfigDaoImpl extends MongoBaseDao<P_AppLangConfigEntry> implements IAppLangConfigDao {

	@Override
	public IBasePageBean<P_AppLangConfigEntry> listByPage() throws Exception {
		// No filter is passed, so every tag in the collection can appear in the page.
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public P_AppLangConfigEntry getById(String id) throws Exception {
		// Resolves the entry by its document id through the helper; the result is typed as
		// P_AppLangConfigEntry.
		return MongoUtil.getBeanById(getCollection(), id, P_AppLangConfigEntry.class);
	}

	@Override
	public List<P_AppLangConfigEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(), ids, P_AppLangConfigEntry.class);
	}

	/**
	 * Delegates to the inherited saveBean and returns its Document without changing it.
	 */
	@Override
	public Document save(P_AppLangConfigEntry obj) throws Exception {
		return saveBean(obj);
	}
}
