/*
 * Picks one instance at random, with probability proportional to its weight. Negative weights
 * count as zero, so such instances are never picked while any weight is positive.
 */
package cn.dornetec.framework.blance.impl;

import cn.dornetec.framework.blance.base.ILoadBlanceStrategy;
import cn.dornetec.framework.blance.model.P_LoadBalanceConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceNameEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 按权重随机选择实例
 */
@BeanConfig(appId = "core", beanId = "WeightRandomStrategy", beanName = "按权重随机负载均衡", beanType = "Plugin")
public class WeightRandomStrategy implements ILoadBlanceStrategy {

	@Override
	public P_ServiceNameEntry execute(String key, P_LoadBalanceConfigEntry loadBalanceConfig, List<P_ServiceNameEntry> serviceNames) throws Exception {
		int total = 0;
		for (P_ServiceNameEntry serviceName : serviceNames) {
			total += Math.max(serviceName.getWeight(), 0);
		}
		if (total == 0) {
			// All weights zero: uniform pick; empty list: null.
			return serviceNames.isEmpty() ? null : serviceNames.get(ThreadLocalRandom.current().nextInt(serviceNames.size()));
		}
		// Example: weights 3 and 1 give total 4; draws 0 to 2 select the first, 3 selects the
		// second.
		int random = ThreadLocalRandom.current().nextInt(total);
		for (P_ServiceNameEntry serviceName : serviceNames) {
			random -= Math.max(serviceName.getWeight(), 0);
			if (random < 0) {
				return serviceName;
			}
		}
		return null;
	}
}
