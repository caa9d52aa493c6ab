/*
 * Raises alerts for slow gateway responses. execute ignores requests faster than a configured
 * baseline and derives the same queue key as for error codes. It matches timeout rules whose
 * numeric limit the current response time exceeds. For each rule it counts recent queued requests
 * slower than that rule's limit. Reaching the threshold records the send time, writes history and
 * fires the event API. If any rule fired and the reset type is 1, queued response times are
 * zeroed.
 */
package cn.dornetec.gateway.waring.service.impl;

import cn.dornetec.framework.analysis.apiqueue.IAPIRequestInfoQueueCache;
import cn.dornetec.framework.analysis.apiqueue.impl.APIRequestInfoQueueCacheImpl;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.LimitedLinkedList;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ConfigUtil;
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

import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ResponseTimeoutWaringTriggerRule", beanName = "超时预警规则", beanType = "Event", autowired = false, singleton = true, hotMode = true)
public class ResponseTimeoutWaringTriggerImpl implements IWaringTriggerService{
	
	//响应基线时间限制,默认10
	private static int baselineResponseTimeValue=Integer.parseInt(ConfigUtil.getConfig("gateway.waring.responsetime.baseline", "10"));
	
	private IAPIRequestInfoQueueCache apiRequestInfoQueueCache=APIRequestInfoQueueCacheImpl.getInstance();
	
	@Override
	public void execute(int requestType,long currentResponseTime,String requestUrl,DocAndView docAndView,HashMap<String,Object> paramsMap) {

		if(currentResponseTime<baselineResponseTimeValue) 
			return;
		
		String key="";
		if(requestType==1) {
			key=AppContext.getServiceConfig().getId();
		}else if(requestType==2) {
			key=String.valueOf(requestUrl.hashCode());//计算requestUrl的hashCode(),保证50个字节以内
		}
		
		
		try {
			/*
			 * 第1步：获取所有超时预警规则集合
			 * 符合当前响应时间条件的所有预警规则集合
			 */
			List<GatewayWaringConfigEntrys> allWaringRules=WaringRuleConfigServiceUtil.getAllWaringRuleConfig(1);
			List<GatewayWaringConfigEntrys> matchingWaringRules=new ArrayList<>();
			for(GatewayWaringConfigEntrys waringConfigEntrys:allWaringRules) {
				// Each condition must parse as an int. A malformed one throws, and the catch below
				// then abandons the check for this request.
				int responseTimeout_config=Integer.parseInt(waringConfigEntrys.getCondition());
				if(currentResponseTime>responseTimeout_config) {
					matchingWaringRules.add(waringConfigEntrys);
				}
			}
			WaringRuleConfigServiceUtil.computeMatchedWaringRuleConfig(key,requestUrl,matchingWaringRules);
			
			if(AppContext.getDebug()) {
				if(matchingWaringRules.size()>0) {
					String ruleNames="";
					for(GatewayWaringConfigEntrys obj:matchingWaringRules) {
						ruleNames+=obj.getWaringName()+",";
					}
					LogUtil.info("本次请求匹配到的超时预警规则:["+ruleNames+"]");
				}else {
					LogUtil.info("本次请求未匹配到任何超时规则");
				}
			}

			if(matchingWaringRules.size()==0)
				return;
			
			int restDataType=0;
			boolean triggerRuleFlag=false;
			/*
			 * 第2步：获取请求队列数据，计算是否满足多次预警条件
			 */
			LimitedLinkedList apiReqeustQueueList=apiRequestInfoQueueCache.getApiRequestQueue(key);
			if(apiReqeustQueueList==null) return ;
			
			for(GatewayWaringConfigEntrys waringConfigEntry:matchingWaringRules) {
				// The limit is parsed again here because the history count compares each entry
				// against this rule's own limit, not the current time.
				int responseTimeout_config=Integer.parseInt(waringConfigEntry.getCondition());
				long totalRequestCount_config=waringConfigEntry.getTotalRequestCount();
				long thresholdCount_config=waringConfigEntry.getThresholdCount();
				
				/**
				 * 数据重置规则放到循环体外执行
				 */
				if(restDataType==0) {
					restDataType=waringConfigEntry.getRestDataType();
				}
				
				int totalReponseTimeoutCount=0;
				int index=0;
				Iterator<Object> it=apiReqeustQueueList.getCopyList().iterator();
				int totalQueueCount=apiReqeustQueueList.getSize();
				// Same window as the error-code check: 20 queued with a rule count of 5 gives
				// startCount 15, so the last five entries are examined. A negative start covers
				// the whole queue.
				long startCount=totalQueueCount-totalRequestCount_config;
				while(it.hasNext()) {
					HashMap<String, Object> requestInfoMap=(HashMap<String, Object>)it.next();
					if(startCount<0 || (startCount>=0 && index>=startCount)) {
						// History entries must hold responseTime as a Long. An entry counts only
						// when strictly above the rule's limit.
						long historyResponseTime=(Long)requestInfoMap.get("responseTime");
						if(historyResponseTime>responseTimeout_config) {
							totalReponseTimeoutCount+=1;
						}
					}
					++index;
				}
				
				if(totalReponseTimeoutCount>=thresholdCount_config) {
					triggerRuleFlag=true;
					WaringRuleConfigServiceUtil.getLastTiemWaringSendCache().put(key, String.valueOf(DateTimeUtil.getNowDate().getTime()));
					// The status code is taken from docAndView only for the message; it plays no
					// part in matching.
					saveHistoryLogAndExecuteEventAPI(waringConfigEntry,currentResponseTime,responseTimeout_config,requestType,requestUrl,docAndView.getResponseCode());
				}
			}
			
			if(triggerRuleFlag && restDataType==1) {
				apiRequestInfoQueueCache.restAPIRequestQueueDataItem(key,"responseTime",0L);
			}
		}catch(Exception e) {
			ExceptionUtil.log(e);
		}
	}

