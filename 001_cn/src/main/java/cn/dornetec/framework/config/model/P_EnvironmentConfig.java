/*
 * Plain bean for one runtime environment with an id, a name and a remark. EnvironmentConfigDaoImpl
 * reads and writes it through MongoDB.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 运行环境的配置
 */
public class P_EnvironmentConfig extends BaseEntry {

	private String configId;
	private String configName;
	private String remark;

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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
