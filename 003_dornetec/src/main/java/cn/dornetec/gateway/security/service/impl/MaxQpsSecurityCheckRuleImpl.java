/*
 * Throttles gateway calls with the type-4 rules from SecurityRuleConfigUtil: execute drops rules
 * bound to other users, keeps those matching the URL, then walks them checking allowed time
 * windows and per-period call counts before taking a token from a Guava RateLimiter. getMaxQps
 * picks the rule's rate from recent traffic in the shared request queue, and getLimiter scales it
 * by dimension share and caches one limiter per computed key in limiterMap. Call counts live in
 * apiMaxRequestCount, keyed by a period prefix, and clearApiMaxRequestCountCaceh prunes them. A
 * null result lets the request through; a returned view rejects it.
 */
package cn.dornetec.gateway.security.service.impl;

import cn.dornetec.framework.analysis.apiqueue.IAPIRequestInfoQueueCache;
import cn.dornetec.framework.analysis.apiqueue.impl.APIRequestInfoQueueCacheImpl;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.LimitedLinkedList;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.IPUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SystemVarintUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.base.IGatewayLimiter;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;
import cn.dornetec.gateway.security.service.ISecurityCheckService;
import cn.dornetec.gateway.security.service.SecurityRuleConfigUtil;

import com.google.common.util.concurrent.RateLimiter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Api调用QPS上限
 */
@BeanConfig(appId ="core",beanId="MaxQpsSecurityCheckRuleImpl",beanName="网关最大QPS限制规则",
beanType="Event",autowired=false,singleton=true,hotMode=true)
public class MaxQpsSecurityCheckRuleImpl implements ISecurityCheckService {
	//服务的QPS或最大并发量限制
	private ConcurrentHashMap<String,RateLimiter> limiterMap = new ConcurrentHashMap<String,RateLimiter>();
	/**
	 * Shared queue of recent request records, read by getMaxQps to measure current load.
	 */
	private IAPIRequestInfoQueueCache apiRequestInfoQueueCache = APIRequestInfoQueueCacheImpl.getInstance();
	//对Api的调用次数限制
	private ConcurrentHashMap<String,Long> apiMaxRequestCount = new ConcurrentHashMap<>();

