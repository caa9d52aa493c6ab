/*
 * Mongo-backed store of application configurations that hands the collection from getCollection()
 * of MongoBaseDao to MongoUtil and MongoPageUtil. Listings are sorted ascending by appId. Two
 * methods depend on the current user from AppContext. listMyApps filters on creator or designer.
 * isDesignerUser grants design rights to everyone when no designer is set.
 */
package cn.dornetec.framework.config.dao.impl.mongo;

import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 应用配置Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "ApplicationConfigDao", beanName = "应用配置Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ApplicationConfigDaoImpl extends MongoBaseDao<P_ApplicationConfigEntry> implements IApplicationConfigDao {

	@Override
	public P_ApplicationConfigEntry getAppById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_ApplicationConfigEntry.class);
	}

	@Override
	public P_ApplicationConfigEntry getAppByAppId(String appId) throws Exception {
		return MongoUtil.getBean(getCollection(), Filters.eq("appId", appId), P_ApplicationConfigEntry.class);
	}

	@Override
	public List<P_ApplicationConfigEntry> listAllApps() throws Exception {
		return MongoUtil.listAllBeans(getCollection(), "appId", 1, P_ApplicationConfigEntry.class);
	}

	@Override
	public List<P_ApplicationConfigEntry> listMyApps() throws Exception {
		String userId = AppContext.getUserId();
		// Records where the user is the creator or the designer are both returned, sorted by
		// appId.
		return MongoUtil.listBeans(getCollection(), Filters.or(Filters.eq("creator", userId), Filters.eq("designer", userId)), "appId", 1, P_ApplicationConfigEntry.class);
	}

	@Override
	public List<P_ApplicationConfigEntry> listAppsByTypes(String appTypes) throws Exception {
		// appTypes is split by CommonUtil.splitAsList and matched with $in, so an app qualifies
		// when its type equals any of the items.
		return MongoUtil.listBeans(getCollection(), Filters.in("appType", CommonUtil.splitAsList(appTypes)), "appId", 1, P_ApplicationConfigEntry.class);
	}

	@Override
	public IBasePageBean<Document> listDocsByPage() throws Exception {
		return MongoPageUtil.listDocsByPage(this, new Document());
	}

	@Override
	public boolean isDesignerUser(P_ApplicationConfigEntry appConfig) throws Exception {
		String userId = AppContext.getUserId();
		// The checks run in order and stop at the first true: an empty designer, then the creator,
		// then a designer match, then super-admin. getDesigner() and the current userId must not
		// be null, or the calls on them throw.
		return appConfig.getDesigner().isEmpty() || userId.equals(appConfig.getCreator()) || appConfig.getDesigner().contains(userId)
				|| AppContext.getUserContext().isSystemSuperAdmin();
	}

	@Override
	public boolean isExistAppId(String id, String fieldName, String fieldValue) throws Exception {
		Bson filters = Filters.eq(fieldName, fieldValue);
		if (StringUtils.isNotBlank(id)) {
			// When an id is given, that record is excluded, so saving an existing app does not
			// count itself as a duplicate. With a blank id, every match counts.
			filters = Filters.and(filters, Filters.ne("id", id));
		}
		return MongoUtil.getCount(getCollection(), filters) > 0;
	}

	@Override
	public Document save(P_ApplicationConfigEntry obj) throws Exception {
		return saveBean(obj);
	}
}
