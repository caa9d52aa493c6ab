/*
 * Logs a throwable at error level; String.valueOf turns a null message into "null".
 */
package cn.dornetec.framework.core.util;

/**
 * 异常记录
 */
public class ExceptionUtil {

	public static void log(Throwable e) {
		LogUtil.error(String.valueOf(e.getMessage()), e);
	}
}
