/*
 * Mongo-backed implementation of the data source Dao. The filtered list methods build a list of
 * Bson conditions, and the private listByFilters appends an optional type condition. It then runs
 * a single query sorted by configId. listByConfigType and listByCategoryId are thin wrappers that
 * pass an empty list or an empty creator string.
 */
package cn.dornetec.framework.setting.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 数据源配置Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "DataSourceConfigDao", beanName = "数据源配置Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class DataSourceConfigDaoImpl extends MongoBaseDao<P_DataSourceConfig> implements IDataSourceConfigDao {

	@Override
	public List<P_DataSourceConfig> listAll() throws Exception {
		// Loads the whole collection through the helper, with no sort given here.
		return MongoUtil.listAllBeans(getCollection(), P_DataSourceConfig.class);
	}

	@Override
	public P_DataSourceConfig getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_DataSourceConfig.class);
	}

	@Override
	public P_DataSourceConfig getByConfigId(String configId) throws Exception {
		return MongoUtil.getBean(getCollection(), Filters.eq("configId", configId), P_DataSourceConfig.class);
	}

	@Override
	public List<P_DataSourceConfig> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(), ids, P_DataSourceConfig.class);
	}

	@Override
	public List<P_DataSourceConfig> listByConfigType(String configType) throws Exception {
		// Starts from a fresh, mutable list, so the type condition, if any, is the only one
		// applied.
		return listByFilters(new ArrayList<Bson>(), configType);
	}

	@Override
	public List<P_DataSourceConfig> listByCategoryId(String categoryId, String configType) throws Exception {
		// An empty creators string skips the creator condition, so every creator in the category
		// qualifies.
		return listByCategoryIdAndUser(categoryId, configType, "");
	}

	@Override
	public List<P_DataSourceConfig> listByCategoryIdAndUser(String categoryId, String configType, String creators) throws Exception {
		List<Bson> filters = new ArrayList<Bson>();
		// The category condition is always added; a null categoryId matches documents where the
		// field is null or missing, by MongoDB equality rules.
		filters.add(Filters.eq("categoryId", categoryId));
		if (StringUtils.isNotBlank(creators)) {
			// The creator must equal one of the split values, for example "u1,u2" giving creator
			// in [u1, u2].
			filters.add(Filters.in("creator", CommonUtil.splitAsList(creators)));
		}
		return listByFilters(filters, configType);
	}

	/**
	 * Appends to the list it receives, so each caller must pass a new list for each call.
	 */
	private List<P_DataSourceConfig> listByFilters(List<Bson> filters, String configType) {
		if (StringUtils.isNotBlank(configType)) {
			List<Bson> typeFilters = new ArrayList<Bson>();
			for (String type : CommonUtil.splitAsList(configType)) {
				// Each type becomes an anchored, quoted, case-insensitive pattern. Example:
				// configType "rdb,redis" matches RDB or Redis but not rdb2, and regex characters
				// inside a type are literal.
				typeFilters.add(Filters.regex("configType", Pattern.compile("^" + Pattern.quote(type) + "$", Pattern.CASE_INSENSITIVE)));
			}
			// The types are ORed together, then ANDed with any category and creator conditions.
			filters.add(Filters.or(typeFilters));
		}
		// An empty condition list becomes an empty Document that matches everything, because
		// MongoDB rejects $and with an empty array. Results are sorted by configId ascending.
		return MongoUtil.listBeans(getCollection(), filters.isEmpty() ? new Document() : Filters.and(filters), "configId", 1, P_DataSourceConfig.class);
	}

	@Override
	public IBasePageBean<P_DataSourceConfig> listByPage() throws Exception {
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public Document save(P_DataSourceConfig obj) throws Exception {
		return saveBean(obj);
	}
}
