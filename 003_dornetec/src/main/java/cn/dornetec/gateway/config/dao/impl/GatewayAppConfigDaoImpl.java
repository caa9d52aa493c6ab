/*
 * Implements the gateway app config contract on a MongoDB collection taken from
 * MongoBaseDao.getCollection(), delegating every read and write to the MongoUtil and MongoPageUtil
 * helpers. It is registered as a singleton bean under the gateway app id. Paged listing depends on
 * the current user: a system super admin pages over every record, while any other user sees only
 * records whose creator equals their user id. No cache is touched on writes, unlike the router,
 * services and gray-release DAOs.
 */
package cn.dornetec.gateway.config.dao.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.gateway.config.dao.IGatewayAppConfigDao;
import cn.dornetec.gateway.config.model.P_GatewayAppConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(
		appId = "gateway",
		beanId = "GatewayAppConfigDao",
		beanName = "API网关应用配置",
		beanType = "Dao",
		autowired = false,
		singleton = true,
		hotMode = true
)
public class GatewayAppConfigDaoImpl extends MongoBaseDao<P_GatewayAppConfigEntry> implements
		IGatewayAppConfigDao {

	@Override
	public P_GatewayAppConfigEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(),id,P_GatewayAppConfigEntry.class);
	}

	@Override
	public int save(P_GatewayAppConfigEntry obj) throws Exception{
		Document doc = MongoUtil.save(getCollection(),obj);
		// Turns the saved Document into a count: 1 when the helper returned a document, 0 when it
		// returned null.
		if(doc!=null)
			return 1;
		else return 0;
	}

	@Override
	public int deleteByIds(String ids)  throws Exception{	
		int i = 0;
		// Loads the matching entries first and removes them one at a time through delete. The
		// result is therefore the number of entries found, not the sum of what delete reported. An
		// id string that matches nothing returns 0.
		List<P_GatewayAppConfigEntry> objs = MongoUtil.listBeansByIds(getCollection(),ids,P_GatewayAppConfigEntry.class);
		for(P_GatewayAppConfigEntry obj : objs){
			delete(obj);
			i++;
		}
		return i;
	}

	@Override
	public int delete(P_GatewayAppConfigEntry obj) throws Exception{	
		return MongoUtil.deleteByBean(getCollection(),obj);
	}

	@Override
	public IBasePageBean<P_GatewayAppConfigEntry> listByPage()  throws Exception{
		if(AppContext.getUserContext().isSystemSuperAdmin()){
			return MongoPageUtil.listByPage(this);	
		}
		else{
			// Non-admins are limited to records whose creator field equals their own user id; the
			// filter is handed to the pager together with this DAO.
			Bson defaultFilters = Filters.eq("creator",AppContext.getUserId());
			return MongoPageUtil.listByPage(this,defaultFilters);	
		}
	}

	@Override
	public List<P_GatewayAppConfigEntry> listAll() throws Exception {
		return MongoUtil.listAllBeans(getCollection(),P_GatewayAppConfigEntry.class);
	}

	@Override
	public P_GatewayAppConfigEntry getByGatewayAppId(String gatewayAppId) throws Exception {
		Bson filters = Filters.eq("gatewayAppId", gatewayAppId);
		return MongoUtil.getBean(getCollection(), filters, P_GatewayAppConfigEntry.class);
	}

	/**
	 * Counts the whole collection with no creator filter, so every caller gets the global total.
	 */
	@Override
	public int getAppCount() throws Exception {
		return MongoUtil.getCount(getCollection());

	}

	/**
	 * Unlike listByPage, this filters on whatever creator id is passed, whatever the caller's
	 * role.
	 */
	@Override
	public List<P_GatewayAppConfigEntry> listByUserId(String userId) throws Exception{
		Bson filters = Filters.eq("creator", userId);
		return MongoUtil.listBeans(getCollection(), filters, P_GatewayAppConfigEntry.class);
	}
}
