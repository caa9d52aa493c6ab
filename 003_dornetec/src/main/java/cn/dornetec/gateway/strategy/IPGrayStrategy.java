/*
 * Decides whether a request goes to the gray-release route by matching the caller's IPv4 address
 * against the router config's comma-separated patterns, where any of the four octets may be "*".
 * It returns true on the first pattern whose four octets all match, and false otherwise.
 */
package cn.dornetec.gateway.strategy;

import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.gateway.base.IGrayReleaseStrategy;
import cn.dornetec.gateway.config.model.P_GrayReleaseConfigEntry;

import org.apache.commons.lang.StringUtils;

@BeanConfig(appId = "gateway", beanId = "IPGrayStrategy", beanName = "根据IP地址灰度发布", categoryId = "灰度发布插件", beanType = "Plugin")
public class IPGrayStrategy implements IGrayReleaseStrategy {
	
	@Override
	public boolean execute(P_GatewayRouterConfig routerConfig, P_GrayReleaseConfigEntry grayReleaseConfigEntry,String defaultParams) throws Exception {
		//根据IP地址进行灰度发布
		String requestIP=RequestUtil.getRemoteAddr();
		
		// commons-lang split returns null for a null address and drops empty tokens, so only
		// addresses with exactly four dotted parts can match.
		String[] requestIPItems=StringUtils.split(requestIP, ".");
		if (requestIPItems==null||requestIPItems.length!=4) {
			return false;
		}
		//多个IP以逗号分隔，每一段均可用*作通配
		String configips= routerConfig.getGrayReleaseProps();
		if (StringUtils.isBlank(configips)) {
			return false;
		}
		String[] ipArray=StringUtils.split(configips,",");
		for (String configIp :ipArray) {
			String[] ipitems=StringUtils.split(configIp,".");
			// Patterns without four parts, such as "10.0.*", are skipped rather than treated as
			// prefixes.
			if (ipitems.length!=4) {
				continue;
			}
			if ((ipitems[0].equals("*")||ipitems[0].equals(requestIPItems[0]))
				&&(ipitems[1].equals("*")||ipitems[1].equals(requestIPItems[1]))
				&&(ipitems[2].equals("*")||ipitems[2].equals(requestIPItems[2]))
				&&(ipitems[3].equals("*")||ipitems[3].equals(requestIPItems[3]))) {
				return true;
			}
		}
		return false;
	}

}
