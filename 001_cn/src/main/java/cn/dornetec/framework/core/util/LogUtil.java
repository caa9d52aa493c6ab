package cn.dornetec.framework.core.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统日志输出
 */
public class LogUtil {

	private static final Logger logger = LoggerFactory.getLogger("dornetec");

	public static void info(Object msg) {
		logger.info(String.valueOf(msg));
	}

	public static void debug(Object msg) {
		logger.debug(String.valueOf(msg));
	}

	public static void error(Object msg) {
		logger.error(String.valueOf(msg));
	}

	public static void error(String msg, Throwable e) {
		logger.error(msg, e);
	}
}
