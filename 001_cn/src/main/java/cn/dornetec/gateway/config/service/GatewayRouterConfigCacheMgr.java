/*
 * Caches the list of router configs with state Y under the single key all. clearCache drops the
 * named cache so the next call reloads the list from IGatewayRouterConfigDao.
 */
package cn.dornetec.gateway.config.service;

import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.gateway.config.dao.IGatewayRouterConfigDao;

import java.util.List;

/**
 * 路由规则的缓存: 启用(含调试)的所有路由,路由或其插件修改时清除
 */
public class GatewayRouterConfigCacheMgr {

	private static final String CACHE_NAME = "GatewayRouterConfigCache";

	/**
	 * synchronized so that concurrent callers finding the cache empty query the DAO one at a time;
	 * a caller that waited sees the list the first one stored.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized List<P_GatewayRouterConfig> getAllRouterConfigFromCache() throws Exception {
		List<P_GatewayRouterConfig> routerConfigs = (List<P_GatewayRouterConfig>) CacheFactory.get(CACHE_NAME, "all");
		if (routerConfigs == null) {
			routerConfigs = BeanFactory.getBean(IGatewayRouterConfigDao.class).listAllByState("Y");
			CacheFactory.put(CACHE_NAME, "all", routerConfigs);
		}
		return routerConfigs;
	}

	public static void clearCache() {
		CacheFactory.remove(CACHE_NAME);
	}
}
