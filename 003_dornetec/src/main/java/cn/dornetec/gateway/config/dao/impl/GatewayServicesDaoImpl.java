/*
 * Persists gateway service entries in MongoDB. On save and on delete it evicts the affected entry
 * from GatewayServicesCacheUtil by id, rather than clearing a whole cache as the router DAO does.
 * deleteByIds routes each removal through delete, so each removed entry is evicted on its own.
 * Paged listing is limited to the caller's own records unless they are a system super admin.
 */
package cn.dornetec.gateway.config.dao.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.gateway.config.dao.IGatewayServicesDao;
import cn.dornetec.gateway.config.model.P_GatewayServicesEntry;
import cn.dornetec.gateway.config.service.GatewayServicesCacheUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(
		appId = "gateway",
		beanId = "GatewayServicesDao",
		beanName = "API网关Services配置",
		beanType = "Dao",
		autowired = false,
		singleton = true,
		hotMode = true
)
public class GatewayServicesDaoImpl extends MongoBaseDao<P_GatewayServicesEntry> implements
        IGatewayServicesDao {

	@Override
	public P_GatewayServicesEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(),id,P_GatewayServicesEntry.class);
	}

	@Override
	public int save(P_GatewayServicesEntry obj) throws Exception{
		// Eviction runs before the write, so it still happens if the save throws; a null obj fails
		// here with NullPointerException before anything is written.
		GatewayServicesCacheUtil.clearCache(obj.getId());
		Document doc = MongoUtil.save(getCollection(),obj);
		if(doc!=null)
			return 1;
		else return 0;
	}

	/**
	 * Loads the entries first and deletes each one through delete so that its cache entry is
	 * evicted. The returned count is the number of entries found, whatever delete returned for
	 * each.
	 */
	@Override
	public int deleteByIds(String ids)  throws Exception{	
		int i = 0;
		List<P_GatewayServicesEntry> objs = MongoUtil.listBeansByIds(getCollection(),ids,P_GatewayServicesEntry.class);
		for(P_GatewayServicesEntry obj : objs){
			delete(obj);
			i++;
		}
		return i;
	}

	@Override
	public int delete(P_GatewayServicesEntry obj) throws Exception{
		GatewayServicesCacheUtil.clearCache(obj.getId());
		return MongoUtil.deleteByBean(getCollection(),obj);
	}

	@Override
	public IBasePageBean<P_GatewayServicesEntry> listByPage()  throws Exception{
		if(AppContext.getUserContext().isSystemSuperAdmin()){
			return MongoPageUtil.listByPage(this);	
		}
		else{
			// Non-admins page only over entries whose creator matches their user id.
			Bson defaultFilters = Filters.eq("creator",AppContext.getUserId());
			return MongoPageUtil.listByPage(this,defaultFilters);	
		}
	}

	@Override
	public List<P_GatewayServicesEntry> listAll() throws Exception {
		return MongoUtil.listAllBeans(getCollection(),P_GatewayServicesEntry.class);
	}

	@Override
	public List<P_GatewayServicesEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(),ids,P_GatewayServicesEntry.class);
	}
}
