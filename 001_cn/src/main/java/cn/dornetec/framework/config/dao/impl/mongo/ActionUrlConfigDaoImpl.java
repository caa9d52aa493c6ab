/*
 * Mongo-backed store of API configurations; every method works on the collection from
 * getCollection() of MongoBaseDao through MongoUtil or MongoPageUtil. Filters are built with the
 * driver's Filters helpers. Caller-supplied text for tags and method types is wrapped in
 * Pattern.quote, so regex characters in it match literally. Parameter and response configs are not
 * queried on their own but read from the API entry itself. save writes a log line naming the URL,
 * the change type, the remark and the current user.
 */
package cn.dornetec.framework.config.dao.impl.mongo;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceResponseConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * API配置Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "ActionUrlConfigDao", beanName = "API配置Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ActionUrlConfigDaoImpl extends MongoBaseDao<P_ActionUrlConfigEntry> implements IActionUrlConfigDao {

	@Override
	public P_ActionUrlConfigEntry getRestById(String id) throws Exception {
		// A blank id returns null without a database call. listUrlParamsConfigs and
		// listResponseConfigs build on this to return empty lists.
		return StringUtils.isBlank(id) ? null : MongoUtil.getBeanById(getCollection(), id, P_ActionUrlConfigEntry.class);
	}

	@Override
	public P_ActionUrlConfigEntry getConfigByFilters(Bson filters) throws Exception {
		return MongoUtil.getBean(getCollection(), filters, P_ActionUrlConfigEntry.class);
	}

	@Override
	public List<P_ActionUrlConfigEntry> listRestsByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(), ids, P_ActionUrlConfigEntry.class);
	}

	@Override
	public List<P_ActionUrlConfigEntry> listAllRestsByAppId(String appId) throws Exception {
		// An empty Document matches every record, so a blank appId lists the APIs of all
		// applications, sorted ascending by mapUrl.
		Bson filters = StringUtils.isBlank(appId) ? new Document() : Filters.eq("appId", appId);
		return MongoUtil.listBeans(getCollection(), filters, "mapUrl", 1, P_ActionUrlConfigEntry.class);
	}

	@Override
	public List<P_ActionUrlConfigEntry> listRestsByTagName(String tagName) throws Exception {
		// tags holds a comma-separated list, so the pattern matches only whole items. For example,
		// tag pay matches a,pay,b and pay, but not payment.
		return MongoUtil.listBeans(getCollection(), Filters.regex("tags", "(^|,)" + java.util.regex.Pattern.quote(tagName) + "(,|$)"), P_ActionUrlConfigEntry.class);
	}

	@Override
	public IBasePageBean<Document> listDocsByPage(Bson filters) throws Exception {
		// A null filter is replaced by an empty Document, which matches everything.
		return MongoPageUtil.listDocsByPage(this, filters == null ? new Document() : filters);
	}

	@Override
	public long getCountByAppId(String appId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.eq("appId", appId));
	}

	@Override
	public long getCountByBeanId(String appId, String beanId) throws Exception {
		Bson filters = Filters.eq("beanId", beanId);
		// The wildcard * counts across all apps. Any other appId, null included, is added as an
		// equality filter.
		if (!"*".equals(appId)) {
			filters = Filters.and(filters, Filters.eq("appId", appId));
		}
		return MongoUtil.getCount(getCollection(), filters);
	}

	@Override
	public long getCountByCategoryId(String appId, String categoryId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.and(Filters.eq("appId", appId), Filters.eq("categoryId", categoryId)));
	}

	@Override
	public int getCountByFilters(Bson filters) throws Exception {
		return MongoUtil.getCount(getCollection(), filters);
	}

	@Override
	public List<P_ActionUrlParamsConfigEntry> listUrlParamsConfigs(String id) throws Exception {
		P_ActionUrlConfigEntry obj = getRestById(id);
		// A missing entry or blank id gives a new empty list rather than null, so callers can
		// iterate directly.
		return obj == null ? new ArrayList<P_ActionUrlParamsConfigEntry>() : obj.getParamsDocs();
	}

	@Override
	public List<P_ServiceResponseConfigEntry> listResponseConfigs(String id) throws Exception {
		P_ActionUrlConfigEntry obj = getRestById(id);
		return obj == null ? new ArrayList<P_ServiceResponseConfigEntry>() : obj.getResponseDocs();
	}

	@Override
	public Document save(P_ActionUrlConfigEntry obj, String changeType, String changeRemark) throws Exception {
		// The record is saved before logging, so if the save throws, nothing is logged.
		Document doc = saveBean(obj);
		LogUtil.info("API(" + obj.getMapUrl() + ")" + changeType + ":" + changeRemark + ",操作者:" + AppContext.getUserId());
		return doc;
	}

	@Override
	public List<P_ActionUrlConfigEntry> listAllApisByProcessId(String processId) throws Exception {
		return MongoUtil.listBeans(getCollection(), Filters.eq("processId", processId), P_ActionUrlConfigEntry.class);
	}

	@Override
	public int getCountByProcessId(String processId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.eq("processId", processId));
	}

	@Override
	public int deleteByProcessId(String processId) throws Exception {
		// Removes all APIs whose processId equals the given one.
		return MongoUtil.deleteByFilters(getCollection(), Filters.eq("processId", processId));
	}

	@Override
	public boolean isExistByMapUrlAndMethodType(String mapUrl, String methodType) throws Exception {
		// The method type is anchored with ^ and $ and compared case-insensitively through the i
		// option, so GET matches get but not GETX. mapUrl must match exactly.
		return MongoUtil.getCount(getCollection(), Filters.and(Filters.eq("mapUrl", mapUrl),
				Filters.regex("methodType", "^" + java.util.regex.Pattern.quote(methodType) + "$", "i"))) > 0;
	}

	@Override
	public long getCountByModelId(String modelId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.eq("modelId", modelId));
	}

	@Override
	public long getCountByViewId(String viewId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.eq("viewId", viewId));
	}

	@Override
	public long getCountBySqlConfigId(String sqlConfigId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.eq("sqlConfigId", sqlConfigId));
	}

	@Override
	public int deleteByModelId(String modelId) throws Exception {
		// Deletes every API linked to the data model with one filter call.
		return MongoUtil.deleteByFilters(getCollection(), Filters.eq("modelId", modelId));
	}
}
