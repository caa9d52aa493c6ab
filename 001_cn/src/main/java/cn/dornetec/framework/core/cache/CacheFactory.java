package cn.dornetec.framework.core.cache;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * JVM内的命名缓存
 */
public class CacheFactory {

	/** 配置中心缓存,ConfigUtil.getConfig优先从这里取值 */
	public static final String ConfigCenterCache = "ConfigCenterCache";
	/** 系统核心信息缓存,存放授权信息LogMapInfo */
	public static final String SystemCoreInfoCache = "SystemInfoCache";

	private static final Map<String, Map<String, Object>> caches = new ConcurrentHashMap<String, Map<String, Object>>();

	public static Object get(String cacheName, String key) {
		Map<String, Object> cache = caches.get(cacheName);
		return cache == null || key == null ? null : cache.get(key);
	}

	public static void put(String cacheName, String key, Object value) {
		caches.computeIfAbsent(cacheName, k -> new ConcurrentHashMap<String, Object>()).put(key, value);
	}

	public static void remove(String cacheName, String key) {
		Map<String, Object> cache = caches.get(cacheName);
		if (cache != null) {
			cache.remove(key);
		}
	}

	/**
	 * 初始化应用级别缓存: 授权信息。序列号的解码与验证不在本系统中,所以授权信息中没有任何授权值,
	 * 各处使用其默认值;配置了序列号(dornetec.sn)时,序列号不被视为有效
	 */
	public static void initApplicationCache() {
		put(SystemCoreInfoCache, "LogMapInfo", new HashMap<String, String>());
		if (StringUtils.isNotBlank(ConfigUtil.getLocalConfig("dornetec.sn"))) {
			AppContext.getContextMap().put("Validate.SN.ERROR", "0");
		}
	}
}
