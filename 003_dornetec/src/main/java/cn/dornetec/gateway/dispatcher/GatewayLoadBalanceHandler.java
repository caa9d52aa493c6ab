/*
 * Picks one backend service instance for a route out of a candidate list. When the route names a
 * load-balance config and there is more than one candidate, the cached config's strategy bean
 * makes the choice. Otherwise, or when that strategy yields nothing, the first candidate is used.
 */
package cn.dornetec.gateway.dispatcher;

import cn.dornetec.framework.blance.base.ILoadBlanceStrategy;
import cn.dornetec.framework.blance.model.P_LoadBalanceConfigEntry;
import cn.dornetec.framework.blance.service.LoadBalanceConfigCacheMgr;
import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.config.model.P_ServiceNameEntry;
import cn.dornetec.framework.core.container.BeanFactory;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能说明:用于处理路由转发后端的负载均衡
 **/
public class GatewayLoadBalanceHandler {
    /**
     * 获取服务实例
     * @param routerconfig
     * @param serviceNames
     * @return
     * @throws Exception
     */
    public static P_ServiceNameEntry getServiceNameEntry(P_GatewayRouterConfig routerconfig,List<P_ServiceNameEntry> serviceNames) throws Exception{
        // A null list returns null outright, so callers get no instance rather than an exception.
        if(serviceNames==null){
            return null;
        }
        String loadBalanceConfigId=routerconfig.getLoadBalanceId();
        // Balancing is skipped for a single candidate, since the first-element fallback below
        // gives the same answer.
        if(StringUtils.isNotBlank(loadBalanceConfigId) && serviceNames.size()>1) {
            P_LoadBalanceConfigEntry loadBalanceConfigEntry = LoadBalanceConfigCacheMgr.getLoadBalanceConfigFromCache(loadBalanceConfigId);
            if (loadBalanceConfigEntry != null) {
                // The strategy is looked up from the bean container by the bean id stored in the
                // config entry, so the config decides which algorithm runs.
                ILoadBlanceStrategy loadBlanceStrategy = (ILoadBlanceStrategy) BeanFactory.getBean(loadBalanceConfigEntry.getBeanId());
                P_ServiceNameEntry serviceNameEntry = loadBlanceStrategy.execute(routerconfig.getId(),loadBalanceConfigEntry,serviceNames);
                if(serviceNameEntry!=null){
                    return serviceNameEntry;
                }
            }
        }
        // Reached when no strategy applied or it returned null; an empty list ends in null.
        if(serviceNames.size()>0) {
            return serviceNames.get(0);
        }
        return null;
    }
}
