/*
 * Mutable bean for one application's settings: id, name, category node, icon, the users allowed to
 * design it, and the key under which service data appears in results.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个应用的配置
 */
public class P_ApplicationConfigEntry extends BaseEntry {

	private String appId;
	private String appName;
	/** 应用分类(AppCategory)的nodeId */
	private String appType = "";
	private String icon;
	/** 设计者的userId,为空时所有用户均可设计 */
	private List<String> designer = new ArrayList<String>();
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

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Returns the live designer list. The empty default means any user may design. If null is
	 * stored through setDesigner instead, readers get null rather than an empty list.
	 */
	public List<String> getDesigner() {
		return designer;
	}

	public void setDesigner(List<String> designer) {
		this.designer = designer;
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}
}
