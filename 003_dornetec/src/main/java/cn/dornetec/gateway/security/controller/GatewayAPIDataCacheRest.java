/*
 * Admin endpoints that list or delete the cached response data belonging to one gateway security
 * rule. Each loads the rule by id, returns an error view if it is missing, and otherwise branches
 * on the rule's store type. For "map", the rule id names an in-process CacheFactory group whose
 * keys are read or removed. For "mongo", the entries are records whose parentId holds the rule id.
 * Any other store type lists nothing and deletes nothing.
 */
package cn.dornetec.gateway.security.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.security.dao.IGatewayApiDataCacheDao;
import cn.dornetec.gateway.security.dao.IGatewaySecurityConfigDao;
import cn.dornetec.gateway.security.model.GatewayApiDataCacheEntry;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId="core",autowired=true,beanId="GatewayAPIDataCacheRest",beanName="网关数据缓存管理服务", beanType="Controller", hotMode=true, singleton=true)
@RestConfig(url="/rest/core/security/datacache")
public class GatewayAPIDataCacheRest {
	
	/**
	 * Loads the rule whose id and store type decide where cached data lives.
	 */
	private IGatewaySecurityConfigDao dao;
	/**
	 * Reads and deletes cached entries persisted for rules whose store type is "mongo".
	 */
	private IGatewayApiDataCacheDao dataCacheDao;
	
	@RestConfig(configName="根据规则id列出所有缓存的数据", url = "/list", method = "GET")
	@Params({
		@Param(id="id",name="唯一id",required=true),		
	})
	public DocAndView listDataCacheByRuleId(String id) throws Exception {			
		GatewaySecurityConfigEntry gatewaySecurityConfigEntry=dao.getById(id);
		if(gatewaySecurityConfigEntry==null) {
			return ViewUtil.getErrorView("规则不存在!");
		}
		List<Document> docs=new ArrayList<Document>();
		// The comparison is exact, so a store type of "Map" matches neither branch and the list
		// stays empty.
		if(gatewaySecurityConfigEntry.getStoreType().equals("map")) {
			// Each key in the rule's group becomes a row with only cacheKey and body; map rows
			// carry no creation time.
			HashMap<String,Object> cacheObjs=CacheFactory.getAllCacheObjects(gatewaySecurityConfigEntry.getId());
			for(String key:cacheObjs.keySet()) {
				Document doc=new Document();
				doc.put("cacheKey", key);
				doc.put("body", cacheObjs.get(key));
				docs.add(doc);
			}
		}else if(gatewaySecurityConfigEntry.getStoreType().equals("mongo")) {
			Bson filters=Filters.eq("parentId", gatewaySecurityConfigEntry.getId());
			List<GatewayApiDataCacheEntry> objs=dataCacheDao.listByFilters(filters);
			for(GatewayApiDataCacheEntry gatewayApiDataCacheEntry:objs) {
				Document doc=new Document();
				doc.put("cacheKey", gatewayApiDataCacheEntry.getCacheKey());
				doc.put("creatTime", gatewayApiDataCacheEntry.getCreateTime());
				doc.put("body", gatewayApiDataCacheEntry.getResponseBody());
				docs.add(doc);
			}
		}
		// All rows come back at once, and total is their count; three cached entries give total 3.
		Document returndoc=new Document();
		returndoc.put("rows", docs);
		returndoc.put("total", docs.size());	
		return ViewUtil.getJsonView(returndoc);
	}	
	
	@RestConfig(configName="删除缓存规则中缓存的数据", url = "/delete", method = "POST")
	@Params({
		@Param(id="parentId",name="规则的唯一id",required=true),		
		@Param(id="cacheKey",name="缓存的cacheKey,空表示删除全部",required=false)
	})
	public DocAndView deleteScopeItems(String parentId,String cacheKey) throws Exception {					
		GatewaySecurityConfigEntry gatewaySecurityConfigEntry=dao.getById(parentId);
		if(gatewaySecurityConfigEntry==null) {
			return ViewUtil.getErrorView("规则不存在!");
		}
		if(gatewaySecurityConfigEntry.getStoreType().equals("map")) {
			// A blank key clears the rule's whole group; otherwise only that key is removed from
			// it.
			if(StringUtils.isBlank(cacheKey)) {
				CacheFactory.remove(gatewaySecurityConfigEntry.getId());
			}else {
				CacheFactory.remove(gatewaySecurityConfigEntry.getId(), cacheKey);
			}
		}else if(gatewaySecurityConfigEntry.getStoreType().equals("mongo")) {
			// A blank key removes every record whose parentId is this rule; otherwise records are
			// removed by cacheKey alone.
			if(StringUtils.isNotBlank(cacheKey)) {
				dataCacheDao.deleteByCacheKey(cacheKey);
			}else {
				dataCacheDao.deleteByParentId(parentId);
			}
		}else if(gatewaySecurityConfigEntry.getStoreType().equals("redis")) {
			
		}
		// Success is returned whether or not anything was removed.
		return ViewUtil.getSuccessView("");
	}	
}
