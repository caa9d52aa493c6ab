/*
 * Sends a request down the gray-release route when its "version" header equals the router config's
 * gray-release props. Requests without that header are always routed to the gray route.
 */
package cn.dornetec.gateway.strategy;

import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.gateway.base.IGrayReleaseStrategy;
import cn.dornetec.gateway.config.model.P_GrayReleaseConfigEntry;

@BeanConfig(appId = "gateway", beanId = "VersionGrayStrategy", beanName = "根据API版本灰度发布", categoryId = "灰度发布插件", beanType = "Plugin")
public class VersionGrayStrategy implements IGrayReleaseStrategy {
	
	@Override
	public boolean execute(P_GatewayRouterConfig routerConfig, P_GrayReleaseConfigEntry grayReleaseConfigEntry,String defaultParams) throws Exception {
		//请求的版本(必须在请求信息中包括header"version":"x.x")
		String version=RequestUtil.getHeaders().get("version");
		//如果未在请求中包括版本信息，则默认匹配
		if (version==null) {
			return true;
		}
		//后端请求匹配的版本号
		String configVersion=routerConfig.getGrayReleaseProps();
		// The comparison is exact text, so header "1.0" does not match a configured "1.00", and a
		// null configured value never matches.
		if (version.equals(configVersion)) {
			return true;
		}
		else {
			return false;
		}
	}

}
