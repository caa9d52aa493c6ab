/*
 * Holds one system template or code entry in table P_PlatformTemlateConfig: an id, a name and the
 * template body, with plain accessors.
 */
package cn.dornetec.framework.setting.model;

import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 系统模板及代码配置
 */
@Table(name = "P_PlatformTemlateConfig")
public class P_PlatformTemlateConfig extends BaseEntry {

	private String configId;
	private String configName;
	/**
	 * The template body. PlatformTemlateConfigDaoImpl.getByConfigId returns "" in its place when
	 * it is null.
	 */
	private String configValue;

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

	public String getConfigValue() {
		return configValue;
	}

	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}
}
