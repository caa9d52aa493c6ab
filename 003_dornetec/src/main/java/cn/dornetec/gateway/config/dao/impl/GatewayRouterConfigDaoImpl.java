/*
 * Stores gateway router rules in MongoDB through MongoUtil and keeps GatewayRouterConfigCacheMgr
 * in step with writes. Each write method (delete, deleteByIds, save and deleteByRouterUrl) clears
 * the whole router cache before it touches the collection, while reads never touch the cache. The
 * listings by state and by gateway app are ordered on sortNum. listByPage and
 * getCountByGatewayAppId limit results to the caller's own records unless the user context reports
 * a system super admin.
 */
package cn.dornetec.gateway.config.dao.impl;

import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.gateway.config.dao.IGatewayRouterConfigDao;
import cn.dornetec.gateway.config.service.GatewayRouterConfigCacheMgr;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(
		appId = "gateway",
		beanId = "GatewayRouterConfigDao",
		beanName = "路由规则Dao实现类",
		beanType = "Dao",
		autowired = false,
		singleton = true,
		hotMode = true
)
public class GatewayRouterConfigDaoImpl extends MongoBaseDao<P_GatewayRouterConfig> implements
        IGatewayRouterConfigDao {
	
	@Override
	public List<P_GatewayRouterConfig> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(),ids,P_GatewayRouterConfig.class);
	}

	@Override
	public P_GatewayRouterConfig getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(),id,P_GatewayRouterConfig.class);
	}

	@Override
	public int delete(P_GatewayRouterConfig obj) throws Exception {
		// The cache is cleared before the delete, so it is cleared even when the delete then
		// throws.
		GatewayRouterConfigCacheMgr.clearCache();
		return MongoUtil.deleteByBean(getCollection(),obj);
	}

	@Override
	public int deleteByIds(String ids)  throws Exception{	
		GatewayRouterConfigCacheMgr.clearCache();
		// Hands the id string straight to the store without loading entries first, unlike the app
		// and services DAOs, which delete one loaded entry at a time.
		return MongoUtil.deleteByIds(getCollection(),ids);
	}

	@Override
	public Document save(P_GatewayRouterConfig obj)  throws Exception{	
		GatewayRouterConfigCacheMgr.clearCache();
		// The Document from the write is passed back unchanged to the caller.
		return MongoUtil.save(getCollection(),obj);
	}

	@Override
	public IBasePageBean<P_GatewayRouterConfig> listByPage()  throws Exception{
		// A super admin pages over all rules; other users get only rules they created.
		if(AppContext.getUserContext().isSystemSuperAdmin()){
			return MongoPageUtil.listByPage(this);	
		}
		else{
			Bson defaultFilters = Filters.eq("creator",AppContext.getUserId());
			return MongoPageUtil.listByPage(this,defaultFilters);	
		}
	}

    @Override
    public List<P_GatewayRouterConfig> listByGrayReleaseId(String grayReleaseId) throws Exception {
        Bson filters = Filters.eq("grayReleaseId", grayReleaseId);
        return MongoUtil.listBeans(getCollection(), filters, P_GatewayRouterConfig.class);
    }

    @Override
    public List<P_GatewayRouterConfig> listByLoadBalanceId(String loadBalanceId) throws Exception {
        Bson filters = Filters.eq("loadBalanceId", loadBalanceId);
        return MongoUtil.listBeans(getCollection(), filters, P_GatewayRouterConfig.class);
    }

    @Override
    public List<P_GatewayRouterConfig> listAllByState(String state) throws Exception {
        // A null state throws NullPointerException at the equalsIgnoreCase check below. Asking for
        // "Y" matches state Y or D. Because the equality filter keeps the caller's casing, a
        // request for "y" matches state "y" or "D", not "Y".
        Bson filters = Filters.eq("state", state);
        // 查询启用状态时同时包含状态为D的记录
        if(state.equalsIgnoreCase("Y")){
            filters = Filters.or(filters,Filters.eq("state","D"));
        }
        // Ordered on sortNum with direction 1, which in a MongoDB sort means ascending.
        return MongoUtil.listBeans(getCollection(),filters,"sortNum",1,P_GatewayRouterConfig.class);
	}

    @Override
    public List<P_GatewayRouterConfig> listByGatewayAppId(String gatewayAppId) throws Exception {
        Bson filters = Filters.eq("gatewayAppId", gatewayAppId);
        return MongoUtil.listBeans(getCollection(), filters, "sortNum", 1, P_GatewayRouterConfig.class);
    }
	
	/**
	 * Four cases. An admin with "*" counts the whole collection, and an admin with an app id
	 * counts that app's rules. A non-admin with "*" counts their own rules, and a non-admin with
	 * an app id counts their own rules in that app. A null gatewayAppId throws
	 * NullPointerException at the equals check.
	 */
	@Override
    public int getCountByGatewayAppId(String gatewayAppId) throws Exception {
        if (AppContext.getUserContext().isSystemSuperAdmin()) {
            if(!gatewayAppId.equals("*")){
                Bson filters = Filters.eq("gatewayAppId", gatewayAppId);
                return MongoUtil.getCount(getCollection(), filters);
            }else{
                return MongoUtil.getCount(getCollection());
            }
        }else{
            if(!gatewayAppId.equals("*")){
                Bson filters = Filters.and(Filters.eq("gatewayAppId", gatewayAppId),Filters.eq("creator",AppContext.getUserId()));
                return MongoUtil.getCount(getCollection(), filters);
            }else {
                // Filters.and over a single clause matches the same documents as the creator
                // equality on its own.
                Bson filters = Filters.and(Filters.eq("creator", AppContext.getUserId()));
                return MongoUtil.getCount(getCollection(), filters);
            }
        }
        
    }

    @Override
    public List<P_GatewayRouterConfig> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(),P_GatewayRouterConfig.class);
    }

	@Override
	public P_GatewayRouterConfig getByRouterUrl(String routerUrl) throws Exception {
		// Equality match on routerUrl; the helper returns one bean for the filter.
		Bson filters = Filters.eq("routerUrl", routerUrl);
		return MongoUtil.getBean(getCollection(), filters, P_GatewayRouterConfig.class );
	}

	@Override
	public int deleteByRouterUrl(String routerUrl) throws  Exception{
        // The cache is cleared whether or not any document matches the URL.
        GatewayRouterConfigCacheMgr.clearCache();
		Bson filters = Filters.eq("routerUrl", routerUrl);
		return MongoUtil.deleteByFilters(getCollection(), filters);
	}
}