	@Override
	public DocAndView execute(int requestType,String requestUrl,DocAndView docAndView,
			HashMap<String,Object> paramsMap,String actionDirection){
		try{
			// Base key is the service config id for requestType 1, the URL hash code for 2, and
			// empty otherwise; the call-count step later extends it.
			String key = "";
			if(requestType==1){
				key = AppContext.getServiceConfig().getId();
			}else if(requestType==2) {
				key = String.valueOf(requestUrl.hashCode());
			}
			///-------一、匹配rest资源的请求限速规则
			List<GatewaySecurityConfigEntry> ipSecurityConfigEntrys = SecurityRuleConfigUtil.getAllSecurityRuleConfig(4);
			// Working copy, so removing rules below leaves the list returned by the config util
			// untouched.
			List<GatewaySecurityConfigEntry> matchingSecurityRules = new ArrayList<GatewaySecurityConfigEntry>();
			matchingSecurityRules.addAll(ipSecurityConfigEntrys);
			//如果针对特定用户的限制，则剔除不是当前用户id的规则
			Iterator<GatewaySecurityConfigEntry> it = matchingSecurityRules.iterator();
			while (it.hasNext()) {
				GatewaySecurityConfigEntry securityConfigEntry = it.next();
				// A rule with a non-blank qpsUserId applies only when the current user id is in
				// its comma list, entries trimmed; for example "a, b" keeps the rule for users a
				// and b only.
				if(StringUtils.isNotBlank(securityConfigEntry.getQpsUserId()) &&  !ArrayUtils.contains(StringUtils.stripAll(StringUtils.split(securityConfigEntry.getQpsUserId(), ",")), AppContext.getUserId())){
					it.remove();
				}
			}
			SecurityRuleConfigUtil.computeMatchedSecurityRuleConfig(requestUrl,matchingSecurityRules);			
			if(AppContext.getDebug()) {
				if(matchingSecurityRules.size()>0) {
					String ruleNames="";
					for(GatewaySecurityConfigEntry obj:matchingSecurityRules) {
						ruleNames = ruleNames + obj.getConfigName()+",";
					}
					LogUtil.debug("本次请求匹配到的限速规则"+matchingSecurityRules.size()+":["+ruleNames+"]");
				}else {
					LogUtil.debug("未匹配到任何限速规则[0]");
				}				
			}
			// No matching rule means no throttling.
			if (matchingSecurityRules.size() == 0)
				return null;
			///-------二、获取全局限速控制器或规则匹配的限速控制器		
			int nowDateNum = Integer.parseInt(DateTimeUtil.getNow("HHmm"));
			Double maxqps =0.0;
			for(GatewaySecurityConfigEntry securityConfigEntry:matchingSecurityRules) {
				//针对请求时段和请求总次数的处理
				long maxCount = securityConfigEntry.getMaxcount();
				String maxCountUnit = securityConfigEntry.getMaxCountUnit();
				// A blank unit defaults the period pattern to yyyyMMdd, counting calls per day.
				if(StringUtils.isBlank(maxCountUnit)) {
					maxCountUnit = "yyyyMMdd";
				}
				//起始日期与终止日期有效性判断
				String stateDate = securityConfigEntry.getStartDate();
				String endDate = securityConfigEntry.getEndDate();
				if(StringUtils.isNotBlank(stateDate)){
					boolean dateResult = false;
					// startDate and endDate are parallel comma lists of HH:mm; with 08:00,13:00
					// and 12:00,18:00 at 1430 the first pair fails and the second passes. Unpaired
					// extra entries are ignored.
					String[] startDateArray = StringUtils.split(stateDate, ",");
					String[] endDateArray = StringUtils.split(StringUtils.defaultString(endDate), ",");
					if(startDateArray.length!=endDateArray.length) {
						LogUtil.info("时间段限制配置错误，开始时间与结束时间没有一一对应!");
					}
					for(int i=0;i<Math.min(startDateArray.length, endDateArray.length);i++)  {
						int startTimeNum = Integer.parseInt(startDateArray[i].replace(":", ""));
						int endTimeNum = Integer.parseInt(endDateArray[i].replace(":", ""));
						if(startTimeNum<=nowDateNum && nowDateNum<=endTimeNum){
							dateResult = true;
							break;
						}
					}
					// Outside every configured window the request is rejected with the rule's date
					// message.
					if(!dateResult) {
						docAndView = ViewUtil.getErrorView(securityConfigEntry.getDateMessage());
						docAndView.setResponseCode(securityConfigEntry.getResponseCode());
						return docAndView;
					}
				}
				////判断调用总次数
				if(maxCount!=0) {
					// Key becomes period_basekey_userId, giving each user one counter per period;
					// the period prefix is what the cleanup compares. Because key is reassigned, a
					// later rule in the loop builds on this prefixed value.
					key=  DateTimeUtil.getNow(maxCountUnit) + "_"+key + "_"+AppContext.getUserId();
					// merge atomically stores 1 or adds 1 and returns the new count.
					Long maxRequestedCount = apiMaxRequestCount.merge(key, 1L, Long::sum);
					//如果调用次数已经超限，则直接返回提示
					if(maxCount<maxRequestedCount) {
						// With maxCount 100, the 101st call in the period gets the count message.
						docAndView = ViewUtil.getErrorView(securityConfigEntry.getMaxCountMessage());
						docAndView.setResponseCode(securityConfigEntry.getResponseCode());
						return docAndView;
					}
					//每天20点清理过期的调用次数缓存
					String currentHour = DateTimeUtil.getNow("HH");
					// Every counted request during hour 20 triggers a sweep of counters from other
					// periods.
					if(currentHour.equals("20")) {
						clearApiMaxRequestCountCaceh();
					}
				}
				//根据请求总量计算当前的QPS上限
				maxqps = this.getMaxQps(securityConfigEntry);
				// A rate of zero means this rule does not throttle; move to the next rule.
				if(maxqps.doubleValue()==0) {
					continue;
				}
				//（2）获取限速控制器
				RateLimiter limiter = getLimiter(securityConfigEntry,maxqps);
				// A newly created limiter lets this request pass unthrottled, and the loop goes on
				// to the next rule.
				if (limiter == null) {
					continue;  //新建的限速器本次不生效，继续下一个规则
				}
				//阻塞等待令牌或尝试获取令牌
				if(securityConfigEntry.getAcquire()){
					// acquire blocks until a token is free, so the request is delayed rather than
					// refused.
					limiter.acquire();
					return null;  //如果=true，校验都通过了
				}
				// tryAcquire returns at once; without a token the rule's message is returned.
				if(!limiter.tryAcquire()){ //如果没返回true，校验不通过直接提示返回
					docAndView = ViewUtil.getErrorView(securityConfigEntry.getMessage());
					docAndView.setResponseCode(securityConfigEntry.getResponseCode());
					return docAndView;
				}
				// The first rule that reaches a live limiter decides the outcome; later rules are
				// not checked.
				return null;
			}
			return null;
		}catch(Exception e) {
			// Any exception is logged and the request is allowed.
			ExceptionUtil.log(e);
			return null;
		}
	}
	
