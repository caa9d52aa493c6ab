/*
 * Holds the status that one cluster member last reported, stored as a bean in Mongo by the status
 * DAO, which sorts by serverId and filters on currentServerClusterFlag and masterServerFlag. Every
 * field except serverWeight is a string, the port and the master flag included, so queries compare
 * text. masterServerFlag starts as "false" and memoryUsage as an empty string, so a new entry is a
 * non-master with no memory history.
 */
package cn.dornetec.framework.cluster.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 集群中一个服务器的运行状态,修改时间editTime为其最后一次更新状态的时间
 */
public class P_ClusterServerStatusEntry extends BaseEntry {

	/** 服务器id,为IP:端口 */
	private String serverId;
	private String serverIP;
	private String currentServerPort;
	/** 所属集群的标识 */
	private String currentServerClusterFlag;
	private String currentServerRunAppId;
	private String currentServiceName;
	private String serverSerialNum;
	private String serviceBaseUrl;
	/**
	 * Primitive int, so an entry whose weight was never set holds 0 rather than null.
	 */
	private int serverWeight;
	/** 主服务器为true */
	private String masterServerFlag = "false";
	/** 内存使用率的历史记录,用逗号分隔 */
	private String memoryUsage = "";
	/**
	 * lastMemoryUsage and memoryUsageDateTime are plain strings with no format checked in this
	 * class, which only stores what the caller sets.
	 */
	private String lastMemoryUsage;
	private String memoryUsageDateTime;

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public String getCurrentServerPort() {
		return currentServerPort;
	}

	public void setCurrentServerPort(String currentServerPort) {
		this.currentServerPort = currentServerPort;
	}

	public String getCurrentServerClusterFlag() {
		return currentServerClusterFlag;
	}

	public void setCurrentServerClusterFlag(String currentServerClusterFlag) {
		this.currentServerClusterFlag = currentServerClusterFlag;
	}

	public String getCurrentServerRunAppId() {
		return currentServerRunAppId;
	}

	public void setCurrentServerRunAppId(String currentServerRunAppId) {
		this.currentServerRunAppId = currentServerRunAppId;
	}

	public String getCurrentServiceName() {
		return currentServiceName;
	}

	public void setCurrentServiceName(String currentServiceName) {
		this.currentServiceName = currentServiceName;
	}

	public String getServerSerialNum() {
		return serverSerialNum;
	}

	public void setServerSerialNum(String serverSerialNum) {
		this.serverSerialNum = serverSerialNum;
	}

	public String getServiceBaseUrl() {
		return serviceBaseUrl;
	}

	public void setServiceBaseUrl(String serviceBaseUrl) {
		this.serviceBaseUrl = serviceBaseUrl;
	}

	public int getServerWeight() {
		return serverWeight;
	}

	public void setServerWeight(int serverWeight) {
		this.serverWeight = serverWeight;
	}

	public String getMasterServerFlag() {
		return masterServerFlag;
	}

	/**
	 * Takes any string. Only the exact value "true" makes this entry match the master query of the
	 * status DAO.
	 */
	public void setMasterServerFlag(String masterServerFlag) {
		this.masterServerFlag = masterServerFlag;
	}

	public String getMemoryUsage() {
		return memoryUsage;
	}

	/**
	 * Replaces the whole comma-separated history. Nothing here appends to it or limits its length.
	 */
	public void setMemoryUsage(String memoryUsage) {
		this.memoryUsage = memoryUsage;
	}

	public String getLastMemoryUsage() {
		return lastMemoryUsage;
	}

	public void setLastMemoryUsage(String lastMemoryUsage) {
		this.lastMemoryUsage = lastMemoryUsage;
	}

	public String getMemoryUsageDateTime() {
		return memoryUsageDateTime;
	}

	public void setMemoryUsageDateTime(String memoryUsageDateTime) {
		this.memoryUsageDateTime = memoryUsageDateTime;
	}
}
