/*
 * Sends a request down the gray-release route only when the current user holds every role code
 * listed in the router config's gray-release props. A blank configuration logs a hint and returns
 * false.
 */
package cn.dornetec.gateway.strategy;

import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.gateway.base.IGrayReleaseStrategy;
import cn.dornetec.gateway.config.model.P_GrayReleaseConfigEntry;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@BeanConfig(appId = "gateway", beanId = "UserRoleGrayPlugin", beanName = "根据用户角色进行灰度发布", categoryId = "灰度发布插件", beanType = "Plugin")
public class UserRoleGrayPlugin implements IGrayReleaseStrategy {
	
	@Override
	public boolean execute(P_GatewayRouterConfig routerConfig, P_GrayReleaseConfigEntry grayReleaseConfigEntry,String defaultParams) throws Exception {
		//根据用户角色进行灰度发布
		String roleCode=routerConfig.getGrayReleaseProps();
		if (StringUtils.isBlank(roleCode)) {
			LogUtil.info("请在灰度策略中指定一个角色编号!");
		    return false;	
		}
		//角色编号配置（允许配置多个角色编码）
		List<String> configRoleCodes=CommonUtil.splitAsList(roleCode);
		//当前操作用户所关联的角色编号
		List<String> rolesCode=AppContext.getUserContext().getRolesCode();
		//当前用户所关联的角色编号是否包含所有配置的角色编号
		if (rolesCode.containsAll(configRoleCodes)) {
			return true;
		}
		return false;
	}

}
