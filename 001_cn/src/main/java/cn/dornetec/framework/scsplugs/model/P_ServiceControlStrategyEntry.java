/*
 * Plain bean stored in P_ServiceControlStrategy; ServiceControlStrategy.check reads state,
 * controlPoint and beanId from the raw Document rather than through this class.
 */
package cn.dornetec.framework.scsplugs.model;

import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 服务控制策略(插件): 与路由或API关联后,在控制点调用其beanId的JavaBean的execute方法
 */
@Table(name = "P_ServiceControlStrategy")
public class P_ServiceControlStrategyEntry extends BaseEntry {

	/**
	 * The filter key for listAllConfigs, where "*" lists every app.
	 */
	private String appId;
	/**
	 * The sort key for listAllConfigs.
	 */
	private String configName;
	/** 执行策略的JavaBean */
	private String beanId;
	/** 控制点BeforeServiceExecution或AfterServiceExecution,为空时两者都执行 */
	private String controlPoint;
	/** 为N时停用 */
	private String state;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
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

	public String getControlPoint() {
		return controlPoint;
	}

	public void setControlPoint(String controlPoint) {
		this.controlPoint = controlPoint;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
