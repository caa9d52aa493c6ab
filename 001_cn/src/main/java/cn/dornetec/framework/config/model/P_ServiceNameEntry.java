/*
 * Holds one server instance of a named service as plain mutable state. Every member is a field, a
 * getter or a setter, so nothing here computes a value. The load-balancing data it carries
 * (weight, average response time and access count) is only stored here and is read and updated by
 * whoever uses these accessors.
 */
package cn.dornetec.framework.config.model;

/**
 * 一个服务实例: 负载均衡从中选择一个转发
 */
public class P_ServiceNameEntry {

	private String serviceName;
	private String serverId;
	private String serverIP;
	/**
	 * Port is kept as a String rather than a number, so no range or format check happens here.
	 */
	private String serverPort;
	/** 实例的地址前缀,如http://IP:端口 */
	private String serviceBaseUrl;
	/** 负载均衡的权重 */
	private int weight = 1;
	/** 平均响应时间(毫秒),-1为未知 */
	private float avgResponseTime = -1f;
	/**
	 * Starts at 0 and is changed only through setAccessTotalCount, since no method in the class
	 * increments it.
	 */
	private long accessTotalCount;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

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

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	public String getServiceBaseUrl() {
		return serviceBaseUrl;
	}

	public void setServiceBaseUrl(String serviceBaseUrl) {
		this.serviceBaseUrl = serviceBaseUrl;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public float getAvgResponseTime() {
		return avgResponseTime;
	}

	public void setAvgResponseTime(float avgResponseTime) {
		this.avgResponseTime = avgResponseTime;
	}

	public long getAccessTotalCount() {
		return accessTotalCount;
	}

	public void setAccessTotalCount(long accessTotalCount) {
		this.accessTotalCount = accessTotalCount;
	}
}
