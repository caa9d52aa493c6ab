package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 一个REST服务(API)的配置,由@RestConfig扫描得到
 */
public class P_ActionUrlConfigEntry extends BaseEntry {

	private String configId;
	private String configName;
	/** 服务的url,可含{变量} */
	private String mapUrl;
	/** GET,POST,PUT,DELETE,*为所有方法 */
	private String methodType = "GET";
	private String beanId;
	private String beanMethodName;
	/** 1需要登录后的identitytoken,0匿名访问 */
	private int authType = 1;
	private String appId;
	/** 输入为请求体 */
	private boolean requestBodyFlag = false;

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

	public String getMapUrl() {
		return mapUrl;
	}

	public void setMapUrl(String mapUrl) {
		this.mapUrl = mapUrl;
	}

	public String getMethodType() {
		return methodType;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

	public String getBeanMethodName() {
		return beanMethodName;
	}

	public void setBeanMethodName(String beanMethodName) {
		this.beanMethodName = beanMethodName;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public boolean getRequestBodyFlag() {
		return requestBodyFlag;
	}

	public void setRequestBodyFlag(boolean requestBodyFlag) {
		this.requestBodyFlag = requestBodyFlag;
	}
}
