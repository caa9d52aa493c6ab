package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.util.ConfigUtil;

import java.net.InetAddress;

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
}
