package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 一个应用的配置
 */
public class P_ApplicationConfigEntry extends BaseEntry {

	private String appId;
	private String appName;
	/** 服务返回的数据在结果中的字段名 */
	private String dataKey;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}
}
