/*
 * Counts the versions of one application with a single filtered count; the bean is registered as a
 * non-autowired, hot-mode singleton.
 */
package cn.dornetec.designer.version.dao.impl;

import cn.dornetec.designer.version.dao.IAppVersionDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

/**
 * 应用版本Dao的Mongo实现类,版本存放在系统库的P_AppVersion表中
 */
@BeanConfig(appId = "core", beanId = "AppVersionDao", beanName = "应用版本Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class AppVersionDaoImpl implements IAppVersionDao {

	@Override
	public long getCountByAppId(String appId) throws Exception {
		// Matches appId exactly; an application with no version documents yields 0.
		return MongoUtil.getCount(MongoUtil.getCollection(AppContext.getSystemMongoDbName(), "P_AppVersion"), Filters.eq("appId", appId));
	}
}
