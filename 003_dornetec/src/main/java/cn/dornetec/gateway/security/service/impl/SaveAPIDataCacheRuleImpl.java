/*
 * Caches a successful gateway response according to the first configured data-cache rule that
 * matches the request URL. execute() filters out failed or empty responses, loads every rule of
 * type 7, narrows them to the URL's matches, builds a key with getCacheKey(), and hands the
 * response to the in-memory, MongoDB or Redis store named by the rule. Each path through execute()
 * returns null, and any exception is only logged, so caching never changes or blocks the response.
 */
package cn.dornetec.gateway.security.service.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.redis.JRedisUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.gateway.security.dao.IGatewayApiDataCacheDao;
import cn.dornetec.gateway.security.model.GatewayApiDataCacheEntry;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;
import cn.dornetec.gateway.security.service.ISecurityCheckService;
import cn.dornetec.gateway.security.service.SecurityRuleConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@BeanConfig(appId = "core", beanId = "SaveAPIDataCacheRuleImpl", beanName = "数据缓存管理规则", beanType = "Event", autowired = false, singleton = true, hotMode = true)
public class SaveAPIDataCacheRuleImpl implements ISecurityCheckService {

    /**
     * Resolved once when the bean is built; only the MongoDB path uses it.
     */
    private IGatewayApiDataCacheDao gatewayApiDataCacheDao = BeanFactory.getBean(IGatewayApiDataCacheDao.class);

    @Override
    public DocAndView execute(int requestType, String requestUrl, DocAndView docAndView, HashMap<String, Object> paramsMap, String actionDirection) {
        try {
            //判断资源是否需要检测或执行,只有请求响应成功的情况下，才需要进行数据缓存处理
            if (docAndView == null) {
                return null;
            }
            if (docAndView.getResponseCode() != 200) {
                return null;
            }
            if (docAndView.getViewId().equals("ErrorView")) {
                return null;
            }
            if (docAndView.getDoc() == null) {
                return null;
            }
            //获取所有定义的数据缓存规则
            List<GatewaySecurityConfigEntry> cacheSecurityConfigEntrys = SecurityRuleConfigUtil.getAllSecurityRuleConfig(7);
            //计算当前请求的url资源匹配中都有哪些数据缓存规则
            List<GatewaySecurityConfigEntry> matchingSecurityRules = new ArrayList<GatewaySecurityConfigEntry>();
            // The matching call below is given this fresh copy, and afterwards the list is read as
            // the matched set, so the narrowing works on the copy rather than on the list returned
            // by getAllSecurityRuleConfig.
            matchingSecurityRules.addAll(cacheSecurityConfigEntrys);
            SecurityRuleConfigUtil.computeMatchedSecurityRuleConfig(requestUrl, matchingSecurityRules);
            //在调试模式执行情况下，在日志中显示所匹配到的所有规则
            if (AppContext.getDebug()) {
                if (matchingSecurityRules.size() > 0) {
                    String cacheSecurityRules="";
                    for (GatewaySecurityConfigEntry obj : matchingSecurityRules) {
                        // Each name is followed by a comma, so rules A and B are logged as
                        // "...2:[A,B,]".
                        cacheSecurityRules = cacheSecurityRules + obj.getConfigName() + ",";
                    }
                    LogUtil.debug("本次请求匹配到的数据缓存规则" + matchingSecurityRules.size() + ":[" + cacheSecurityRules + "]");
                } else {
                    LogUtil.debug("未匹配到任何数据缓存规则[0]");
                }
            }
            //如果没有匹配到任何数据缓存规则，则无须判断
            if (matchingSecurityRules.size()==0) {
                return null;
            }
            //取第一条配置，其他的忽略
            GatewaySecurityConfigEntry securityConfigEntry = matchingSecurityRules.get(0);
            int keyType = securityConfigEntry.getKeyType();//只针对当前服务或URL、操作用户及参数等进行缓存
            String storeType = securityConfigEntry.getStoreType();//存储形式mongo、map、redis
            int cacheTime=securityConfigEntry.getCacheTime();//缓存数据保存的时间
            // The key is built once, before the store is chosen, so all three stores receive the
            // same key for the same request.
            String cacheKey =this.getCacheKey(requestType,requestUrl,keyType);
            //开始接保存器相关属性存储数据
            if (storeType.equals("map")) {
                saveToHashMap(securityConfigEntry, cacheKey, cacheTime, docAndView);
            }
            else if (storeType.equals("mongo")) {
                saveToMongodb(securityConfigEntry, cacheKey, cacheTime, docAndView);
            }
            else if (storeType.equals("redis")) {
                saveToRedis(cacheKey, cacheTime, docAndView);
            }
        }
        catch (Exception e) {
            ExceptionUtil.log(e);
        }
        return null;
    }

