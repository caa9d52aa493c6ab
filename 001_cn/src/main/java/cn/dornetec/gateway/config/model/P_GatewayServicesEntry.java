/*
 * Data record for one backend service the gateway forwards to. It holds comma-separated host and
 * port lists, an on/off status and a message for callers while the service is stopped. New entries
 * start enabled with status 1. GatewayServicesCacheUtil pairs the two lists by position.
 */
package cn.dornetec.gateway.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 网关的后端服务配置: 一个或多个实例(host与port按位置一一对应)
 */
public class P_GatewayServicesEntry extends BaseEntry {

	private String name;
	/** 多个实例的主机用逗号分隔 */
	private String host;
	/** 与host一一对应,逗号分隔 */
	private String port;
	/** 1启用,0停止 */
	private int status = 1;
	/** 停止时返回给调用者的信息 */
	private String stopmsg;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStopmsg() {
		return stopmsg;
	}

	public void setStopmsg(String stopmsg) {
		this.stopmsg = stopmsg;
	}
}
