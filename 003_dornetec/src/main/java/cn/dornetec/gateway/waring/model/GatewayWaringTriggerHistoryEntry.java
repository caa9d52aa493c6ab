/*
 * One firing of a warning rule, stored in table P_GatewayWaringTriggerHistory of database SYSDB.
 * WaringRuleConfigServiceUtil.saveWaringTriggerHistory fills every field, sets reqdate from the
 * current date and adds the creator and create time before saving.
 */
package cn.dornetec.gateway.waring.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 预警规则(parentId)的一次触发
 */
@DBName(name = "SYSDB")
@Table(name = "P_GatewayWaringTriggerHistory")
public class GatewayWaringTriggerHistoryEntry extends BaseEntry {
	private String parentId;
	/**
	 * The rule name is copied at firing time, so the history keeps the name the rule had then.
	 */
	private String waringName;
	/** 触发的日期,yyyy-MM-dd */
	private String reqdate;
	/**
	 * Response time and code are stored as the caller passes them; nothing here checks their
	 * range.
	 */
	private long responseTime;
	private int responseCode;
	/** 请求速率预警时为触发时的速率,其他为- */
	private String qps;

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getWaringName() {
		return waringName;
	}

	public void setWaringName(String waringName) {
		this.waringName = waringName;
	}

	public String getReqdate() {
		return reqdate;
	}

	public void setReqdate(String reqdate) {
		this.reqdate = reqdate;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getQps() {
		return qps;
	}

	public void setQps(String qps) {
		this.qps = qps;
	}
}
