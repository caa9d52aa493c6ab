/*
 * Holds one application setting in table P_AppProperties, with its id, name, value, environment
 * and ownership fields and plain accessors. The environment default and the configId field drive
 * the lookups in AppPropertiesDaoImpl.
 */
package cn.dornetec.framework.setting.model;

import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 应用设置,同一configId可按环境各有一个值
 */
@Table(name = "P_AppProperties")
public class P_AppPropertiesEntry extends BaseEntry {

	/**
	 * The Dao queries this field alone or together with environment.
	 */
	private String configId;
	private String configName;
	private String configValue;
	/**
	 * Defaults to "" rather than null, so an entry saved without an environment matches a lookup
	 * when the platform environment config is unset.
	 */
	private String environment = "";
	private String appId;
	/** 为true时值DES加密保存 */
	private boolean passwordValue;
	private String applicationId;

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

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Only stores the flag; nothing in this class encrypts or decrypts configValue.
	 */
	public boolean getPasswordValue() {
		return passwordValue;
	}

	public void setPasswordValue(boolean passwordValue) {
		this.passwordValue = passwordValue;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
}
