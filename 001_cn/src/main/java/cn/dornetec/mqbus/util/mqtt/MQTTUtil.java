/*
 * Holds a static map of MQTT clients keyed by data source id and reports a copy of its key set.
 */
package cn.dornetec.mqbus.util.mqtt;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MQTT Broker的链接,按数据源id缓存
 */
public class MQTTUtil {

	private static ConcurrentHashMap<String, Object> clientCache = new ConcurrentHashMap<String, Object>();

	/**
	 * 当前已链接的数据源id
	 */
	public static Set<String> getConfigIds() {
		return new HashSet<String>(clientCache.keySet());
	}
}
