/*
 * Rebuilds the service-discovery cache from the cluster server status records. Servers are grouped
 * by the service name they currently run, and each group is stored under that name in a named JVM
 * cache. The cache is dropped and refilled in one pass, and any failure is logged rather than
 * thrown.
 */
package cn.dornetec.framework.config.service;

import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务发现的本地缓存: 按服务名(serviceName)缓存集群中提供这个服务的服务器
 */
public class DiscoveryLocalCacheMgr {

	public static final String DISCOVERY_CACHE = "DiscoveryLocalCache";

	/**
	 * 启动时更新本地缓存的初始数据: 载入集群服务器的运行状态,按服务名放入本地缓存
	 */
	public static void updateInitCacheData() {
		try {
			// Grouping happens in a local map first, so the shared cache is touched only after the
			// whole list has loaded without error.
			Map<String, List<P_ClusterServerStatusEntry>> serviceServers = new HashMap<String, List<P_ClusterServerStatusEntry>>();
			for (P_ClusterServerStatusEntry server : BeanFactory.getBean(IClusterServerStatusDao.class).listAll()) {
				// defaultString turns a null service name into an empty key, so such servers still
				// fall into one group instead of failing.
				serviceServers.computeIfAbsent(StringUtils.defaultString(server.getCurrentServiceName()), k -> new ArrayList<P_ClusterServerStatusEntry>()).add(server);
			}
			// The whole cache is removed before refilling so that names with no servers left keep
			// no stale list; between this removal and the puts below, readers briefly see no
			// entries.
			CacheFactory.remove(DISCOVERY_CACHE);
			for (Map.Entry<String, List<P_ClusterServerStatusEntry>> entry : serviceServers.entrySet()) {
				CacheFactory.put(DISCOVERY_CACHE, entry.getKey(), entry.getValue());
			}
			LogUtil.info("提示:服务发现本地缓存已初始化(" + serviceServers.keySet() + ")");
		} catch (Exception e) {
			ExceptionUtil.log(e);
		}
	}
}
