/*
 * Checks the business data of a finished request and its response against the configured
 * compliance warning rules, and raises a warning for each rule whose check returns 1. execute
 * builds a lookup key, copies the type-4 rule list and narrows the copy to the rules matching that
 * key and URL. It then runs each remaining rule's check through runFiltersCode. On a hit,
 * saveHistoryLogAndExecuteEventAPI records the trigger and calls the rule's event API with a
 * message built from the rule body and from the context, request and response fields. Any
 * exception is logged and swallowed inside execute.
 */
package cn.dornetec.gateway.waring.service.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicJavaCodeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.gateway.base.IGatewayDataWaring;
import cn.dornetec.gateway.waring.model.GatewayWaringConfigEntrys;
import cn.dornetec.gateway.waring.service.IWaringTriggerService;
import cn.dornetec.gateway.waring.service.WaringRuleConfigServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 检测请求及响应的业务数据，命中数据合规规则时进行预警
 * 
 */
@BeanConfig(appId = "core", beanId = "BusinessDataWaringTriggerRule", beanName = "网关业务数据合规预警", beanType = "Event", autowired = false, singleton = true, hotMode = true)
public class BusinessDataWaringTriggerImpl implements IWaringTriggerService {

	@Override
	public void execute(int requestType, long currentResponseTime, String requestUrl, DocAndView docAndView, HashMap<String, Object> paramsMap) {
		// Without a response copy there is nothing to inspect, so the method returns before any
		// rule is loaded.
		Document resDoc = docAndView.getCopyData();
		Document reqDoc = AppContext.getContextDocument();
		if (resDoc == null) {
			return;
		}
		// The key is the service config id for request type 1 and the URL's hash code as text for
		// type 2. Any other type leaves it as an empty string, which is still passed to the
		// matcher.
		String key = "";
		if (requestType == 1) {
			key = AppContext.getServiceConfig().getId();
		} else if (requestType == 2) {
			key = String.valueOf(requestUrl.hashCode());
		}
		try {
			// 获取所有数据合规预警触发器规则
			List<GatewayWaringConfigEntrys> allWaringRules = WaringRuleConfigServiceUtil.getAllWaringRuleConfig(4);
			// The matcher gets a copy, so it narrows this list rather than the list handed back by
			// getAllWaringRuleConfig.
			List<GatewayWaringConfigEntrys> matchingWaringRules = new ArrayList<>();
			matchingWaringRules.addAll(allWaringRules);

			// 过虑匹配到的数据合规触发器
			WaringRuleConfigServiceUtil.computeMatchedWaringRuleConfigUrlOnly(key, requestUrl, matchingWaringRules);

			if (AppContext.getDebug()) {
				if (matchingWaringRules.size() > 0) {
					String ruleNames = "";
					for (GatewayWaringConfigEntrys obj : matchingWaringRules) {
						ruleNames += obj.getWaringName() + ",";
					}
					LogUtil.debug("本次请求匹配到的业务数据预警规则" + matchingWaringRules.size() + ":[" + ruleNames + "]");
				} else {
					LogUtil.debug("未匹配到任何业务数据异常规则[0]");
				}
			}
			if (matchingWaringRules.size() == 0) {
				return;
			}
			for (GatewayWaringConfigEntrys gatewayWaringConfigEntry : matchingWaringRules) {
				// Only a result of exactly 1 triggers a warning. A rule returning 0 or 2 is just
				// logged in debug mode.
				int r = runFiltersCode(gatewayWaringConfigEntry, reqDoc, resDoc);
				if (AppContext.getDebug()) {
					LogUtil.debug("数据检测条件:" + gatewayWaringConfigEntry.getWaringName() + "的运算结果为:" + r);
				}
				if (r == 1) {
					saveHistoryLogAndExecuteEventAPI(gatewayWaringConfigEntry, currentResponseTime, requestType, requestUrl, docAndView.getResponseCode(), reqDoc, resDoc);
				}
			}
		} catch (Exception e) {
			// The try wraps the whole loop, so an exception from one rule also skips every rule
			// after it.
			ExceptionUtil.log(e);
		}
	}
	

	/**
	 * 调用过虑器实现的run方法或运行条件代码，返回运行结果<br>
	 * 
	 * @param gatewayWaringConfigEntry
	 * @param reqDoc
	 * @param resDoc
	 * @return
	 * @throws Exception
	 */
	private int runFiltersCode(GatewayWaringConfigEntrys gatewayWaringConfigEntry, Document reqDoc, Document resDoc) throws Exception {
		// A filter bean id takes priority: when both a bean id and a condition are set, only the
		// bean's run result counts.
		String filtersBeanId = gatewayWaringConfigEntry.getFiltersBeanId();
		String condition = gatewayWaringConfigEntry.getCondition().trim();
		if (StringUtils.isNotBlank(filtersBeanId)) {
			IGatewayDataWaring gatewayDataFilters = (IGatewayDataWaring) BeanFactory.getBean(filtersBeanId);
			return gatewayDataFilters.run(reqDoc, resDoc);
		} else if (StringUtils.isNotBlank(condition)) {
			// The condition code's return value is read through toString and parseInt, so it must
			// print as a plain integer such as "1". Anything else throws NumberFormatException,
			// which execute logs.
			Object r = DynamicJavaCodeUtil.runJavaCodeReturnObject(WaringRuleConfigServiceUtil.getConditoinBeanId(gatewayWaringConfigEntry), condition, reqDoc, resDoc);
			return Integer.parseInt(r.toString());
		}
		// A rule with neither a bean id nor a condition always yields 0 and never fires.
		return 0;
	}

	/**
	 * 保存预警信息到预警记录，并发送预警服务消息
	 * 
	 * @param waringConfigEntry
	 * @param currentResponseTime
	 * @param requestType
	 * @param requestUrl
	 * @param currentResponseCode
	 * @param reqDoc
	 * @param resDoc
	 * @throws Exception
	 */
	private void saveHistoryLogAndExecuteEventAPI(GatewayWaringConfigEntrys waringConfigEntry, long currentResponseTime, int requestType, String requestUrl, int currentResponseCode, Document reqDoc, Document resDoc) throws Exception {
		// The history entry gets "-" as its rate value, since this trigger measures no rate.
		WaringRuleConfigServiceUtil.saveWaringTriggerHistory(waringConfigEntry.getId(), waringConfigEntry.getWaringName(), currentResponseTime, currentResponseCode, "-");
		Document msgdoc = new Document();
		msgdoc.put("title", waringConfigEntry.getWaringName());
		msgdoc.put("remark", waringConfigEntry.getWaringRemark());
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
		// Request fields, and then response fields, are merged after the fixed fields. A key with
		// the same name, such as "title", in either document overwrites the fixed value, and the
		// response wins over the request.
		msgdoc.putAll(reqDoc);
		msgdoc.putAll(resDoc);

		// The rule body and the merged document go through replaceParams, and its result is the
		// text the event API sends.
		String msg = DocumentUtil.replaceParams(waringConfigEntry.getBody(),msgdoc);
		WaringRuleConfigServiceUtil.executeWaringEventAPI(waringConfigEntry, msg, requestUrl);
	}

}
