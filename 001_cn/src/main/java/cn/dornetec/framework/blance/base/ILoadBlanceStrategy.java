package cn.dornetec.framework.blance.base;

import cn.dornetec.framework.blance.model.P_LoadBalanceConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceNameEntry;

import java.util.List;

/**
 * 负载均衡算法: 从服务实例中选择一个
 */
public interface ILoadBlanceStrategy {

	/**
	 * @param key 负载的对象(如路由id、服务配置id),同一key的请求在实例间分配
	 * @return 选中的实例,没有时为null
	 */
	P_ServiceNameEntry execute(String key, P_LoadBalanceConfigEntry loadBalanceConfig, List<P_ServiceNameEntry> serviceNames) throws Exception;
}
