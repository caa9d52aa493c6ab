/*
 * Holds objects by beanId in one static concurrent map, apart from BeanContainer's singletons; a
 * null beanId throws.
 */
package cn.dornetec.framework.core.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 动态编译的代码所创建的对象,按beanId缓存
 */
public class BeanCacheUtil {

	private static final Map<String, Object> beans = new ConcurrentHashMap<String, Object>();

	public static Object getBeanFromCache(String beanId) {
		return beans.get(beanId);
	}

	public static void putBeanToCache(String beanId, Object bean) {
		beans.put(beanId, bean);
	}

	public static void remove(String beanId) {
		beans.remove(beanId);
	}
}
