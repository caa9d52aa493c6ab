/*
 * Holds one platform setting in table P_PlatformConfig: an id and name, a value that may be stored
 * encrypted, its category and a remark, with plain accessors.
 */
package cn.dornetec.framework.setting.model;

import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 平台设置
 */
@Table(name = "P_PlatformConfig")
public class P_PlatformConfigEntry extends BaseEntry {

	/**
	 * Lookups by configId expect it to be unique, since they fetch a single entry.
	 */
	private String configId;
	private String configName;
	/**
	 * When passwordValue is true, this holds the encrypted form.
	 * PlatformConfigDaoImpl.getByConfigId decrypts it, and the category service leaves it out of
	 * listDefaultConfig.
	 */
	private String configValue;
	/** 平台配置分类的categoryId,root为系统配置 */
	private String categoryId;
	/** 为true时值DES加密保存 */
	private boolean passwordValue;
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

	public String getConfigValue() {
		return configValue;
	}

	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public boolean getPasswordValue() {
		return passwordValue;
	}

	public void setPasswordValue(boolean passwordValue) {
		this.passwordValue = passwordValue;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
