/*
 * Result of one HTTP call, filled by ClientUtil: status, headers, and the body either as a string
 * or as an open stream, with the OkHttp response kept for stream use.
 */
package cn.dornetec.framework.client.model;

import cn.dornetec.framework.core.util.JsonUtil;

import java.io.InputStream;
import java.util.HashMap;

import okhttp3.Response;

/**
 * 一次HTTP调用的响应
 */
public class ClientResponseEntry {

	/**
	 * The built URL including query parameters. It is set before the call, so it is present even
	 * when the call fails.
	 */
	private String requestUrl;
	/**
	 * 500 when the call threw an IOException.
	 */
	private int responseCode;
	/** 调用成功(响应码小于400) */
	private boolean state;
	/**
	 * Set to the same value as state; both stay false on a failed call.
	 */
	private boolean successful;
	/** bodyClosed时的响应体,调用出错时为错误信息 */
	private String body;
	/** 响应体已读为字符串,连接已关闭 */
	private boolean bodyClosed;
	/** 未关闭时的响应体流 */
	private InputStream bodyStream;
	/**
	 * Hop headers are excluded, and repeated headers are joined with ",".
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();
	/** 后端返回了重定向 */
	private boolean redirect;
	/**
	 * The Location header, null if absent, set whether or not redirect is true.
	 */
	private String redirectUrl;
	/**
	 * Still open in stream mode, so the caller must close it; already closed when the body was
	 * read as a string.
	 */
	private Response response;

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public boolean getState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public boolean getSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean getBodyClosed() {
		return bodyClosed;
	}

	public void setBodyClosed(boolean bodyClosed) {
		this.bodyClosed = bodyClosed;
	}

	public InputStream getBodyStream() {
		return bodyStream;
	}

	public void setBodyStream(InputStream bodyStream) {
		this.bodyStream = bodyStream;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	public boolean getRedirect() {
		return redirect;
	}

	public void setRedirect(boolean redirect) {
		this.redirect = redirect;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	/** 状态、响应码、地址、响应头及字符串响应体 */
	public String toJson() {
		// Leaves out the stream, the OkHttp response and the redirect data; body is null in stream
		// mode.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("state", state);
		map.put("responseCode", responseCode);
		map.put("requestUrl", requestUrl);
		map.put("headers", headers);
		map.put("body", body);
		return JsonUtil.toJson(map);
	}
}
