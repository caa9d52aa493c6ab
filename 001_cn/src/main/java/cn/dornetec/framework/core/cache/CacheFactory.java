/*
 * Keeps named in-process caches as a concurrent map of concurrent maps. An inner map is created on
 * the first put and is dropped whole by remove(cacheName). A value put with a time is wrapped with
 * its expiry instant and unwrapped by get, which evicts it lazily once that time has passed; plain
 * puts never expire. getAllCacheObjects reads through get, so it returns only live values.
 */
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
	/** API服务配置的缓存 */
	public static final String ActionMapConfigCache = "ActionMapConfigCache";

	/**
	 * Both levels are ConcurrentHashMap, so putting a null key or null value throws
	 * NullPointerException.
	 */
	private static final Map<String, Map<String, Object>> caches = new ConcurrentHashMap<String, Map<String, Object>>();

	/** 有保存时间的缓存值 */
	private static class TimedValue {
		private final Object value;
		private final long expireTime;

		private TimedValue(Object value, long expireTime) {
			this.value = value;
			this.expireTime = expireTime;
		}
	}

	/** 缓存的值,已过期的移除并返回null */
	public static Object get(String cacheName, String key) {
		Map<String, Object> cache = caches.get(cacheName);
		// A null key is answered with null here, because ConcurrentHashMap.get would throw on it.
		Object value = cache == null || key == null ? null : cache.get(key);
		if (value instanceof TimedValue) {
			if (((TimedValue) value).expireTime < System.currentTimeMillis()) {
				// Two-argument remove deletes only if the entry is still this same expired
				// wrapper, so a fresh value put meanwhile by another thread is kept.
				cache.remove(key, value);
				return null;
			}
			return ((TimedValue) value).value;
		}
		return value;
	}

	public static void put(String cacheName, String key, Object value) {
		caches.computeIfAbsent(cacheName, k -> new ConcurrentHashMap<String, Object>()).put(key, value);
	}

	/** 缓存cacheTime秒 */
	public static void put(String cacheName, String key, Object value, int cacheTime) {
		// Expiry is absolute epoch millis: cacheTime 60 stores now + 60000. Multiplying by 1000L
		// keeps the math in long so large values do not overflow int. A cacheTime of 0 expires
		// after the current millisecond, and a negative cacheTime is already expired.
		put(cacheName, key, new TimedValue(value, System.currentTimeMillis() + cacheTime * 1000L));
	}

	/** 缓存中所有未过期的值 */
	public static HashMap<String, Object> getAllCacheObjects(String cacheName) {
		HashMap<String, Object> objects = new HashMap<String, Object>();
		Map<String, Object> cache = caches.get(cacheName);
		if (cache != null) {
			// Iterating a ConcurrentHashMap key set tolerates concurrent changes, and get may
			// evict expired entries during the loop.
			for (String key : cache.keySet()) {
				Object value = get(cacheName, key);
				if (value != null) {
					objects.put(key, value);
				}
			}
		}
		return objects;
	}

	/** 清空整个缓存 */
	public static void remove(String cacheName) {
		// Drops the inner map entirely; a later put creates a new, empty one.
		caches.remove(cacheName);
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
			// The flag is written only when the configured value is non-blank; otherwise the
			// context map is left untouched.
			AppContext.getContextMap().put("Validate.SN.ERROR", "0");
		}
	}
}
