/*
 * Counts service configuration entries whose appId equals the given value, in the collection
 * MongoBaseDao gives for P_ActionUrlConfigEntry.
 */
package cn.dornetec.apiportal.dao.impl.mongo;

import cn.dornetec.apiportal.dao.IApiProtalApiConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

@BeanConfig(appId = "core", beanId = "ApiProtalApiConfigDao", beanName = "API门户API配置Dao", beanType = "Dao")
public class ApiProtalApiConfigDaoImpl extends MongoBaseDao<P_ActionUrlConfigEntry> implements IApiProtalApiConfigDao {

	@Override
	public int getTotalCountByAppId(String appId) throws Exception {
		// An appId that matches nothing gives 0.
		return MongoUtil.getCount(getCollection(), Filters.eq("appId", appId));
	}
}
