/*
 * Reads the current request's parameters and raw data through AppContext. Named parameters live in
 * the context Document, so getString, put and getBean all share one per-request map. Headers,
 * method, URL and remote address come from the servlet request and fall back to empty values when
 * no request is bound.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.context.AppContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 当前请求的参数: 路径变量、url及表单参数和JSON请求体中的字段,均由调度器放入AppContext的请求文档中
 */
public class RequestUtil {

	/** 参数的字符串值,没有时为空串 */
	public static String getString(String name) {
		// Any stored type is turned into text with toString, so the number 5 becomes "5".
		Object value = AppContext.getContextDocument().get(name);
		return value == null ? "" : value.toString();
	}

	/** 参数的字符串值,为空时为defaultValue */
	public static String getString(String name, String defaultValue) {
		String value = getString(name);
		// Blank counts as missing, so a value of only spaces also gives defaultValue.
		return StringUtils.isBlank(value) ? defaultValue : value;
	}

	public static void put(String name, Object value) {
		AppContext.getContextDocument().put(name, value);
	}

	public static <T> T getBean(Class<T> clazz) {
		return DocumentUtil.doc2Bean(AppContext.getContextDocument(), clazz);
	}

	public static String getRemoteAddr() {
		return AppContext.getRequest() == null ? "" : AppContext.getRequest().getRemoteAddr();
	}

	public static Document getContextDocument() {
		return AppContext.getContextDocument();
	}

	/** 请求头,没有请求(如定时任务中)时为空 */
	public static HashMap<String, String> getHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		HttpServletRequest request = AppContext.getRequest();
		if (request != null) {
			// Copies each header name the container enumerates; for a repeated header, getHeader
			// keeps only the first value.
			for (String name : Collections.list(request.getHeaderNames())) {
				headers.put(name, request.getHeader(name));
			}
		}
		return headers;
	}

	/** 请求头中的Content-Type(不区分大小写),没有时为空串 */
	public static String getContentType(Map<String, String> headers) {
		// The map keeps the header names' original case, so each entry is compared ignoring case,
		// and content-type matches.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getKey().equalsIgnoreCase("Content-Type")) {
				return header.getValue();
			}
		}
		return "";
	}

	/** 请求方法(GET,POST...),没有请求时为空串 */
	public static String getRequestMethod() {
		// Upper-cased so callers can compare with GET or POST whatever case the container reports.
		return AppContext.getRequest() == null ? "" : AppContext.getRequest().getMethod().toUpperCase();
	}

	/** 请求的完整url,含?后的参数 */
	public static String getRequestFullUrl() {
		HttpServletRequest request = AppContext.getRequest();
		if (request == null) {
			return "";
		}
		String queryString = request.getQueryString();
		// getRequestURL leaves out the query string, so ?query is appended only when one exists:
		// .../api/x plus a=1 gives .../api/x?a=1.
		return request.getRequestURL() + (StringUtils.isEmpty(queryString) ? "" : "?" + queryString);
	}

	/** 请求体的原文,没有时为空串 */
	public static String getRequestBody() {
		return StringUtils.defaultString(AppContext.getRequestBody());
	}

	public static byte[] getRequestBodyStreamByte() {
		return AppContext.getRequestBodyByte();
	}

	/** JSON对象请求体中的字段放入doc */
	public static void requestBodyToDocument(String requestBody, Document doc) {
		// Leading whitespace is ignored. Only object bodies are merged, so a JSON array or form
		// body leaves doc unchanged, and body fields replace existing entries with the same name.
		if (StringUtils.trim(requestBody).startsWith("{")) {
			doc.putAll(JsonUtil.json2doc(requestBody));
		}
	}
}
