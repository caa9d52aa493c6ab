package cn.dornetec.gateway.base;

/**
 * API网关常用配置项
 *
 *
 */
public class GatewayConstants {
	/**
	 * 响应体
	 */
	public static String ResponseBody="ResponseBody";
	/**
	 * 响应头信息
	 */
	public static String ResponseHeader="responseHeader";
	
}