	/**
	 * Derives the limiter key and effective rate from the rule's dimensionConfigs JSON array,
	 * where each entry's qps is a percentage share of maxqps. With maxqps 50, a user entry of 20
	 * and an ip entry of 30, that user gets 10, a matching ip gets 15, and everyone else gets 50 *
	 * (100-50)/100 = 25 under the bare rule id. Returns null when the limiter for the key is first
	 * created.
	 */
	private RateLimiter getLimiter(GatewaySecurityConfigEntry securityConfigEntry,double maxqps) throws Exception{
		//如果没有限制维度和健值，则直接使用规则id
		String keyId = securityConfigEntry.getId();
		String currnetUserId=AppContext.getUserId();  //当前调用服务的用户id
		String currentIp=RequestUtil.getRemoteAddr(); //当前访问的ip
		String dimensionConfigs =securityConfigEntry.getDimensionConfigs();
		if(StringUtils.isNotBlank(dimensionConfigs)) {
			List<Document> dimenDocs = DocumentUtil.jsonArray2docs(dimensionConfigs);
			boolean matchedFlag =false;
			int totalqps =0;
			float matchedqps =0;
			//获取已经被占用的qps总值
			for(Document dimenDoc:dimenDocs) {
				// Sum of all shares, used to size the rate left over for callers matching no
				// entry.
				totalqps += DocumentUtil.getInteger(dimenDoc, "qps");
			}
			for(Document dimenDoc:dimenDocs) {
				String keyType = DocumentUtil.getString(dimenDoc, "keyType");  
				String keyValue = DocumentUtil.getString(dimenDoc, "keyValue");
				int qps = DocumentUtil.getInteger(dimenDoc, "qps");
				if(keyType.equals("user") && keyValue.equals(currnetUserId)){
					matchedqps = qps;
					keyId = keyId + "_"+keyValue;
					matchedFlag =true;
					break;
				}else if(keyType.equals("ip") && IPUtil.matchingIP(currentIp, keyValue)){
					matchedqps = qps;
					keyId = keyId + "_"+keyValue.hashCode();
					matchedFlag =true;
					break;
				}else if(keyType.equals("rule")) {
					//用户自定义的限速规则：由keyValue指定的bean计算限速器id
					IGatewayLimiter gatewayLimiter = (IGatewayLimiter) BeanFactory.getBean(keyValue);
					String ruleKeyId = gatewayLimiter.run(securityConfigEntry) ;
					if(StringUtils.isNotBlank(ruleKeyId)) {
						matchedqps = qps;
						keyId = ruleKeyId;
						matchedFlag =true;
						break;
					}
				}else if(keyType.equals("params")) {
					//根据请求变量的值匹配，格式为：${变量}=值
					String[] keyValueArray = keyValue.split("=");
					if(keyValueArray.length!=2)  throw new Exception("维度值配置错误格式为:${变量}=值");
					//参数变量id
					String paramsId = keyValueArray[0];  
					//参数配置的值
					String paramsConfigValue = keyValueArray[1];   
					//当前环境生效的变量参数值
					Document varDoc = new Document();
					//支持的变量有：上下文、请求头、当前请求的ip
					varDoc.putAll(AppContext.getContextDocument());
					varDoc.putAll(RequestUtil.getHeaders());
					varDoc.put("ip",RequestUtil.getRemoteAddr());
					//解析变量的当前值
					String paramsVariantValue = SystemVarintUtil.replaceDocumentParams(paramsId, varDoc);
					//当前服务自定义定义的参数变量值与配置的值匹配
					if(paramsVariantValue.equalsIgnoreCase(paramsConfigValue)){
						matchedqps = qps;
						keyId = paramsVariantValue;
						matchedFlag =true;
						break;
					}	
				}
			}
			if(matchedFlag) {
				// matchedqps is a float, so a share of 20 gives maxqps * 0.2; Guava rejects a zero
				// rate, hence the 0.01 floor.
				maxqps = maxqps * (matchedqps/100);
				if(maxqps==0) maxqps=0.01;//官方库不支持0
			}else {
				//剩余的qps
				float otherqs = 100-totalqps;
				// Shares summing to 100 or more leave unmatched callers at 0.01 permits per
				// second.
				if(otherqs<=0){
					maxqps =0.01;
				}else {
					maxqps = maxqps * (otherqs/100); 
				}
			}
		}
		//根据keyId获取缓存的限流器，首次创建时本次不限速
		RateLimiter limiter = limiterMap.get(keyId);
		// The first time a key is seen, a new limiter is stored and null is returned.
		if ( limiter == null) {
			limiter = RateLimiter.create(maxqps);
			limiterMap.put(keyId, limiter);
			return null;
		}else {
			// The rate can change with load or config, so the cached limiter is retuned in place
			// and keeps its per-key state.
			if(maxqps!=limiter.getRate()) {
				limiter.setRate(maxqps);
			}
			return limiter;
		}
	}
	
