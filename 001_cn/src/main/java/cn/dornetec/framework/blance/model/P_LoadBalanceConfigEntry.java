/*
 * One load-balance config: configId is the key LoadBalanceConfigCacheMgr looks it up by, and
 * beanId names the strategy bean that LocalServiceNameUtil fetches from BeanFactory.
 */
package cn.dornetec.framework.blance.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 负载均衡配置: 由beanId的ILoadBlanceStrategy选择服务实例
 */
public class P_LoadBalanceConfigEntry extends BaseEntry {

	private String configId;
	private String configName;
	/**
	 * A blank beanId means the first instance is used.
	 */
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
