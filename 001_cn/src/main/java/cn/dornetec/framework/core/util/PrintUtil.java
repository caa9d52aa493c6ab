/*
 * Prints a message line to standard output, outside the logging setup.
 */
package cn.dornetec.framework.core.util;

/**
 * 输出到控制台(插件、动态代码中调试用)
 */
public class PrintUtil {

	public static void o(String msg) {
		System.out.println(msg);
	}
}
