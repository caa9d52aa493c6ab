/*
 * Derives this server's identity from the local host address and local configuration, each with a
 * fixed fallback. The id joins IP and port, the host URL builds on the id, and the gateway URL
 * equals the host URL, so a change to the address or the port carries through to all three.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/**
 * 当前服务器的信息,服务器id为IP:端口
 */
public class ServerContext {

	public static String getCurrentServerIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}

	public static String getCurrentServerPort() {
		return ConfigUtil.getLocalConfig("server.port", "8080");
	}

	public static String getCurrentServerId() {
		return getCurrentServerIP() + ":" + getCurrentServerPort();
	}

	/** 本服务器服务的url前缀,如http://IP:端口/项目名 */
	public static String getCurrentServerHost() {
		return "http://" + getCurrentServerId() + SpringbootUtil.getWebappsProjectName();
	}

	/** 网关的url前缀: 网关就在本服务器中 */
	public static String getGatewayServerHost() {
		return getCurrentServerHost();
	}

	/** 本服务器所属集群的标识,同一集群的服务器共用一个主服务器 */
	public static String getCurrentServerClusterFlag() {
		return ConfigUtil.getLocalConfig("cluster.server.flag", "default");
	}

	/** 本服务器运行的应用: 启动时扫描注册所有应用的服务,为空表示所有应用 */
	public static String getCurrentServerRunAppId() {
		return "";
	}

	public static String getCurrentServiceName() {
		return ConfigUtil.getLocalConfig("spring.application.name", "");
	}

	/** 本服务器配置的序列号 */
	public static String getCurrentServerSerialNum() {
		return ConfigUtil.getLocalConfig("dornetec.sn", "");
	}

	/** 平台自身的应用,system.config.hidden为true时不在应用列表中显示 */
	public static List<String> getCoreAppIds() {
		return Arrays.asList("core", "base");
	}
}
