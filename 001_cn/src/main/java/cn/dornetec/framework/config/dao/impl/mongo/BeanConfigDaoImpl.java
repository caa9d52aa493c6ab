/*
 * Mongo-backed store of JavaBean configurations, using the collection from getCollection() of
 * MongoBaseDao with MongoUtil and MongoPageUtil. Most queries filter in the database.
 * listBeansByInterface instead loads every record and tests each bean's class by reflection in
 * this JVM. Listings by type or by category are sorted ascending by beanId.
 */
package cn.dornetec.framework.config.dao.impl.mongo;

import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * JavaBean配置Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "BeanConfigDao", beanName = "JavaBean配置Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class BeanConfigDaoImpl extends MongoBaseDao<P_BeanConfigEntry> implements IBeanConfigDao {

	@Override
	public P_BeanConfigEntry getBeanById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_BeanConfigEntry.class);
	}

	@Override
	public P_BeanConfigEntry getByBeanId(String beanId) throws Exception {
		return MongoUtil.getBean(getCollection(), Filters.eq("beanId", beanId), P_BeanConfigEntry.class);
	}

	@Override
	public List<P_BeanConfigEntry> listBeansByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(), ids, P_BeanConfigEntry.class);
	}

	@Override
	public List<P_BeanConfigEntry> listBeansByInterface(String interfaceClassPath) throws Exception {
		// If the interface itself cannot be loaded, ClassNotFoundException leaves the method; only
		// the per-bean lookups below are caught.
		Class<?> interfaceClass = Class.forName(interfaceClassPath);
		List<P_BeanConfigEntry> beans = new ArrayList<P_BeanConfigEntry>();
		for (P_BeanConfigEntry bean : MongoUtil.listAllBeans(getCollection(), P_BeanConfigEntry.class)) {
			try {
				// isAssignableFrom accepts the interface itself and every subinterface or
				// implementing class at any depth of the hierarchy.
				if (interfaceClass.isAssignableFrom(Class.forName(bean.getClassPath()))) {
					beans.add(bean);
				}
			} catch (ClassNotFoundException e) {
				// 类不在classpath中的JavaBean不是实现类
			}
		}
		return beans;
	}

	@Override
	public List<P_BeanConfigEntry> listBeansByTypes(String beanTypes, String appId) throws Exception {
		// The types are split by CommonUtil.splitAsList and any of them matches via $in. appId
		// narrows the result only when it is not blank.
		Bson filters = Filters.in("beanType", CommonUtil.splitAsList(beanTypes));
		if (StringUtils.isNotBlank(appId)) {
			filters = Filters.and(filters, Filters.eq("appId", appId));
		}
		return MongoUtil.listBeans(getCollection(), filters, "beanId", 1, P_BeanConfigEntry.class);
	}

	@Override
	public List<P_BeanConfigEntry> listBeansByCategoryId(String appId, String categoryId, String keyword) throws Exception {
		List<Bson> filters = new ArrayList<Bson>();
		filters.add(Filters.eq("appId", appId));
		if (StringUtils.isNotBlank(categoryId)) {
			filters.add(Filters.eq("categoryId", categoryId));
		}
		if (StringUtils.isNotBlank(keyword)) {
			// The keyword is quoted and matched case-insensitively anywhere in beanId or beanName.
			// For example, keyword dao matches ClusterServerStatusDao.
			Pattern pattern = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
			filters.add(Filters.or(Filters.regex("beanId", pattern), Filters.regex("beanName", pattern)));
		}
		// appId is always a filter, even when null, while categoryId and keyword are optional. All
		// collected conditions are combined with and.
		return MongoUtil.listBeans(getCollection(), Filters.and(filters), "beanId", 1, P_BeanConfigEntry.class);
	}

	@Override
	public IBasePageBean<Document> listDocsByPage() throws Exception {
		return MongoPageUtil.listDocsByPage(this, new Document());
	}

	@Override
	public IBasePageBean<Document> listBeanErrorDocsByPage() throws Exception {
		// A bean counts as being in error only when errorMsg exists and is not an empty string.
		return MongoPageUtil.listDocsByPage(this, Filters.and(Filters.exists("errorMsg"), Filters.ne("errorMsg", "")));
	}

	@Override
	public long getCountByBeanTypeAndAppId(String appId, String beanType) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.and(Filters.eq("appId", appId), Filters.eq("beanType", beanType)));
	}

	@Override
	public boolean isExistBeanId(String id, String fieldName, String fieldValue) throws Exception {
		Bson filters = Filters.eq(fieldName, fieldValue);
		if (StringUtils.isNotBlank(id)) {
			// Excludes the record being edited, so saving it with an unchanged beanId is not
			// reported as a duplicate.
			filters = Filters.and(filters, Filters.ne("id", id));
		}
		return MongoUtil.getCount(getCollection(), filters) > 0;
	}

	@Override
	public Document save(P_BeanConfigEntry obj) throws Exception {
		return saveBean(obj);
	}
}
