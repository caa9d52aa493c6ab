/*
 * Mongo-backed implementation of the template configuration Dao. Besides the usual paging, id
 * lookups and save, it reads a template body by configId and turns every absent value into an
 * empty string.
 */
package cn.dornetec.framework.setting.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IPlatformTemlateConfigDao;
import cn.dornetec.framework.setting.model.P_PlatformTemlateConfig;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 系统模板及代码配置Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "PlatformTemlateConfigDao", beanName = "系统模板及代码配置Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class PlatformTemlateConfigDaoImpl extends MongoBaseDao<P_PlatformTemlateConfig> implements IPlatformTemlateConfigDao {

	@Override
	public IBasePageBean<P_PlatformTemlateConfig> listByPage() throws Exception {
		// Pages over the whole collection with no filter.
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public P_PlatformTemlateConfig getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_PlatformTemlateConfig.class);
	}

	@Override
	public List<P_PlatformTemlateConfig> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(), ids, P_PlatformTemlateConfig.class);
	}

	@Override
	public String getByConfigId(String configId) throws Exception {
		// Queries the collection directly rather than through a bean lookup method of this Dao.
		P_PlatformTemlateConfig obj = MongoUtil.getBean(getCollection(), Filters.eq("configId", configId), P_PlatformTemlateConfig.class);
		// A missing entry and a stored null both become "", so callers need no null check but
		// cannot tell the two apart.
		return obj == null || obj.getConfigValue() == null ? "" : obj.getConfigValue();
	}

	@Override
	public Document save(P_PlatformTemlateConfig obj) throws Exception {
		return saveBean(obj);
	}
}