	/**
	 * 写预警触发记录，执行预警触发事件API
	 * @param waringConfigEntry
	 * @param currentResponseTime
	 * @param responseTimeout_config
	 * @param requestType
	 * @param requestUrl
	 * @param currentResponseCode
	 * @throws Exception
	 */
	private void saveHistoryLogAndExecuteEventAPI(GatewayWaringConfigEntrys waringConfigEntry,long currentResponseTime,int responseTimeout_config,int requestType,String requestUrl,int currentResponseCode) throws Exception {
		WaringRuleConfigServiceUtil.saveWaringTriggerHistory(waringConfigEntry.getId(), waringConfigEntry.getWaringName(), currentResponseTime, currentResponseCode, "-");
		
		Document msgdoc=new Document();
		msgdoc.put("title", waringConfigEntry.getWaringName());
		msgdoc.put("remark", waringConfigEntry.getWaringRemark());
		msgdoc.put("userId", AppContext.getUserId());
		msgdoc.put("requestTime", DateTimeUtil.getNow());
		msgdoc.put("responseTime", currentResponseTime);
		msgdoc.put("responseCode", currentResponseCode);
		// configTime carries the matched rule's limit into the template next to the actual
		// response time.
		msgdoc.put("configTime", responseTimeout_config);
		msgdoc.put("traceId", AppContext.getTraceId());
		msgdoc.put("requestType", requestType);
		msgdoc.put("mapUrl", requestUrl);
		msgdoc.put("requestUrl", ServerContext.getCurrentServerHost()+requestUrl);
		msgdoc.put("ip", RequestUtil.getRemoteAddr());
		msgdoc.put("appId", AppContext.getAppId());
		String msg=DocumentUtil.replaceParams(waringConfigEntry.getBody(), msgdoc);
		WaringRuleConfigServiceUtil.executeWaringEventAPI(waringConfigEntry,msg,requestUrl);
	}
}
