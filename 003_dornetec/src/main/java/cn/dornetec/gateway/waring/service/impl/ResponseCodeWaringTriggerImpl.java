/*
 * Raises alerts when a gateway response carries a status other than 200. execute picks a queue
 * key: the service config id when requestType is 1, or the URL's hash code when it is 2. It
 * gathers the error-code rules whose comma-separated conditions match the status. For each matched
 * rule it counts how many recent queued requests had the same status. Reaching the threshold
 * stamps the send time, writes a history record and fires the rule's event API with a filled-in
 * template. Any exception along the way is logged and not rethrown.
 */
package cn.dornetec.gateway.waring.service.impl;

import cn.dornetec.framework.analysis.apiqueue.IAPIRequestInfoQueueCache;
import cn.dornetec.framework.analysis.apiqueue.impl.APIRequestInfoQueueCacheImpl;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.LimitedLinkedList;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.gateway.waring.model.GatewayWaringConfigEntrys;
import cn.dornetec.gateway.waring.service.IWaringTriggerService;
import cn.dornetec.gateway.waring.service.WaringRuleConfigServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ResponseCodeWaringTriggerRule", beanName = "错误码预警规则", beanType = "Event", autowired = false, singleton = true, hotMode = true)
public class ResponseCodeWaringTriggerImpl implements IWaringTriggerService {
	private IAPIRequestInfoQueueCache apiRequestInfoQueueCache=APIRequestInfoQueueCacheImpl.getInstance();

	@Override
	public void execute(int requestType,long currentResponseTime,String requestUrl, DocAndView docAndView,HashMap<String,Object> paramsMap) {
		int currentResponseStatusCode=docAndView.getResponseCode();
		if(currentResponseStatusCode==200) 
			return;
		
		String currentResponseCode=String.valueOf(currentResponseStatusCode);
		
		String key="";
		if(requestType==1) {
			key=AppContext.getServiceConfig().getId();
		}else if(requestType==2) {
			key=String.valueOf(requestUrl.hashCode());
		}
		
		try {
			/*
			 * 第1步：获取所有错误码预警规则集合
			 * 符合当前响应码条件的所有预警规则集合
			 */
			List<GatewayWaringConfigEntrys> allWaringRules=WaringRuleConfigServiceUtil.getAllWaringRuleConfig(2);
			List<GatewayWaringConfigEntrys> matchingWaringRules=new ArrayList<>();
			for(GatewayWaringConfigEntrys waringConfigEntrys:allWaringRules) {
				String responseCode_config=waringConfigEntrys.getCondition();
				String[] responseCodeArray_config=responseCode_config.split(",");  
				for(String code:responseCodeArray_config) {
					// A code containing X is a pattern: only the text before the first X must
					// prefix the status, and the lengths must be equal. With "5XX", status 503
					// gives prefix "5" and length 3, so it matches, but 5031 does not. The break
					// keeps each rule from being added twice.
					int spos=code.indexOf("X");
					if(spos==-1) {
						if(code.equals(currentResponseCode)) {
							matchingWaringRules.add(waringConfigEntrys);
							break;
						}
					}else {
						String leftcode=StringUtils.substringBefore(code, "X");
						if(currentResponseCode.startsWith(leftcode) && currentResponseCode.length()==code.length()) {
							matchingWaringRules.add(waringConfigEntrys);
							break;
						}
					}
				}
			}
			WaringRuleConfigServiceUtil.computeMatchedWaringRuleConfig(key,requestUrl,matchingWaringRules);
			
			if(AppContext.getDebug()) {
				if(matchingWaringRules.size()>0) {
					String ruleNames="";
					for(GatewayWaringConfigEntrys obj:matchingWaringRules) {
						ruleNames+=obj.getWaringName()+",";
					}
					LogUtil.debug("本次请求匹配到的错误码预警规则:["+ruleNames+"]");
				}else {
					LogUtil.debug("未匹配到任何错误码规则");
				}
			}

			if(matchingWaringRules.size()==0)
				return;
			
			// restDataType ends up as the reset type of the first matched rule whose value is
			// nonzero. It is applied only once, after every rule has been checked.
			int restDataType=0;
			boolean triggerRuleFlag=false;
			
			/*
			 * 第2步：获取请求队列数据，计算是否满足多次预警条件
			 */
			LimitedLinkedList apiReqeustQueueList=apiRequestInfoQueueCache.getApiRequestQueue(key);
			// Without a request queue for this key there is no history to count, so no rule fires.
			if(apiReqeustQueueList==null) return;
			
			for(GatewayWaringConfigEntrys waringConfigEntry:matchingWaringRules) {
				long totalRequestCount_config=waringConfigEntry.getTotalRequestCount();
				long thresholdCount_config=waringConfigEntry.getThresholdCount();
				
				/**
				 * 数据重置规则放到循环体外执行
				 */
				if(restDataType==0) {
					restDataType=waringConfigEntry.getRestDataType();
				}
				
				int totalReponseCodeErrorCount=0;
				int index=0;
				Iterator<Object> it=apiReqeustQueueList.getCopyList().iterator();
				int totalQueueCount=apiReqeustQueueList.getSize();
				// startCount is the index where the last totalRequestCount entries begin. With 20
				// queued and a rule count of 5, startCount is 15, so only indexes 15 to 19 are
				// counted. If the rule count exceeds the queue size, startCount is negative and
				// the whole queue counts.
				long startCount=totalQueueCount-totalRequestCount_config;
				while(it.hasNext()) {
					HashMap<String, Object> requestInfoMap=(HashMap<String, Object>)it.next();
					if(startCount<0 || (startCount>=0 && index>=startCount)) {
						// History entries must hold responseCode as an Integer. They are compared
						// with the exact current status, not the rule's pattern, so under "5XX" a
						// 503 counts only earlier 503s.
						int historyResponseCode=(Integer)requestInfoMap.get("responseCode");
						if(historyResponseCode==currentResponseStatusCode) {
							totalReponseCodeErrorCount+=1;
						}
					}
					++index;
				}
				
				// A threshold of 0 or below fires on every matched request that has a queue.
				if(totalReponseCodeErrorCount>=thresholdCount_config) {
					triggerRuleFlag=true;
					// The last send time is stored per key as epoch milliseconds in string form,
					// before the history and event calls run.
					WaringRuleConfigServiceUtil.getLastTiemWaringSendCache().put(key, String.valueOf(DateTimeUtil.getNowDate().getTime()));
					saveHistoryLogAndExecuteEventAPI(waringConfigEntry,currentResponseTime,requestType,requestUrl,currentResponseStatusCode,docAndView);
				}
			}
		
			// The reset waits until the loop ends, so every matched rule counted the same queue
			// data. It sets the responseCode items in the queue to 0, which no longer equal the
			// non-200 statuses being counted.
			if(triggerRuleFlag && restDataType==1) {
				apiRequestInfoQueueCache.restAPIRequestQueueDataItem(key,"responseCode",0);
			}
		}catch(Exception e) {
			ExceptionUtil.log(e);
		}
	}
	
