/*
 * Data record for one gateway application: its id, display name and free-text remark, on top of
 * the fields it inherits from BaseEntry.
 */
package cn.dornetec.gateway.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 网关应用: 路由按应用分组
 */
public class P_GatewayAppConfigEntry extends BaseEntry {

	private String gatewayAppId;
	private String gatewayAppName;
	private String remark;

	public String getGatewayAppId() {
		return gatewayAppId;
	}

	public void setGatewayAppId(String gatewayAppId) {
		this.gatewayAppId = gatewayAppId;
	}

	public String getGatewayAppName() {
		return gatewayAppName;
	}

	public void setGatewayAppName(String gatewayAppName) {
		this.gatewayAppName = gatewayAppName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
