/*
 * Read-through cache of gray-release strategies keyed by configId. A miss loads the record through
 * IGrayReleaseConfigDao and stores it. clearCache drops the whole named cache, so every later read
 * reloads from the DAO.
 */
package cn.dornetec.gateway.config.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.gateway.config.dao.IGrayReleaseConfigDao;
import cn.dornetec.gateway.config.model.P_GrayReleaseConfigEntry;

/**
 * 灰度发布策略的缓存,按策略的configId;策略修改时清除
 */
public class GatewayGrayReleaseConfigCacheMgr {

	private static final String CACHE_NAME = "GatewayGrayReleaseConfigCache";

	public static P_GrayReleaseConfigEntry getGrayReleaseConfigFromCache(String configId) throws Exception {
		P_GrayReleaseConfigEntry config = (P_GrayReleaseConfigEntry) CacheFactory.get(CACHE_NAME, configId);
		if (config == null) {
			config = BeanFactory.getBean(IGrayReleaseConfigDao.class).getByConfigId(configId);
			// A missing config is not cached, so each lookup of an unknown id goes back to the DAO
			// and returns null.
			if (config != null) {
				CacheFactory.put(CACHE_NAME, configId, config);
			}
		}
		return config;
	}

	public static void clearCache() {
		CacheFactory.remove(CACHE_NAME);
	}
}
