/*
 * Link record joining one router to one plugin configuration, with a sort number.
 */
package cn.dornetec.gateway.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 路由与插件(服务控制策略)的关系
 */
public class P_RouterPluginMapConfig extends BaseEntry {

	/**
	 * Along with pluginConfigId, identifies the pair; sortNum only stores an ordering value for
	 * it.
	 */
	private String routerId;
	/** 服务控制策略的id */
	private String pluginConfigId;
	private int sortNum;

	public String getRouterId() {
		return routerId;
	}

	public void setRouterId(String routerId) {
		this.routerId = routerId;
	}

	public String getPluginConfigId() {
		return pluginConfigId;
	}

	public void setPluginConfigId(String pluginConfigId) {
		this.pluginConfigId = pluginConfigId;
	}

	public int getSortNum() {
		return sortNum;
	}

	public void setSortNum(int sortNum) {
		this.sortNum = sortNum;
	}
}
