/*
 * Resolves configuration values in two layers. The local layer is application.properties, read
 * once when the class is initialized, with a JVM system property of the same key taking
 * precedence. Platform values come first from the config-center cache, then from the platform
 * config DAO, which fills the cache, and finally from the local layer. removeCache evicts a key so
 * the next read goes back to the DAO.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.setting.dao.IPlatformConfigDao;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 系统配置: 本地配置来自classpath中的application.properties(同名的JVM系统属性优先),
 * 平台配置先取配置中心缓存,没有时取本地配置
 */
public class ConfigUtil {

	/**
	 * Filled once in the static initializer and never reloaded; changes to the file need a
	 * restart.
	 */
	private static final Properties localConfig = new Properties();

	static {
		try (InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream("application.properties")) {
			if (in != null) {
				// Wrapping the stream in a UTF-8 reader lets non-ASCII values load correctly;
				// Properties.load on a raw stream would use ISO-8859-1. A missing file leaves the
				// properties empty.
				localConfig.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取本地配置文件中的配置,没有时返回null
	 */
	public static String getLocalConfig(String key) {
		String value = System.getProperty(key);
		if (value == null) {
			value = localConfig.getProperty(key);
		}
		// Values are trimmed, so a property of only spaces becomes "".
		return value == null ? null : value.trim();
	}

	public static String getLocalConfig(String key, String defaultValue) {
		String value = getLocalConfig(key);
		// An empty value is treated as missing, so the default is returned.
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	/**
	 * 获取平台配置,配置中心缓存中没有时取本地配置
	 */
	public static String getConfig(String key) {
		String value = getConfigCache(key);
		// The local file is consulted only when the cache and the DAO both return null.
		return value != null ? value : getLocalConfig(key);
	}

	public static String getConfig(String key, String defaultValue) {
		String value = getConfig(key);
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	/**
	 * 从配置中心缓存中获取配置,缓存中没有时载入平台设置(P_PlatformConfig)中的配置,都没有时返回null
	 */
	public static String getConfigCache(String key) {
		Object value = CacheFactory.get(CacheFactory.ConfigCenterCache, key);
		if (value == null) {
			value = loadPlatformConfig(key);
		}
		return value == null ? null : value.toString();
	}

	/** 平台设置中的配置,载入后放入配置中心缓存;平台设置的Dao尚未注册(启动之初)时为null */
	private static String loadPlatformConfig(String key) {
		// Returns null before the DAO bean is registered, which makes getConfig fall back to the
		// local file.
		IPlatformConfigDao dao = BeanFactory.getBean(IPlatformConfigDao.class);
		if (dao == null) {
			return null;
		}
		try {
			String value = dao.getByConfigId(key);
			// Only found values are cached, so a key missing from platform settings queries the
			// DAO on every call.
			if (value != null) {
				CacheFactory.put(CacheFactory.ConfigCenterCache, key, value);
			}
			return value;
		} catch (Exception e) {
			ExceptionUtil.log(e);
			return null;
		}
	}

	/**
	 * 平台设置修改后移除其缓存,再次获取时重新载入
	 */
	public static void removeCache(String key) {
		CacheFactory.remove(CacheFactory.ConfigCenterCache, key);
	}
}