	/**
	 * 最近一秒内的请求量超过totalqps时使用minqps，否则使用maxqps
	 */
	private Double getMaxQps(GatewaySecurityConfigEntry securityConfigEntry) throws Exception {
		double maxqps = securityConfigEntry.getMaxqps();
		double minqps = securityConfigEntry.getMinqps();
		int totalqps = securityConfigEntry.getTotalqps();
		// With totalqps 0 the rule's maxqps is used unchanged.
		if(totalqps != 0) {
			LimitedLinkedList reqeustQueueList = apiRequestInfoQueueCache.getAllRequestQueue();
			int curSize = reqeustQueueList.getSize();
			// With totalqps 100 and 150 queued records, the record at index 50 is read; if its
			// requestTime falls within the last 1005 ms, the rate drops to minqps.
			if(curSize > totalqps) {
				Date nowDate = DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), Calendar.MILLISECOND, -1005);
				long nowDataTime = nowDate.getTime();
				HashMap<String,Object> requestInfoMap = (HashMap)reqeustQueueList.getList().get(curSize - totalqps);
				long requestTime = (long)requestInfoMap.get("requestTime");
				if(requestTime >= nowDataTime) {
					maxqps = minqps;
				}
			}	
		}			
		return maxqps;
	}
	
	/**
	 * Removes counters whose period prefix, the text before the first '_', does not start the
	 * current yyyyMMddHHmm time, so with the daily unit only today's counters remain.
	 */
	private void clearApiMaxRequestCountCaceh() {
		String currentDateTime = DateTimeUtil.getNow("yyyyMMddHHmm");
		Iterator<Map.Entry<String, Long>> it = apiMaxRequestCount.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			String dateTimeStr = StringUtils.substringBefore(entry.getKey(),"_");
			if(!currentDateTime.startsWith(dateTimeStr)) {
				it.remove();
			}
		}
	}
}
