/*
 * One gateway warning rule, stored through the DBName and Table annotations in table
 * P_GatewayWaringConfig of database SYSDB, with public fields mirrored by plain getters and
 * setters. WaringRuleConfigServiceUtil loads the rules of one waringType whose state is "Y", drops
 * those bound to other servers, filters the rest by scopeItems against the request URL and by
 * intervalTime since the last warning, and posts to eventUrl.
 */
package cn.dornetec.gateway.waring.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 网关预警规则: 作用于scopeItems所列的URL(action为contain或exclude),请求或响应满足条件时记录触发历史,
 * 并把body(可含${变量})作为消息POST到eventUrl
 */
@DBName(name = "SYSDB")
@Table(name = "P_GatewayWaringConfig")
public class GatewayWaringConfigEntrys extends BaseEntry {
	/** 1响应超时,2响应码,3请求速率,4业务数据 */
	public int waringType = 0;
	/**
	 * Copied into each trigger history entry and used to label the event-send log lines.
	 */
	public String waringName;
	public String waringRemark;
	/**
	 * 超时为毫秒数;响应码为逗号分隔的码,X为任一数字(如5XX);请求速率为second、ip、userId或requestUrl;业务数据为返回1时预警的Java代码
	 */
	public String condition = "";
	/** 业务数据预警的IGatewayDataWaring插件beanId,优先于condition */
	public String filtersBeanId;
	/** 最近totalRequestCount次请求中达到thresholdCount次时预警 */
	public long totalRequestCount = 0;
	public long thresholdCount = 0;
	/** 为1时预警后把已计数的请求数据复位 */
	public int restDataType = 0;
	/** 同一服务、URL、IP或用户预警后,intervalTime秒内不再预警;0为不限 */
	public int intervalTime = 0;
	public String body = "";
	/**
	 * When blank, executeWaringEventAPI returns before sending anything.
	 */
	public String eventUrl;
	/**
	 * Tested with a substring check against the current server id (IP:port). A blank value keeps
	 * the rule on every server, and one string may list several ids.
	 */
	public String bindingServerId;
	/**
	 * Only rules whose state equals "Y" are loaded into the rule cache.
	 */
	public String state = "Y";
	/**
	 * Each item is a Document with url and action; a missing action counts as contain, and url is
	 * matched as a prefix of the request URL. An empty list has no contain match, so the rule is
	 * filtered out for every URL.
	 */
	public List<Document> scopeItems = new ArrayList<>();
	/** 当天的触发次数,列表显示用 */
	public long totalRunCount = 0;

	public int getWaringType() {
		return waringType;
	}

	public void setWaringType(int waringType) {
		this.waringType = waringType;
	}

	public String getWaringName() {
		return waringName;
	}

	public void setWaringName(String waringName) {
		this.waringName = waringName;
	}

	public String getWaringRemark() {
		return waringRemark;
	}

	public void setWaringRemark(String waringRemark) {
		this.waringRemark = waringRemark;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getFiltersBeanId() {
		return filtersBeanId;
	}

	public void setFiltersBeanId(String filtersBeanId) {
		this.filtersBeanId = filtersBeanId;
	}

	public long getTotalRequestCount() {
		return totalRequestCount;
	}

	public void setTotalRequestCount(long totalRequestCount) {
		this.totalRequestCount = totalRequestCount;
	}

	public long getThresholdCount() {
		return thresholdCount;
	}

	public void setThresholdCount(long thresholdCount) {
		this.thresholdCount = thresholdCount;
	}

	public int getRestDataType() {
		return restDataType;
	}

	public void setRestDataType(int restDataType) {
		this.restDataType = restDataType;
	}

	public int getIntervalTime() {
		return intervalTime;
	}

	public void setIntervalTime(int intervalTime) {
		this.intervalTime = intervalTime;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getEventUrl() {
		return eventUrl;
	}

	public void setEventUrl(String eventUrl) {
		this.eventUrl = eventUrl;
	}

	public String getBindingServerId() {
		return bindingServerId;
	}

	public void setBindingServerId(String bindingServerId) {
		this.bindingServerId = bindingServerId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public List<Document> getScopeItems() {
		return scopeItems;
	}

	public void setScopeItems(List<Document> scopeItems) {
		this.scopeItems = scopeItems;
	}

	public long getTotalRunCount() {
		return totalRunCount;
	}

	public void setTotalRunCount(long totalRunCount) {
		this.totalRunCount = totalRunCount;
	}
}
