/*
 * Serves cached API responses using the type-7 rules. execute takes only the first rule that
 * matches the URL, builds a cache key from the request type and the rule's keyType, and reads from
 * the store the rule names: map through CacheFactory, mongo through IGatewayApiDataCacheDao, or
 * redis through JRedisUtil. A hit returns a view with result set to 0; a miss, no matching rule or
 * any exception returns null so the call proceeds normally.
 */
package cn.dornetec.gateway.security.service.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.redis.JRedisUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.security.dao.IGatewayApiDataCacheDao;
import cn.dornetec.gateway.security.model.GatewayApiDataCacheEntry;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;
import cn.dornetec.gateway.security.service.ISecurityCheckService;
import cn.dornetec.gateway.security.service.SecurityRuleConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 网关数据缓存服务规则
 */
@BeanConfig(appId ="core",beanId="ReadAPIDataCacheRuleImpl",beanName="API数据缓存读取规则",
beanType="Event",autowired=false,singleton=true,hotMode=true)
public class ReadAPIDataCacheRuleImpl implements ISecurityCheckService {
	/**
	 * DAO fetched once when the bean is built, used only for the mongo store.
	 */
	private IGatewayApiDataCacheDao gatewayApiDataCacheDao = BeanFactory.getBean(IGatewayApiDataCacheDao.class);


	@Override
	public DocAndView execute(int requestType,String requestUrl,DocAndView docAndView,
			HashMap<String,Object> paramsMap,String actionDirection){
		try {
			///-------一、匹配rest资源的数据缓存规则
			List<GatewaySecurityConfigEntry> cacheSecurityConfigEntrys = SecurityRuleConfigUtil.getAllSecurityRuleConfig(7);
			List<GatewaySecurityConfigEntry> matchingSecurityRules = new ArrayList<GatewaySecurityConfigEntry>();
			matchingSecurityRules.addAll(cacheSecurityConfigEntrys);
			SecurityRuleConfigUtil.computeMatchedSecurityRuleConfig(requestUrl,matchingSecurityRules);
			if(AppContext.getDebug()) {
				if(matchingSecurityRules.size()>0) {
					String ruleNames="";
					for(GatewaySecurityConfigEntry obj:matchingSecurityRules) {
						ruleNames = ruleNames + obj.getConfigName()+",";
					}
					LogUtil.debug("本次请求匹配到的数据缓存规则"+matchingSecurityRules.size()+":["+ruleNames+"]");
				}else {
					LogUtil.debug("未匹配到任何数据缓存规则[0]");
				}				
			}
			// No matching rule means no cached response is served.
			if (matchingSecurityRules.size() == 0)
				return null;
			///-------只取第一个缓存规则
			GatewaySecurityConfigEntry securityConfigEntry  = matchingSecurityRules.get(0);
			//缓存键类型
			int keyType = securityConfigEntry.getKeyType(); 
			//缓存存储位置
			String storeType = securityConfigEntry.getStoreType();
			String cacheKey = getCacheKey(requestType,requestUrl, keyType);
			if(storeType.equals("map")) {
				///从内存读取，优先使用
				docAndView = readFromHashMap(securityConfigEntry, cacheKey, docAndView);
			}else if(storeType.equals("mongo")) {
				///从mongo读取缓存
				docAndView = readFromMongodb( cacheKey, docAndView);				
			}else if(storeType.equals("redis")) {
				///从redis读取缓存
				docAndView = readFromRedis(cacheKey, docAndView);				
			}
			if(docAndView!=null) {
				//为了不进行数据处理
				docAndView.setResult(0);
			}
			return docAndView;
		}catch (Exception e) {
			ExceptionUtil.log(e);
			return null;
		}

	}

	private DocAndView readFromHashMap(GatewaySecurityConfigEntry securityConfigEntry,
			String cacheKey,DocAndView docAndView)throws Exception {
		// Map entries live in a cache region named by the rule id and hold whole DocAndView
		// objects, returned as stored.
		docAndView = (DocAndView)CacheFactory.get(securityConfigEntry.getId(), cacheKey);
		return docAndView;
	}

	private DocAndView readFromMongodb(String cacheKey,DocAndView docAndView)throws Exception {
		GatewayApiDataCacheEntry gatewayApiDataCacheEntry = gatewayApiDataCacheDao.getByCacheKey(cacheKey);
		if(gatewayApiDataCacheEntry!=null) {
			// Mongo keeps the raw response body and view id; the view is rebuilt from the body and
			// its view id restored.
			docAndView = ViewUtil.getApiRedirectView( gatewayApiDataCacheEntry.getResponseBody());
			docAndView.setViewId(gatewayApiDataCacheEntry.getViewId());
			return docAndView;
		}else {
			return null;
		}					
	}
	
	private DocAndView readFromRedis(String cacheKey,DocAndView docAndView)throws Exception {
		// Redis holds only the body string under the key, so unlike mongo no view id is restored.
		if(JRedisUtil.exists(cacheKey)) {
			String responseBody = JRedisUtil.get(cacheKey);
			docAndView = ViewUtil.getApiRedirectView(responseBody);
			return docAndView;
		}else {
			return null;
		}					
	}

	/**
	 * keyType 1 caches per service or URL, 2 also per user, and 3 per request parameters by
	 * appending the toString of the GET and POST parameter maps. requestType 1 bases the key on
	 * the service config id and 2 on the URL hash code, so requestType 2 with keyType 2 gives
	 * urlHash_userId; any other requestType or keyType leaves the key empty.
	 */
	private String getCacheKey(int requestType,String requestUrl,int keyType) {
		String key = "";
		if(requestType==1){
			String id = AppContext.getServiceConfig().getId();

			if(keyType==1) {
				key = id;
			}else if(keyType==2) {
				key = id +"_" + AppContext.getUserId();
			}else if(keyType==3) {
				key = id + "_" + AppContext.getInGetParamsMap().toString() + "_" + AppContext.getInPostParamsMap().toString();
			}		
		}else if(requestType==2) {
			String urlCode = String.valueOf(requestUrl.hashCode());
			if(keyType==1) {
				key = urlCode;
			}else if(keyType==2) {
				key = urlCode +"_" + AppContext.getUserId();
			}else if(keyType==3) {
				key = urlCode + "_" + AppContext.getInGetParamsMap().toString() + "_" + AppContext.getInPostParamsMap().toString();
			}		
		}
		return key;
	}

}
