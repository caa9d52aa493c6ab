/*
 * Mongo-backed Dao for service control strategies, delegating to MongoUtil and MongoPageUtil
 * against the inherited collection with P_ServiceControlStrategyEntry as the bean type; saving
 * uses the inherited saveBean and deleteByIds is inherited.
 */
package cn.dornetec.framework.scsplugs.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scsplugs.dao.IServiceControlStrategyDao;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

/**
 * 服务控制策略Dao的Mongo实现类,表P_ServiceControlStrategy(ServiceControlStrategy从中读取要执行的策略)
 */
@BeanConfig(appId = "core", beanId = "ServiceControlStrategyDao", beanName = "服务控制策略Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ServiceControlStrategyDaoImpl extends MongoBaseDao<P_ServiceControlStrategyEntry> implements IServiceControlStrategyDao {

	@Override
	public IBasePageBean<P_ServiceControlStrategyEntry> listByPage() throws Exception {
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public List<P_ServiceControlStrategyEntry> listAllConfigs(String appId) throws Exception {
		// "*" swaps in an empty Document, which matches every record; any other value, null
		// included, becomes an equality filter on appId. Results are sorted ascending by
		// configName.
		return MongoUtil.listBeans(getCollection(), "*".equals(appId) ? new Document() : Filters.eq("appId", appId), "configName", 1,
				P_ServiceControlStrategyEntry.class);
	}

	@Override
	public List<P_ServiceControlStrategyEntry> listByIds(String ids) throws Exception {
		// The ids string is passed through unchanged to MongoUtil.listBeansByIds.
		return MongoUtil.listBeansByIds(getCollection(), ids, P_ServiceControlStrategyEntry.class);
	}

	@Override
	public P_ServiceControlStrategyEntry getBeanById(String id) throws Exception {
		// Returns whatever MongoUtil.getBeanById yields for the id, with no added filter on state
		// or app.
		return MongoUtil.getBeanById(getCollection(), id, P_ServiceControlStrategyEntry.class);
	}

	@Override
	public Document save(P_ServiceControlStrategyEntry obj) throws Exception {
		return saveBean(obj);
	}
}
