/*
 * Cycles through instances in proportion to their weights, with a separate counter per key so
 * different keys advance independently.
 */
package cn.dornetec.framework.blance.impl;

import cn.dornetec.framework.blance.base.ILoadBlanceStrategy;
import cn.dornetec.framework.blance.model.P_LoadBalanceConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceNameEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 按权重轮询: 同一key的第n次请求落在权重展开后的第n个实例上
 */
@BeanConfig(appId = "core", beanId = "WeightRoundRobinStrategy", beanName = "按权重轮询负载均衡", beanType = "Plugin")
public class WeightRoundRobinStrategy implements ILoadBlanceStrategy {

	/**
	 * One atomic counter per key, kept for the life of this bean.
	 */
	private final Map<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();

	@Override
	public P_ServiceNameEntry execute(String key, P_LoadBalanceConfigEntry loadBalanceConfig, List<P_ServiceNameEntry> serviceNames) throws Exception {
		int total = 0;
		for (P_ServiceNameEntry serviceName : serviceNames) {
			total += Math.max(serviceName.getWeight(), 0);
		}
		// All weights zero or no instances gives null, unlike the random strategy.
		if (total == 0) {
			return null;
		}
		// String.valueOf turns a null key into "null", which ConcurrentHashMap needs since it
		// rejects null keys. Example: weights 2 and 1 give total 3; counter values 0 and 1 pick
		// the first, 2 picks the second, and 3 wraps to the first. getAndIncrement gives
		// concurrent callers distinct values.
		long position = counters.computeIfAbsent(String.valueOf(key), k -> new AtomicLong()).getAndIncrement() % total;
		for (P_ServiceNameEntry serviceName : serviceNames) {
			position -= Math.max(serviceName.getWeight(), 0);
			if (position < 0) {
				return serviceName;
			}
		}
		return null;
	}
}
