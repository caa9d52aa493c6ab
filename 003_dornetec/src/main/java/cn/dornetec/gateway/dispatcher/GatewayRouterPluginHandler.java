/*
 * Runs the control-strategy plugins for a gateway route before forwarding, by handing all
 * arguments unchanged to ServiceControlStrategy and returning its DocAndView result.
 */
package cn.dornetec.gateway.dispatcher;

import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.scsplugs.service.ServiceControlStrategy;
import cn.dornetec.framework.view.base.DocAndView;

import java.util.HashMap;

/**
 * 功能说明:用于处理路由转发前调用的拦截插件的调用
 **/
public class GatewayRouterPluginHandler {
    /**
     * 执行插件列表
     * @param requestUrl
     * @param gatewayRouterConfig
     * @param controlPoint
     * @param serviceRunResultDocAndView
     * @param extParams
     * @return
     * @throws Exception
     */
    public static DocAndView executeRouterControlStrategyPlugs(String requestUrl, P_GatewayRouterConfig gatewayRouterConfig,
                                                        String controlPoint, DocAndView serviceRunResultDocAndView,
                                                        HashMap<String, Object> extParams) throws Exception {
        // Pure delegation with no local logic: the returned DocAndView and any thrown exception
        // pass straight back to the caller.
        return ServiceControlStrategy.checkGatewayRouterStrategy(requestUrl,gatewayRouterConfig,controlPoint,
                serviceRunResultDocAndView,extParams);
    }
}
