package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.SQLException;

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

	/** 关闭线程的平台数据库连接(有时),清除线程的上下文 */
	public static void close() {
		try (Connection conn = (Connection) AppContext.get("platformConnection")) {
			AppContext.clear();
		} catch (SQLException e) {
			ExceptionUtil.log(e);
		}
	}
}
