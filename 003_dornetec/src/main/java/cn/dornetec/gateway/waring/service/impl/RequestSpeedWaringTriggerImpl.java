/*
 * Counts recent requests held in the shared request-info queue cache and raises a warning when a
 * type-3 rule's threshold is reached. execute builds the same service-or-URL key as the data
 * trigger and narrows a copy of the rules with the speed matcher. For each rule, it either counts
 * the key's requests newer than a window start ("second"), or counts the newest entries of the
 * overall queue that share the caller's IP, user id or URL. A check returns a count string only
 * when the threshold is met, after stamping the last-send cache. execute then records history and
 * calls the event API.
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.bson.Document;

/**
 * 统计服务API的请求速率，超出阈值时进行预警汇报。
 * 
 */
@BeanConfig(appId = "core", beanId = "RequestSpeedWaringTriggerRule", beanName = "请求速率预警规则", beanType = "Event", autowired = false, singleton = true, hotMode = true)
public class RequestSpeedWaringTriggerImpl implements IWaringTriggerService {
	/**
	 * The queue cache is taken from its singleton once, when this singleton bean is built, and is
	 * then used by every call.
	 */
	private IAPIRequestInfoQueueCache apiRequestInfoQueueCache = APIRequestInfoQueueCacheImpl.getInstance();

