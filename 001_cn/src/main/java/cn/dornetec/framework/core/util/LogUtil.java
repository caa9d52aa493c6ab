/*
 * Writes application messages to the SLF4J logger named dornetec and manages log files on disk.
 * The info overloads that take no class also append the formatted text to a per-thread file
 * whenever AppContext carries a thread log file name. That file sits in a dated directory under
 * the configured logPath. Other methods read and empty files in today's directory, or list files
 * across all dated directories.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.context.AppContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * 系统日志输出
 */
public class LogUtil {

	private static final Logger logger = LoggerFactory.getLogger("dornetec");

	public static void info(Object msg) {
		logger.info(String.valueOf(msg));
		writeThreadLog(String.valueOf(msg));
	}

	/**
	 * 依次用参数替换消息中的?或{}
	 */
	public static void info(String msg, Object... args) {
		// ? is converted to SLF4J's {} so both styles work: ("user ? saved {}", a, b) logs "user a
		// saved b". Without args the message is used untouched, so a literal ? survives only then.
		String pattern = args.length == 0 ? msg : msg.replace("?", "{}");
		logger.info(pattern, args);
		// MessageFormatter applies the same substitution, so the thread file receives the text the
		// logger got.
		writeThreadLog(MessageFormatter.arrayFormat(pattern, args).getMessage());
	}

	/** 设置了线程日志文件(如ETL流程的运行日志)时,日志同时写入这个文件 */
	private static void writeThreadLog(String msg) {
		// Returns at once unless the current thread has a log file name, so ordinary requests
		// reach only the main logger.
		if (AppContext.getThreadLogFileName() == null) {
			return;
		}
		try {
			// Appends one timestamped UTF-8 line (the final true means append). An IOException is
			// logged, not rethrown, so a file problem does not fail the caller.
			FileUtils.writeStringToFile(getCurrentThreadLogFile(), DateTimeUtil.getNow() + " " + msg + System.lineSeparator(), StandardCharsets.UTF_8, true);
		} catch (IOException e) {
			logger.error("日志文件写入失败", e);
		}
	}

	public static void info(Class<?> clazz, String msg, Object... args) {
		// Logs through the given class's logger and, unlike the other info overloads, does not
		// copy into the thread log file.
		LoggerFactory.getLogger(clazz).info(args.length == 0 ? msg : msg.replace("?", "{}"), args);
	}

	public static void debug(Object msg) {
		logger.debug(String.valueOf(msg));
	}

	/**
	 * 带类别(如"调试")的调试信息
	 */
	public static void debug(String type, String msg) {
		logger.debug(type + ":" + msg);
	}

	public static void error(Object msg) {
		logger.error(String.valueOf(msg));
	}

	public static void error(String msg, Throwable e) {
		logger.error(msg, e);
	}

	public static void error(Class<?> clazz, String msg) {
		LoggerFactory.getLogger(clazz).error(msg);
	}

	/**
	 * 需要显示的提示信息,如谁修改了什么
	 */
	public static void showInfo(String title, String msg) {
		logger.info(title + ":" + msg);
	}

	/** 日志目录: 设置logPath(默认为运行目录下的logs)下当天(yyyyMMdd)的目录 */
	public static String getLogFileDir() {
		// logPath falls back to user.dir plus /logs. The yyyyMMdd folder is computed on each call,
		// so writes after midnight go to a new directory.
		return ConfigUtil.getLocalConfig("logPath", System.getProperty("user.dir") + "/logs") + "/" + DateTimeUtil.getNow("yyyyMMdd");
	}

	/** 当前线程的日志文件: 日志目录下AppContext中的日志文件名(没有时为dornetec.log) */
	public static File getCurrentThreadLogFile() {
		File file = new File(getLogFileDir(), StringUtils.defaultIfBlank(AppContext.getThreadLogFileName(), "dornetec.log"));
		// Creates the dated directory on each call, so the first write of a day finds it in place.
		file.getParentFile().mkdirs();
		return file;
	}

	/** 日志根目录下各日期目录中的所有日志文件 */
	public static Collection<File> getAllLogFileList() {
		// The parent of today's folder is the log root, so the search recurses through every dated
		// folder for .log files; a missing root gives an empty list.
		File root = new File(getLogFileDir()).getParentFile();
		return root.isDirectory() ? FileUtils.listFiles(root, new String[] { "log" }, true) : new ArrayList<File>();
	}

	/** 当天日志目录中日志文件的最后max行 */
	public static String getLogBody(int max, String logFileName) throws IOException {
		File file = new File(getLogFileDir(), logFileName);
		if (!file.exists()) {
			return "";
		}
		List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
		return String.join(System.lineSeparator(), lines.subList(Math.max(0, lines.size() - max), lines.size()));
	}

	/** 清空当天日志目录中的日志文件,文件不存在时为false */
	public static boolean clearLog(String logFileName) throws IOException {
		File file = new File(getLogFileDir(), logFileName);
		if (!file.exists()) {
			return false;
		}
		// Truncates by overwriting with an empty string, leaving the file itself in place.
		FileUtils.write(file, "", StandardCharsets.UTF_8);
		return true;
	}
}
