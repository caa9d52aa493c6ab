/*
 * Caches backend service records by id, loaded through IGatewayServicesDao, and turns a record's
 * comma-separated host and port lists into http URLs. A miss loads and stores the record.
 * clearCache(id) evicts one entry so that the next lookup reloads it.
 */
package cn.dornetec.gateway.config.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.gateway.config.dao.IGatewayServicesDao;
import cn.dornetec.gateway.config.model.P_GatewayServicesEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 后端服务配置的缓存(按id)及其实例的地址
 */
public class GatewayServicesCacheUtil {

	private static final String CACHE_NAME = "GatewayServicesCache";

	public static P_GatewayServicesEntry getServicesConfigFromCache(String id) throws Exception {
		P_GatewayServicesEntry config = (P_GatewayServicesEntry) CacheFactory.get(CACHE_NAME, id);
		if (config == null) {
			config = BeanFactory.getBean(IGatewayServicesDao.class).getById(id);
			// Unknown ids are not cached, so each lookup of one reaches the DAO again.
			if (config != null) {
				CacheFactory.put(CACHE_NAME, id, config);
			}
		}
		return config;
	}

	public static void clearCache(String id) {
		if (id != null) {
			// A null id is ignored rather than passed to the cache.
			CacheFactory.remove(CACHE_NAME, id);
		}
	}

	/** 一个实例的地址,如http://host:port */
	public static String getServicesUrl(P_GatewayServicesEntry servicesConfig, String host, String port) {
		return "http://" + host.trim() + (StringUtils.isBlank(port) ? "" : ":" + port.trim());
	}

	/** 所有实例的地址,host与port按位置对应 */
	public static List<String> getServicesUrl(P_GatewayServicesEntry servicesConfig) {
		List<String> urls = new ArrayList<String>();
		// StringUtils.split drops empty tokens, so "a,,b" yields two hosts, and a null port list
		// becomes an empty one.
		String[] hosts = StringUtils.split(servicesConfig.getHost(), ",");
		String[] ports = StringUtils.split(StringUtils.defaultString(servicesConfig.getPort()), ",");
		for (int i = 0; i < hosts.length; i++) {
			urls.add(getServicesUrl(servicesConfig, hosts[i], i < ports.length ? ports[i] : ""));
		}
		return urls;
	}

	/** 只有一个实例时的地址 */
	public static String getOneServicesUrl(P_GatewayServicesEntry servicesConfig) {
		// Takes the first URL; with no hosts the list is empty and get(0) throws
		// IndexOutOfBoundsException.
		return getServicesUrl(servicesConfig).get(0);
	}
}