	/**
	 * 检测请求速率<br>
	 */
	@Override
	public void execute(int requestType, long currentResponseTime, String requestUrl, DocAndView docAndView, HashMap<String, Object> paramsMap) {
		String key = "";
		if (requestType == 1) {
			key = AppContext.getServiceConfig().getId();
		} else if (requestType == 2) {
			key = String.valueOf(requestUrl.hashCode());
		}
		List<GatewayWaringConfigEntrys> matchingWaringRules;
		try {
			List<GatewayWaringConfigEntrys> allWaringRules = WaringRuleConfigServiceUtil.getAllWaringRuleConfig(3);
			matchingWaringRules = new ArrayList<>();
			matchingWaringRules.addAll(allWaringRules);
			// 过虑匹配到的速率触发器
			WaringRuleConfigServiceUtil.computeMatchedWaringRuleConfigBySpeed(key, requestUrl, matchingWaringRules);
			if (AppContext.getDebug()) {
				if (matchingWaringRules.size() > 0) {
					String ruleNames = "";
					for (GatewayWaringConfigEntrys obj : matchingWaringRules) {
						ruleNames += obj.getWaringName() + ",";
					}
					LogUtil.debug("本次请求匹配到的速率预警规则:[" + ruleNames + "]");
				} else {
					LogUtil.debug("未匹配到任何速率规则");
				}
			}
			if (matchingWaringRules.size() == 0) {
				return;
			}
			// 请求类型列表
			HashSet<String> speedType = new HashSet<>();
			// 当前请求的IP
			String currentIP = RequestUtil.getRemoteAddr();
			// 当前请求用户ID
			String currentUserId = AppContext.getUserId();

			LimitedLinkedList reqeustQueueList;
			// Only the IP, user and URL checks read the overall queue, but a null queue here ends
			// the check for every rule, "second" rules included.
			reqeustQueueList = apiRequestInfoQueueCache.getAllRequestQueue();
			if (reqeustQueueList == null) {
				return;
			}
			// The snapshot is copied lazily at the first non-"second" rule and reused by later
			// rules, so they all count the same entries.
			List<Object> queueCopyItemsList = null;
			for (GatewayWaringConfigEntrys waringConfigEntry : matchingWaringRules) {
				String speedType_config = waringConfigEntry.condition;
				String resultQps = null;
				String qpsRemark = "";
				// The rule's condition picks the mode. Any value other than "second" goes to the
				// by-type branch, where only "ip", "userId" and "requestUrl" can fire.
				if (speedType_config.equals("second")) { // 每秒
					resultQps = speedCheckBySecond(waringConfigEntry, key); // 计算每秒触发速率的情况
					if (waringConfigEntry.getRestDataType() == 1 && resultQps != null) {
						speedType.add(speedType_config);
					}
					// For example, 12 requests in the window give the remark "12/QPS". A rule that
					// did not fire gives "null/QPS", but that remark is then not used.
					qpsRemark = resultQps + "/QPS";

				} else { // 按IP、用户或URL统计
					if (queueCopyItemsList == null) {
						queueCopyItemsList = reqeustQueueList.getCopyList();
					}
					resultQps = speedCheckByUserIdIPUrl(waringConfigEntry, queueCopyItemsList, requestUrl, currentIP, currentUserId, speedType_config);
					if (waringConfigEntry.getRestDataType() == 1 && resultQps != null) {
						speedType.add(speedType_config);
					}
					qpsRemark = resultQps + "/次";
				}

				// A null result means the threshold was not met, so nothing is recorded or sent
				// for that rule.
				if (resultQps != null) {
					saveHistoryLogAndExecuteEventAPI(waringConfigEntry, currentResponseTime, requestType, requestUrl, docAndView.getResponseCode(), qpsRemark);
				}
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
		}

	}

	/**
	 * 根据请求时间计算每秒请求速率
	 * 
	 * @param waringConfigEntry
	 * @param key
	 *            当前服务标识
	 * @return triggerRuleFlag 如果是空不触发操作 否则触发
	 */
	private String speedCheckBySecond(GatewayWaringConfigEntrys waringConfigEntry, String key) throws Exception {
		long thresholdCount_config = waringConfigEntry.getThresholdCount();
		String triggerRuleFlag = null;
		// 统计时间窗口的起点
		Date nowDate = DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 14, -1050);
		long nowDataTime = nowDate.getTime();
		int totalCount = 0;
		// Unlike the other checks, this one reads only the queue kept for the current service key.
		LimitedLinkedList reqeustQueueList = apiRequestInfoQueueCache.getApiRequestQueue(key);
		List<Object> queueCopyItemsList = reqeustQueueList.getCopyList();
		int maxNum = queueCopyItemsList.size();
		if (maxNum == 0) {
			return null;
		}
		// The scan walks from the newest end and stops at the first entry older than the window
		// start. The count is therefore right only when later positions hold later times.
		for (int x = maxNum; x > 0; x--) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> requestInfoMap = (HashMap<String, Object>) queueCopyItemsList.get(x - 1);
			long requestTime = (long) requestInfoMap.get("requestTime");
			if (requestTime >= nowDataTime) {
				totalCount++;
			} else {
				break;
			}
		}
		// The threshold is inclusive: with a threshold of 10, 10 or more entries in the window
		// fire, and the count, such as "12", is returned.
		if (totalCount >= thresholdCount_config) {
			triggerRuleFlag = String.valueOf(totalCount);
			// The last-send cache is stamped under the service key with the current time in
			// milliseconds, as text.
			WaringRuleConfigServiceUtil.getLastTiemWaringSendCache().put(key, String.valueOf(DateTimeUtil.getNowDate().getTime()));
		}
		return triggerRuleFlag;
	}

	/**
	 * 按类型分计算请求速率
	 * 
	 * @param waringConfigEntry
	 * @param queueCopyItemsList
	 * @param requestUrl
	 * @param currentIP
	 * @param currentUserId
	 * @param speedType_config
	 * @return
	 */
	private String speedCheckByUserIdIPUrl(GatewayWaringConfigEntrys waringConfigEntry, List<Object> queueCopyItemsList, String requestUrl, String currentIP, String currentUserId, String speedType_config) {
		long totalRequestCount_config = waringConfigEntry.getTotalRequestCount(); // 队列计算允许的数量
		long thresholdCount_config = waringConfigEntry.getThresholdCount(); // 允许的请求数量

		String triggerRuleFlag = null;
		int max = 0;
		int totalIPCount = 0;
		int totalUserCount = 0;
		int totalUrlCount = 0;

		int maxNum = queueCopyItemsList.size();
		if (maxNum == 0) {
			return null;
		}
		for (int x = maxNum; x > 0; x--) {

			// At most totalRequestCount of the newest entries are scanned. For example, a setting
			// of 100 with 500 entries queued looks only at the last 100. A setting of 0 scans
			// none, so nothing can reach a positive threshold.
			if (max >= totalRequestCount_config) {
				break;
			} else {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> requestInfoMap = (HashMap<String, Object>) queueCopyItemsList.get(x - 1);
				String ip = (String) requestInfoMap.get("ip");
				String userId = (String) requestInfoMap.get("userId");
				String url = (String) requestInfoMap.get("requestUrl");

				// All three counts are kept in one pass, but only the one named by the rule's
				// condition is compared below.
				if (currentIP.equals(ip)) {
					totalIPCount++;
				}
				if (currentUserId.equals(userId)) {
					totalUserCount++;
				}
				if (requestUrl.equals(url)) {
					totalUrlCount++;
				}
				max++;
			}
		}

		// This comparison is inclusive as well: with a threshold of 5, five entries from the
		// caller's IP in the scanned window return "5". The cache is then stamped under the IP
		// itself.
		if (speedType_config.equals("ip") && totalIPCount >= thresholdCount_config) {
			triggerRuleFlag = String.valueOf(totalIPCount);
			WaringRuleConfigServiceUtil.getLastTiemWaringSendCache().put(currentIP, String.valueOf(DateTimeUtil.getNowDate().getTime()));
		} else if (speedType_config.equals("userId") && totalUserCount >= thresholdCount_config) {
			triggerRuleFlag = String.valueOf(totalUserCount);
			WaringRuleConfigServiceUtil.getLastTiemWaringSendCache().put(currentUserId, String.valueOf(DateTimeUtil.getNowDate().getTime()));
		} else if (speedType_config.equals("requestUrl") && totalUrlCount >= thresholdCount_config) {
			triggerRuleFlag = String.valueOf(totalUrlCount);
			// The URL case stamps the cache under the URL's hash code as text, the same form
			// execute uses as the key for request type 2.
			WaringRuleConfigServiceUtil.getLastTiemWaringSendCache().put(String.valueOf(requestUrl.hashCode()), String.valueOf(DateTimeUtil.getNowDate().getTime()));
		}
		return triggerRuleFlag;
	}

	/**
	 * 保存预警信息到预警记录，并发送预警服务消息
	 * 
	 * @param waringConfigEntry
	 * @param currentResponseTime
	 * @param requestType
	 * @param requestUrl
	 * @param currentResponseCode
	 * @param qps
	 * @throws Exception
	 */
	private void saveHistoryLogAndExecuteEventAPI(GatewayWaringConfigEntrys waringConfigEntry, long currentResponseTime, int requestType, String requestUrl, int currentResponseCode, String qps) throws Exception {
		// The count remark, such as "7/次", is both stored in the history and sent as the message
		// remark. No request or response fields are merged into the message here.
		WaringRuleConfigServiceUtil.saveWaringTriggerHistory(waringConfigEntry.getId(), waringConfigEntry.getWaringName(), currentResponseTime, currentResponseCode, qps);
		Document msgdoc = new Document();
		msgdoc.put("title", waringConfigEntry.getWaringName());
		msgdoc.put("remark", qps);
		msgdoc.put("userId", AppContext.getUserId());
		msgdoc.put("requestTime", DateTimeUtil.getNow());
		msgdoc.put("responseTime", currentResponseTime);
		msgdoc.put("responseCode", currentResponseCode);
		msgdoc.put("traceId", AppContext.getTraceId());
		msgdoc.put("requestType", requestType);
		msgdoc.put("mapUrl", requestUrl);
		msgdoc.put("requestUrl", ServerContext.getCurrentServerHost() + requestUrl);
		msgdoc.put("ip", RequestUtil.getRemoteAddr());
		msgdoc.put("appId", AppContext.getAppId());
		String msg = DocumentUtil.replaceParams(waringConfigEntry.getBody(), msgdoc);
		WaringRuleConfigServiceUtil.executeWaringEventAPI(waringConfigEntry, msg, requestUrl);

	}

}
