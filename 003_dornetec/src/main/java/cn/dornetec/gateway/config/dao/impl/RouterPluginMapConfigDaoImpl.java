/*
 * Stores router-to-plugin mapping records in MongoDB and clears GatewayRouterConfigCacheMgr, the
 * cache the router DAO also clears, rather than a cache of its own. The single delete and the
 * id-list delete clear that cache after the store call returns, while save clears it before
 * writing. Both listings return mappings ordered on sortNum with direction 1, and paging applies
 * no creator filter.
 */
package cn.dornetec.gateway.config.dao.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.gateway.config.dao.IRouterPluginMapConfigDao;
import cn.dornetec.gateway.config.model.P_RouterPluginMapConfig;
import cn.dornetec.gateway.config.service.GatewayRouterConfigCacheMgr;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(
        appId = "gateway",
        beanId = "RouterPluginMapConfigDao",
        beanName = "路由与插件的配置关系Dao",
        beanType = "Dao",
        autowired = false,
        singleton = true,
        hotMode = true
)
public class RouterPluginMapConfigDaoImpl extends MongoBaseDao<P_RouterPluginMapConfig> implements
        IRouterPluginMapConfigDao {
	
	@Override
	public List<P_RouterPluginMapConfig> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(),ids,P_RouterPluginMapConfig.class);
	}

	@Override
	public P_RouterPluginMapConfig getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(),id,P_RouterPluginMapConfig.class);
	}

	@Override
	public int delete(P_RouterPluginMapConfig obj) throws Exception {
		// Deletes the mapping and clears the whole router config cache.
		int result = MongoUtil.deleteByBean(getCollection(),obj);
		// Clearing comes after the delete, so if the delete throws the cache stays as it was,
		// which is the reverse of the router DAO's own delete.
		GatewayRouterConfigCacheMgr.clearCache();
		return result;
	}

	@Override
	public int deleteByIds(String ids)  throws Exception{
		// The id-list delete runs first and its result is kept, so the cache is cleared only once
		// the store call has returned.
		int result = MongoUtil.deleteByIds(getCollection(),ids);
		GatewayRouterConfigCacheMgr.clearCache();
		return result;
	}

	@Override
	public Document save(P_RouterPluginMapConfig obj)  throws Exception{
		// Saving a mapping clears the whole router config cache, as router writes do. The delete
		// methods keyed on routerId or pluginConfigId clear no cache.
		GatewayRouterConfigCacheMgr.clearCache();
		return MongoUtil.save(getCollection(),obj);
	}

	@Override
	public IBasePageBean<P_RouterPluginMapConfig> listByPage()  throws Exception{
        // Pages over all mappings for every user; no creator filter is added.
        return MongoPageUtil.listByPage(this);
	}

    @Override
    public List<P_RouterPluginMapConfig> listByRouterId(String routerId) throws Exception {
        Bson filters = Filters.eq("routerId", routerId);
        // Ordered on sortNum with direction 1, ascending in MongoDB sort terms.
        return MongoUtil.listBeans(getCollection(), filters, "sortNum", 1, P_RouterPluginMapConfig.class);
    }

    @Override
    public List<P_RouterPluginMapConfig> listByPluginConfigId(String configId) throws Exception {
        // The query field is pluginConfigId, whatever the parameter is called.
        Bson filters = Filters.eq("pluginConfigId", configId);
        return MongoUtil.listBeans(getCollection(), filters, "sortNum", 1, P_RouterPluginMapConfig.class);
    }

    @Override
    public int deleteByRouterId(String routerId) throws Exception {
        Bson filters = Filters.eq("routerId", routerId);
        // One filtered delete over every mapping of the router, returning the helper's int result.
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }

    @Override
    public int deleteByPluginConfigId(String configId) throws Exception {
        Bson filters = Filters.eq("pluginConfigId", configId);
        // One filtered delete over every mapping that references the plugin config, across all
        // routers.
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }
}
