/*
 * Describes one outgoing HTTP call for ClientUtil: URL and query parameters, headers, body or form
 * data, files, timeouts, auth and redirect handling. The collections start empty, so callers can
 * fill them through the getters.
 */
package cn.dornetec.framework.client.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次HTTP调用的请求: 由ClientUtil发送
 */
public class ClientRequestEntry {

	private String url;
	/**
	 * Uppercased by ClientUtil; GET and HEAD never carry a body.
	 */
	private String method = "GET";
	/** true时发送requestBodyStr为请求体,否则发送表单参数 */
	private boolean requestBodyFlag;
	/**
	 * Sent when requestBodyFlag is set; null is sent as an empty body.
	 */
	private String requestBodyStr;
	/** 请求体为字节流(当前请求的原始字节) */
	private boolean requestBodyStreamFlag;
	/**
	 * Hop headers such as host or content-length, and entries with null values, are dropped. A
	 * Content-Type here also sets the body media type, which is JSON UTF-8 when blank.
	 */
	private Map<String, String> headersMap = new HashMap<String, String>();
	/**
	 * Added as query parameters after any the url already has. With encodeParams false they are
	 * added as already encoded, as are form fields.
	 */
	private Map<String, String> urlParamsMap = new HashMap<String, String>();
	/**
	 * Form fields, or text parts when files are present; ignored when requestBodyFlag is set.
	 */
	private Map<String, String> postParamsMap = new HashMap<String, String>();
	/** 上传的文件(FileItem),按字段名 */
	private Map<String, List<?>> fileParamsMap = new HashMap<String, List<?>>();
	/**
	 * Joined into one Cookie header, e.g. "a=1; b=2", which replaces a Cookie entry in headersMap.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	/** 连接超时(毫秒),0为默认 */
	private int conntionTimeOut;
	/**
	 * In milliseconds; zero or less keeps the client default, as with the read and write timeouts.
	 */
	private int readTimeOut;
	private int writeTimeOut;
	/**
	 * Sends a traceId header with the context trace id, or a new UUID when that is blank.
	 */
	private boolean addTraceId;
	/**
	 * Logs method, URL and response code after synchronous calls only.
	 */
	private boolean debug;
	/** 响应体不读入字符串,以流返回 */
	private boolean responseBodyStreamFlag;
	/** Basic认证 */
	private String userId;
	/**
	 * Sent as Basic "userId:pwd", with a null pwd as empty, only when userId is not blank. It
	 * replaces an Authorization entry in headersMap.
	 */
	private String pwd;
	/** 1为不跟随重定向 */
	private int redirectType = 1;
	/**
	 * Adds the header transaction: true.
	 */
	private boolean transaction;
	/** 参数值进行url编码 */
	private boolean encodeParams = true;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public boolean getRequestBodyFlag() {
		return requestBodyFlag;
	}

	public void setRequestBodyFlag(boolean requestBodyFlag) {
		this.requestBodyFlag = requestBodyFlag;
	}

	public String getRequestBodyStr() {
		return requestBodyStr;
	}

	public void setRequestBodyStr(String requestBodyStr) {
		this.requestBodyStr = requestBodyStr;
	}

	public boolean getRequestBodyStreamFlag() {
		return requestBodyStreamFlag;
	}

	public void setRequestBodyStreamFlag(boolean requestBodyStreamFlag) {
		this.requestBodyStreamFlag = requestBodyStreamFlag;
	}

	public Map<String, String> getHeadersMap() {
		return headersMap;
	}

	public void setHeadersMap(Map<String, String> headersMap) {
		this.headersMap = headersMap;
	}

	public Map<String, String> getUrlParamsMap() {
		return urlParamsMap;
	}

	public void setUrlParamsMap(Map<String, String> urlParamsMap) {
		this.urlParamsMap = urlParamsMap;
	}

	public Map<String, String> getPostParamsMap() {
		return postParamsMap;
	}

	public void setPostParamsMap(Map<String, String> postParamsMap) {
		this.postParamsMap = postParamsMap;
	}

	public Map<String, List<?>> getFileParamsMap() {
		return fileParamsMap;
	}

	public void setFileParamsMap(Map<String, List<?>> fileParamsMap) {
		this.fileParamsMap = fileParamsMap;
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	public void setCookies(Map<String, String> cookies) {
		this.cookies = cookies;
	}

	public int getConntionTimeOut() {
		return conntionTimeOut;
	}

	public void setConntionTimeOut(int conntionTimeOut) {
		this.conntionTimeOut = conntionTimeOut;
	}

	public int getReadTimeOut() {
		return readTimeOut;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public int getWriteTimeOut() {
		return writeTimeOut;
	}

	public void setWriteTimeOut(int writeTimeOut) {
		this.writeTimeOut = writeTimeOut;
	}

	public boolean getAddTraceId() {
		return addTraceId;
	}

	public void setAddTraceId(boolean addTraceId) {
		this.addTraceId = addTraceId;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getResponseBodyStreamFlag() {
		return responseBodyStreamFlag;
	}

	public void setResponseBodyStreamFlag(boolean responseBodyStreamFlag) {
		this.responseBodyStreamFlag = responseBodyStreamFlag;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public int getRedirectType() {
		return redirectType;
	}

	public void setRedirectType(int redirectType) {
		this.redirectType = redirectType;
	}

	public boolean getTransaction() {
		return transaction;
	}

	public void setTransaction(boolean transaction) {
		this.transaction = transaction;
	}

	public boolean getEncodeParams() {
		return encodeParams;
	}

	public void setEncodeParams(boolean encodeParams) {
		this.encodeParams = encodeParams;
	}
}