    private void saveToHashMap(GatewaySecurityConfigEntry securityConfigEntry, String cacheKey, int cacheTime, DocAndView docAndView) throws Exception {
        // The rule id is passed with the key, and the whole DocAndView object is stored rather
        // than just the body.
        CacheFactory.put(securityConfigEntry.getId(), cacheKey, docAndView, cacheTime);
    }

    private void saveToMongodb(GatewaySecurityConfigEntry securityConfigEntry, String cacheKey, int cacheTime, DocAndView docAndView) throws Exception {
    	// Unlike the map store, only the document's "ResponseBody" string is kept, along with the
    	// view id, key, cache time, creation time and the owning rule's id.
    	String responseBody= docAndView.getDoc().getString("ResponseBody");
        GatewayApiDataCacheEntry gatewayApiDataCacheEntry = new GatewayApiDataCacheEntry();
        gatewayApiDataCacheEntry.setResponseBody(responseBody);
        gatewayApiDataCacheEntry.setViewId(docAndView.getViewId());
        gatewayApiDataCacheEntry.setCacheKey(cacheKey);
        gatewayApiDataCacheEntry.setCacheTime(cacheTime);
        gatewayApiDataCacheEntry.setCreateTime(DateTimeUtil.getNow());
        gatewayApiDataCacheEntry.setParentId(securityConfigEntry.getId());
        gatewayApiDataCacheDao.save(gatewayApiDataCacheEntry);
    }

    private void saveToRedis(String cacheKey, int cacheTime, DocAndView docAndView) throws Exception{
    	String responseBody= docAndView.getDoc().getString("ResponseBody");
        // The key carries no rule id here, so two rules that produce the same key write to the
        // same Redis entry.
        JRedisUtil.set(cacheKey, responseBody, cacheTime);
    }
    
    /**
     * requestType 1 bases the key on the current service id, and requestType 2 bases it on the URL
     * hash. keyType 1 shares one entry for all callers, 2 adds the user id, and 3 adds the
     * parameters. Any other value gives an empty key.
     */
    public String getCacheKey(int requestType,String requestUrl,int keyType) {
    	 // Stays empty when requestType or keyType is not one of the handled values.
    	 String key="";
         if (requestType == 1){
        	 //如果是网关请求，则key中包含当前服务的ID编号
        	 String id=AppContext.getServiceConfig().getId();
        	 if (keyType==1) {
        		 key=id;
        	 }
        	 else if (keyType == 2) {
        		//如果需要缓存当前操作用户的数据，则key中必须包含当前服务的ID编号
        		 key= id+ "_" + AppContext.getUserId();
             }
        	 else if (keyType == 3) {
        		//如果需要按参数缓存数据，则key中也必须包含当前服务的ID编号,并包含当前参数值
        		 key= id+ "_" + AppContext.getInGetParamsMap().toString() + "_" + AppContext.getInPostParamsMap().toString();
        	 }
         }
         else if (requestType == 2){
        	 // String hashCode can be negative, so a key such as "-1234567_u1" is possible, and
        	 // two different URLs can share a hash.
        	 String urlCode = String.valueOf(requestUrl.hashCode());
        	 if (keyType==1) {
        		 key=urlCode;
        	 }
        	 else if (keyType == 2) {
        		//如果需要缓存当前操作用户的数据，则key中包含当前URL的Hash值
        		 key= urlCode + "_" + AppContext.getUserId();
             }
        	 else if (keyType == 3) {
        		//如果需要按参数缓存数据，则key中也包含当前URL的Hash值,并包含当前参数值
        		 key= urlCode + "_" + AppContext.getInGetParamsMap().toString() + "_" + AppContext.getInPostParamsMap().toString();
        	 }
         }
    	return key;
    }
 }