	/**
	 * 写预警触发记录，执行预警触发事件API
	 * @param waringConfigEntry
	 * @param currentResponseTime
	 * @param requestType
	 * @param requestUrl
	 * @param currentResponseCode
	 * @throws Exception
	 */
	private void saveHistoryLogAndExecuteEventAPI(GatewayWaringConfigEntrys waringConfigEntry,long currentResponseTime,int requestType,String requestUrl,int currentResponseCode,DocAndView docAndView) throws Exception {
		// The history record takes "-" in its last argument.
		WaringRuleConfigServiceUtil.saveWaringTriggerHistory(waringConfigEntry.getId(), waringConfigEntry.getWaringName(), currentResponseTime, currentResponseCode, "-");
		
		// The keys of this document supply the values that DocumentUtil.replaceParams fills into
		// the rule's body template. requestUrl is this server's host followed by the path, while
		// mapUrl is the path alone.
		Document msgdoc=new Document();
		msgdoc.put("title", waringConfigEntry.getWaringName());
		msgdoc.put("remark", waringConfigEntry.getWaringRemark());
		msgdoc.put("userId", AppContext.getUserId());
		msgdoc.put("requestTime", DateTimeUtil.getNow());
		msgdoc.put("responseTime", currentResponseTime);
		msgdoc.put("responseCode", currentResponseCode);
		msgdoc.put("traceId", AppContext.getTraceId());
		msgdoc.put("requestType", requestType);
		msgdoc.put("mapUrl", requestUrl);
		msgdoc.put("requestUrl", ServerContext.getCurrentServerHost()+requestUrl);
		msgdoc.put("ip", RequestUtil.getRemoteAddr());
		msgdoc.put("appId", AppContext.getAppId());
		
		String responseBody=docAndView.getDoc().getString("ResponseBody");
		// Blank bodies are left out. Backslashes and double quotes are backslash-escaped so the body can sit
		// inside a quoted string in the template.
		if(StringUtils.isNotBlank(responseBody) ){
			msgdoc.put("responseBody", responseBody.replace("\\", "\\\\").replace("\"", "\\\""));
		}
		
		String msg=DocumentUtil.replaceParams(waringConfigEntry.getBody(), msgdoc);
		WaringRuleConfigServiceUtil.executeWaringEventAPI(waringConfigEntry,msg,requestUrl);
	}

}
