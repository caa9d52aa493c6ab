/*
 * Stores bean configurations and created singletons in two concurrent maps keyed by beanId.
 * BeanFactory reads the configurations and fills the singletons through the package-private
 * accessors.
 */
package cn.dornetec.framework.core.container;

import cn.dornetec.framework.config.model.P_BeanConfigEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JVM内的Bean容器: 按beanId保存JavaBean的配置和已创建的单例对象
 */
public class BeanContainer {

	private static final Map<String, P_BeanConfigEntry> beanConfigs = new ConcurrentHashMap<String, P_BeanConfigEntry>();
	private static final Map<String, Object> singletons = new ConcurrentHashMap<String, Object>();

	/** 初始化容器,清空已创建的对象,之后按配置重新创建 */
	public static void init() {
		// Configurations stay, so the next getBean rebuilds each singleton from its current
		// configuration.
		singletons.clear();
	}

	/** 清空容器中所有的配置和对象 */
	public static void clear() {
		singletons.clear();
		beanConfigs.clear();
	}

	public static void register(P_BeanConfigEntry beanConfig) {
		beanConfigs.put(beanConfig.getBeanId(), beanConfig);
		// Dropping the old instance makes a re-registered configuration take effect on the next
		// lookup.
		singletons.remove(beanConfig.getBeanId());
	}

	/** 从容器中移除这个JavaBean的配置和已创建的对象 */
	public static void remove(String beanId) {
		beanConfigs.remove(beanId);
		singletons.remove(beanId);
	}

	public static P_BeanConfigEntry getBeanConfig(String beanId) {
		return beanConfigs.get(beanId);
	}

	public static List<P_BeanConfigEntry> listBeanConfigs() {
		// Returns a copy, so callers can iterate while other threads register or remove beans.
		return new ArrayList<P_BeanConfigEntry>(beanConfigs.values());
	}

	static Object getSingleton(String beanId) {
		return singletons.get(beanId);
	}

	static void putSingleton(String beanId, Object bean) {
		singletons.put(beanId, bean);
	}
}
