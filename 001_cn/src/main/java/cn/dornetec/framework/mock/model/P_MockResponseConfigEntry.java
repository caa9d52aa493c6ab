/*
 * Plain record pairing a configuration name with the response body text; the body is kept as an
 * unparsed string.
 */
package cn.dornetec.framework.mock.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 模拟响应: 后端API出错时代替其返回的响应体
 */
public class P_MockResponseConfigEntry extends BaseEntry {

	private String configName;
	private String responseBody;

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}
}
