/*
 * Two POST endpoints each read a JSON request body, load the security rule named by its "ruleId"
 * field, and append one value to that rule: an IP to its comma-separated blacklist, or a URL as a
 * new scope item. The rule is saved only when something is actually added, but the response is the
 * success view "Y" whether or not the rule exists. The DAO field is never assigned here, so it
 * must be set before any request arrives.
 */
package cn.dornetec.gateway.security.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.security.dao.IGatewaySecurityConfigDao;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId="core",autowired=true,beanId="AutoAddRuleToStrategyRest",beanName="自动追加请求到相应配置规则中", beanType="Controller", hotMode=true, singleton=true)
@RestConfig(url="/rest/core/security/strategy")
public class AutoAddRuleToStrategyRest {
	
	/**
	 * Both endpoints share this DAO to load a rule by id and to save it after changing it.
	 */
	private IGatewaySecurityConfigDao gatewaySecurityConfigDao;
	
	@RestRequestBody
	@RestConfig(configName="把IP自动加入黑名单中", url = "/addtoipblack", method = "POST")
	public DocAndView addIPToBlack() throws Exception {
		Document reqDoc = DocumentUtil.json2doc(RequestUtil.getRequestBody());
		String ip=reqDoc.getString("IP");
		String id=reqDoc.getString("ruleId");
		GatewaySecurityConfigEntry gatewaySecurityConfigEntry=gatewaySecurityConfigDao.getById(id);
		if(gatewaySecurityConfigEntry!=null) {
			String blackIPList=gatewaySecurityConfigEntry.getBlacklist();
			// Splitting into a set drops duplicates, so a known IP skips the save and the log
			// entry.
			Set<String> ipset=CommonUtil.splitAsSet(blackIPList);
			if(!ipset.contains(ip)) {
				ipset.add(ip);
				gatewaySecurityConfigEntry.setBlacklist(StringUtils.join(ipset, ","));		
				gatewaySecurityConfigDao.save(gatewaySecurityConfigEntry);	
				LogUtil.info("IP?加入到黑名单中",ip);
			}
		}
		return ViewUtil.getSuccessView("Y");
	}
	
	@RestRequestBody
	@RestConfig(configName="把URL自动加入到限流规则中", url = "/addtolimiter", method = "POST")
	public DocAndView addToLimiter() throws Exception {
		Document reqDoc = DocumentUtil.json2doc(RequestUtil.getRequestBody());
		String mapUrl=reqDoc.getString("mapUrl");
		String id=reqDoc.getString("ruleId");
		GatewaySecurityConfigEntry gatewaySecurityConfigEntry=gatewaySecurityConfigDao.getById(id);
		if(gatewaySecurityConfigEntry!=null) {
			List<Document> scopeItemDocs=gatewaySecurityConfigEntry.getScopeItems();
			// The match ignores case, so "/API/x" is rejected when "/api/x" is already listed, and
			// nothing is saved.
			for(Document doc:scopeItemDocs) {
				if(doc.getString("url").equalsIgnoreCase(mapUrl)) {
					return ViewUtil.getErrorView("URL已经存在("+mapUrl+")!");
				}
			}
			// A blank URL adds nothing and falls through to the success response.
			if(StringUtils.isNotBlank(mapUrl)) {
				Document scopeDoc=new Document();
				scopeDoc.put("id", DocumentUtil.getNewDocumentId());
				scopeDoc.put("url", mapUrl);
				scopeDoc.put("title", mapUrl);
				// Added items always use the "contain" action and take the URL as their title.
				scopeDoc.put("action", "contain");
				scopeDoc.put("creatTime", DateTimeUtil.getNow());
				scopeDoc.put("creator",AppContext.getUserId());
				// Inserting at index 0 puts the newest item first; the list is then set back on
				// the entry before saving.
				scopeItemDocs.add(0, scopeDoc);
				gatewaySecurityConfigEntry.setScopeItems(scopeItemDocs);		
				gatewaySecurityConfigDao.save(gatewaySecurityConfigEntry);	
				LogUtil.info("?自动加入到限流规则中",mapUrl);
			}
		}
		return ViewUtil.getSuccessView("Y");
	}	 
}
