/*
 * Calls the WeChat Work (企业微信) API. getApiUrl reads the base address from config on every call,
 * and getAccessToken appends the token path to it, so changing weixin.api.url moves the token
 * request to another host.
 */
package cn.dornetec.Integration.weixin;

import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.core.util.ConfigUtil;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 企业微信的接口: 地址为设置weixin.api.url,缺省https://qyapi.weixin.qq.com
 */
public class WeixinConnectorUtil {

	public static String getApiUrl() {
		return ConfigUtil.getConfig("weixin.api.url", "https://qyapi.weixin.qq.com");
	}

	/**
	 * 企业的access_token,获取失败时抛出企业微信返回的错误信息
	 */
	public static String getAccessToken(String corpid, String secret) throws Exception {
		// The corp id and secret go as the query parameters corpid and corpsecret of a GET request
		// to /cgi-bin/gettoken.
		Document result = RestClient.getInstance().setUrl(getApiUrl() + "/cgi-bin/gettoken").addUrlParams("corpid", corpid).addUrlParams("corpsecret", secret)
				.addToken(false).get().getDocument();
		String accessToken = result.getString("access_token");
		// A reply without access_token, such as an error body, raises an exception that carries
		// the whole reply as JSON, so callers never receive a blank token.
		if (StringUtils.isBlank(accessToken)) {
			throw new Exception("获取企业微信access_token失败:" + result.toJson());
		}
		return accessToken;
	}
}
