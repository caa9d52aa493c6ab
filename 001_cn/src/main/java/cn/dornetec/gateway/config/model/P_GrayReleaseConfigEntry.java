/*
 * Data record naming one gray-release strategy by id and display name, and the bean id of the
 * component that applies it.
 */
package cn.dornetec.gateway.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 灰度发布策略: 由beanId的IGrayReleaseStrategy判断请求是否走灰度路由
 */
public class P_GrayReleaseConfigEntry extends BaseEntry {

	/**
	 * Key under which GatewayGrayReleaseConfigCacheMgr loads and caches this record.
	 */
	private String configId;
	private String configName;
	private String beanId;

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}
}
