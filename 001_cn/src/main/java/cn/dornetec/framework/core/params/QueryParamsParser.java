/*
 * Copies the current request's query string into AppContext's GET parameter map, decoding names
 * and values as UTF-8, and returns that same map.
 */
package cn.dornetec.framework.core.params;

import cn.dornetec.framework.core.context.AppContext;

import java.net.URLDecoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 请求url(?后)中的参数
 */
public class QueryParamsParser {

	/** 当前请求url中的参数放入并返回AppContext的url参数表 */
	public static HashMap<String, String> getQueryParameterMap() throws Exception {
		HashMap<String, String> params = AppContext.getInGetParamsMap();
		HttpServletRequest request = AppContext.getRequest();
		if (request != null) {
			// split drops the empty parts of "&&". A name without "=" gets an empty value, so
			// "a=1&b" gives a=1 and b="". A repeated name keeps its last value, and entries
			// already in the map stay.
			for (String param : StringUtils.split(StringUtils.defaultString(request.getQueryString()), '&')) {
				params.put(URLDecoder.decode(StringUtils.substringBefore(param, "="), "UTF-8"), URLDecoder.decode(StringUtils.substringAfter(param, "="), "UTF-8"));
			}
		}
		return params;
	}
}
