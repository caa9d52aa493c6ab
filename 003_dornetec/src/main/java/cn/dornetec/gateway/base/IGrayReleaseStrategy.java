package cn.dornetec.gateway.base;

import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.gateway.config.model.P_GrayReleaseConfigEntry;

/**
 * 校验是否符合灰度发布自定义策略
 *
 */
public interface IGrayReleaseStrategy {

    /**
     * 返回true代表当前请求是走灰度版
     * @param routerObj 路由对象
     * @param grayReleaseConfigEntry 走灰度版条件配置
     * @param reqUrl 请求URL
     * @return
     * @throws Exception
     */
	public boolean execute(P_GatewayRouterConfig routerObj, P_GrayReleaseConfigEntry grayReleaseConfigEntry, String reqUrl) throws Exception;
}
