/*
 * Checks the caller's IP address against the IP-type security rules that apply to the request URL,
 * rejecting the request with an error view on a blacklist hit and returning null to let it pass
 * otherwise. Rules of type 1 are fetched and copied, and the copy is passed with the URL to
 * computeMatchedSecurityRuleConfig before being read as the matched set. Rules are walked in list
 * order. For each rule the whitelist is tried before the blacklist, and the first hit of either
 * kind ends the whole check. Any exception is logged and the request passes.
 */
package cn.dornetec.gateway.security.service.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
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
 * Follows the ISecurityCheckService contract as used here: a null result lets the request
 * continue, and a DocAndView result replaces the response.
 */
@BeanConfig(appId = "core",beanId = "IPSecurityCheckRuleImpl", beanName ="网关IP安全性检测规则"
		, beanType = "Event", autowired= false, singleton = true, hotMode=true)
public class IPSecurityCheckRuleImpl implements ISecurityCheckService{

	@Override
	public DocAndView execute(int requestType,String requestUrl, DocAndView docAndView, HashMap<String, Object> paramsMap, String actionDirection) {
		try {
			List<GatewaySecurityConfigEntry> ipSecurityConfigEntrys=SecurityRuleConfigUtil.getAllSecurityRuleConfig(1);
			List<GatewaySecurityConfigEntry> matchingSecurityRules=new ArrayList<GatewaySecurityConfigEntry>();
			// Works on a copy so that whatever computeMatchedSecurityRuleConfig does to its list
			// leaves the fetched list untouched.
			matchingSecurityRules.addAll(ipSecurityConfigEntrys);
			SecurityRuleConfigUtil.computeMatchedSecurityRuleConfig(requestUrl, matchingSecurityRules);
			if(AppContext.getDebug()) {
				if(matchingSecurityRules.size()>0) {
					String ruleNames="";
					for(GatewaySecurityConfigEntry obj:matchingSecurityRules) {
						ruleNames=ruleNames+obj.getConfigName()+",";
					}
					LogUtil.debug("本次请求匹配到的安全规则"+matchingSecurityRules.size()+":["+ruleNames+"]");
				}else {
					LogUtil.debug("未匹配到任何安全规则[0]");
				}
			}
			// No rule covers this URL, so the request is allowed.
			if(matchingSecurityRules.size()==0) {
				return null;
			}
			if(AppContext.getDebug()) {
				LogUtil.debug("当前用户请求IP:"+RequestUtil.getRemoteAddr());
				for(GatewaySecurityConfigEntry securityConfigEntry:matchingSecurityRules) {
					LogUtil.debug("IP配置规则,白名单:"+securityConfigEntry.getWhiteList()+",黑名单:"+securityConfigEntry.getBlacklist());
				}
			}
			String[] requestIPItems=StringUtils.split(RequestUtil.getRemoteAddr(), ".");
			if(requestIPItems==null) {
				requestIPItems=new String[0];
			}
			for(GatewaySecurityConfigEntry securityConfigEntry:matchingSecurityRules) {
				String whitelist=securityConfigEntry.getWhiteList();
				String blacklist=securityConfigEntry.getBlacklist();
				String message=securityConfigEntry.getMessage();
				//白名单配置检测
				if(StringUtils.isNotBlank(whitelist)) {
					String[] ipArray=StringUtils.split(whitelist, ",");
					for(String ip:ipArray) {
						String[] ipitems=StringUtils.split(ip, ".");
						// Entries without exactly four dot-separated parts are skipped. "10.0.*.*"
						// matches any address starting 10.0, because each "*" accepts any octet.
						if(ipitems.length==4) {
							boolean isvalid=false;
							if(matchIpItem(ipitems[0], requestIPItems, 0)) {
								if(matchIpItem(ipitems[1], requestIPItems, 1)) {
									if(matchIpItem(ipitems[2], requestIPItems, 2)) {
										if(matchIpItem(ipitems[3], requestIPItems, 3)) {
											isvalid=true;
										}
									}
								}
							}
							if(isvalid) {
								// A whitelist hit returns at once, so it overrides this rule's
								// blacklist and every later rule.
								return null;
							}
						}
					}
				}
				//黑名单检测
				if(StringUtils.isNotBlank(blacklist)) {
					String[] ipArray=StringUtils.split(blacklist, ",");
					for(String ip:ipArray) {
						String[] ipitems=StringUtils.split(ip, ".");
						if(ipitems.length==4) {
							boolean isvalid=false;
							if(matchIpItem(ipitems[0], requestIPItems, 0)) {
								if(matchIpItem(ipitems[1], requestIPItems, 1)) {
									if(matchIpItem(ipitems[2], requestIPItems, 2)) {
										if(matchIpItem(ipitems[3], requestIPItems, 3)) {
											isvalid=true;
										}
									}
								}
							}
							if(isvalid) {
								// A blacklist hit answers with the rule's own message and response
								// code.
								docAndView=ViewUtil.getErrorView(message);
								docAndView.setResponseCode(securityConfigEntry.getResponseCode());
								return docAndView;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Failures are logged, not rethrown, and execution falls through to return null.
			ExceptionUtil.log(e);
		} 
		return null;
	}

	/**
	 * True when the pattern is "*" or equals the request octet at index; an index past the parsed
	 * octets fails. The comparison is literal text, so "010" does not match "10".
	 */
	private static boolean matchIpItem(String pattern, String[] requestIPItems, int index) {
		return pattern.equals("*") || (index<requestIPItems.length && pattern.equals(requestIPItems[index]));
	}

}
