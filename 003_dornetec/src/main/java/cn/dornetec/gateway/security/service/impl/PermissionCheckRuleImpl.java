/*
 * Enforces API permissions with the type-6 rules. Super admins and the creator of the current
 * service config pass at once; otherwise every rule matching the URL that has a permissionId
 * requires at least one shared id with the user's permission list. The first failing rule's
 * message and response code form the rejection view, null means allowed, and any exception yields
 * a generic error view.
 */
package cn.dornetec.gateway.security.service.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;
import cn.dornetec.gateway.security.service.ISecurityCheckService;
import cn.dornetec.gateway.security.service.SecurityRuleConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Api调用权限统一校验
 */
@BeanConfig(appId ="core",beanId="PermissionCheckRuleImpl",beanName="API调用权限统一检测规则",
beanType="Event",autowired=false,singleton=true,hotMode=true)
public class PermissionCheckRuleImpl implements ISecurityCheckService {

	@Override
	public DocAndView execute(int requestType,String requestUrl,DocAndView docAndView,
			HashMap<String,Object> paramsMap,String actionDirection){
		try {
			//系统管理员和应用开发者，能够无条件调用。
			if(AppContext.getUserContext().isSystemSuperAdmin()){
				return null;
			}
			// Both the service config and its creator must be non-null before the creator is
			// compared with the user id.
			if(AppContext.getServiceConfig()!=null && AppContext.getServiceConfig().getCreator()!=null &&
					AppContext.getServiceConfig().getCreator().equals(AppContext.getUserId())) {
				return null;
			}
			///-------一、匹配rest资源的权限检查规则
			List<GatewaySecurityConfigEntry> ipSecurityConfigEntrys = SecurityRuleConfigUtil.getAllSecurityRuleConfig(6);
			List<GatewaySecurityConfigEntry> matchingSecurityRules = new ArrayList<GatewaySecurityConfigEntry>();
			matchingSecurityRules.addAll(ipSecurityConfigEntrys);			
			SecurityRuleConfigUtil.computeMatchedSecurityRuleConfig(requestUrl,matchingSecurityRules);			
			if(AppContext.getDebug()) {
				if(matchingSecurityRules.size()>0) {
					String ruleNames="";
					for(GatewaySecurityConfigEntry obj:matchingSecurityRules) {
						ruleNames = ruleNames + obj.getConfigName()+",";
					}
					LogUtil.debug("本次请求匹配到的权限检查规则"+matchingSecurityRules.size()+":["+ruleNames+"]");
				}else {
					LogUtil.debug("未匹配到任何权限检查规则[0]");
				}				
			}
			// With no matching rule the call is allowed.
			if (matchingSecurityRules.size() == 0)
				return null;
			///-------二、校验用户是否具有规则要求的权限
			List<String> userPermissions = AppContext.getUserContext().getPermissionId(); 
			for(GatewaySecurityConfigEntry  securityConfigEntry:matchingSecurityRules) {
				String permissionId =securityConfigEntry.getPermissionId();  
				if(StringUtils.isNotBlank(permissionId)) {
					 // The configured ids are split into a list; holding any one of them is enough
					 // to pass this rule.
					 List<String> permissionId_Configs = CommonUtil.splitAsList(permissionId) ;
					 if(!CommonUtil.hasCommonMembers(userPermissions, permissionId_Configs)) {
						 //如果没有权限
						 docAndView = ViewUtil.getErrorView(securityConfigEntry.getMessage());
						 docAndView.setResponseCode(securityConfigEntry.getResponseCode());
						 return docAndView;
					 }
				 }
			}			
		}catch(Exception e) {
			ExceptionUtil.log(e);
			// Unlike the no-rule case, an error here rejects the request.
			return ViewUtil.getErrorView("API调用权限校验失败");
		}
		return null;
	}
}
