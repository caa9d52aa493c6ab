/*
 * Read-through cache of load-balance configs keyed by configId, backed by the P_LoadBalanceConfig
 * collection of the system database.
 */
package cn.dornetec.framework.blance.service;

import cn.dornetec.framework.blance.model.P_LoadBalanceConfigEntry;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

/**
 * 负载均衡配置(系统库P_LoadBalanceConfig表,安装数据中有内置的算法)的缓存,按configId
 */
public class LoadBalanceConfigCacheMgr {

	private static final String CACHE_NAME = "LoadBalanceConfigCache";

	public static P_LoadBalanceConfigEntry getLoadBalanceConfigFromCache(String configId) throws Exception {
		P_LoadBalanceConfigEntry config = (P_LoadBalanceConfigEntry) CacheFactory.get(CACHE_NAME, configId);
		// A miss loads from the database. A configId with no document is not cached, so each
		// lookup of it queries the database again.
		if (config == null) {
			config = MongoUtil.getBean(MongoUtil.getCollection(AppContext.getSystemMongoDbName(), "P_LoadBalanceConfig"),
					Filters.eq("configId", configId), P_LoadBalanceConfigEntry.class);
			if (config != null) {
				CacheFactory.put(CACHE_NAME, configId, config);
			}
		}
		return config;
	}
}
