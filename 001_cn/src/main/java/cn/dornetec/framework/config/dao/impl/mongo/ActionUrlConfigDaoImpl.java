package cn.dornetec.framework.config.dao.impl.mongo;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "ActionUrlConfigDao", beanName = "注册API的Dao", beanType = "Dao")
public class ActionUrlConfigDaoImpl extends MongoBaseDao<P_ActionUrlConfigEntry> implements IActionUrlConfigDao {

	@Override
	public P_ActionUrlConfigEntry getConfigByFilters(Bson filters) throws Exception {
		return MongoUtil.getBean(getCollection(), filters, P_ActionUrlConfigEntry.class);
	}

	@Override
	public IBasePageBean<Document> listDocsByPage(Bson filters) throws Exception {
		return MongoPageUtil.listDocsByPage(this, filters == null ? new Document() : filters);
	}

	@Override
	public long getCountByAppId(String appId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.eq("appId", appId));
	}

	@Override
	public long getCountByCategoryId(String appId, String categoryId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.and(Filters.eq("appId", appId), Filters.eq("categoryId", categoryId)));
	}

	@Override
	public long getCountByFilters(Bson filters) throws Exception {
		return MongoUtil.getCount(getCollection(), filters);
	}
}
