/*
 * Binds the request, response and user id to the calling thread's AppContext when work starts, and
 * tears that state down when it ends, so open and close must run on the same thread. close reads
 * the rollback flag once, so every connection the thread gathered is settled the same way.
 */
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

	/** 关闭线程的上下文: 线程从链接池取得而还未关闭的连接先提交(要回滚时回滚)再关闭,平台数据库连接(有时)也关闭 */
	public static void close() {
		boolean rollBack = AppContext.getRollBack();
		for (Connection conn : AppContext.getThreadConnections()) {
			try {
				if (!conn.isClosed()) {
					try {
						if (!conn.getAutoCommit()) {
							if (rollBack) {
								conn.rollback();
							} else {
								conn.commit();
							}
						}
					} finally {
						// Closing in finally releases the connection even when commit or rollback
						// throws; that SQLException is then logged and the loop moves on to the
						// next connection.
						conn.close();
					}
				}
			} catch (SQLException e) {
				ExceptionUtil.log(e);
			}
		}
		// try-with-resources closes the platform connection only on exit, after clear has run; a
		// null entry is skipped and clear still happens.
		try (Connection conn = (Connection) AppContext.get("platformConnection")) {
			AppContext.clear();
		} catch (SQLException e) {
			ExceptionUtil.log(e);
		}
	}
}
