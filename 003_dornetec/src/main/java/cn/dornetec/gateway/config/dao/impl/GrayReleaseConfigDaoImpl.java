/*
 * Persists gray-release strategy entries in MongoDB through MongoUtil. Every write (delete,
 * deleteByIds and save) first clears the whole GatewayGrayReleaseConfigCacheMgr cache and then
 * writes, and reads leave that cache alone. Unlike the router, app and services DAOs, paging
 * applies no creator filter, so every user pages over all strategies.
 */
package cn.dornetec.gateway.config.dao.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.gateway.config.dao.IGrayReleaseConfigDao;
import cn.dornetec.gateway.config.model.P_GrayReleaseConfigEntry;
import cn.dornetec.gateway.config.service.GatewayGrayReleaseConfigCacheMgr;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(
        appId = "gateway",
        beanId = "GrayReleaseConfigDao",
        beanName = "灰度策略Dao实现类",
        beanType = "Dao",
        autowired = false,
        singleton = true,
        hotMode = true
)
public class GrayReleaseConfigDaoImpl extends MongoBaseDao<P_GrayReleaseConfigEntry> implements
        IGrayReleaseConfigDao {
	
	@Override
	public List<P_GrayReleaseConfigEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(),ids,P_GrayReleaseConfigEntry.class);
	}

	@Override
	public P_GrayReleaseConfigEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(),id,P_GrayReleaseConfigEntry.class);
	}

    @Override
    public int delete(P_GrayReleaseConfigEntry obj) throws Exception {
        // The cache is cleared before the delete, so it is cleared even if the delete throws.
        GatewayGrayReleaseConfigCacheMgr.clearCache();
        return MongoUtil.deleteByBean(getCollection(),obj);
    }

    @Override
    public int deleteByIds(String ids)  throws Exception{
        GatewayGrayReleaseConfigCacheMgr.clearCache();
        // Passes the id string straight to the store, without loading the entries first.
        return MongoUtil.deleteByIds(getCollection(),ids);
    }

	@Override
	public Document save(P_GrayReleaseConfigEntry obj)  throws Exception{
        GatewayGrayReleaseConfigCacheMgr.clearCache();
		return MongoUtil.save(getCollection(),obj);
	}

	/**
	 * No role check: the pager gets no creator filter for any user.
	 */
	@Override
	public IBasePageBean<P_GrayReleaseConfigEntry> listByPage()  throws Exception{
        return MongoPageUtil.listByPage(this);
	}

    @Override
    public List<P_GrayReleaseConfigEntry> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_GrayReleaseConfigEntry.class);
    }

    @Override
    public P_GrayReleaseConfigEntry getByConfigId(String configId) throws Exception {
        // Equality match on the configId field, not on the record id.
        Bson filters = Filters.eq("configId", configId);
        return MongoUtil.getBean(getCollection(), filters, P_GrayReleaseConfigEntry.class);
    }

    @Override
    public int getCount() throws Exception {
        // Counts every strategy in the collection, with no filter.
        return MongoUtil.getCount(getCollection());
    }
}
