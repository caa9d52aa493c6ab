package cn.dornetec.framework.core.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 打开和关闭当前线程的应用上下文
 */
public class AppThreadManager {

	public static void open(HttpServletRequest request, HttpServletResponse response, String userId) {
		AppContext.setRequest(request);
		AppContext.setResponse(response);
		AppContext.setUserId(userId);
	}

	public static void close() {
		AppContext.clear();
	}
}
