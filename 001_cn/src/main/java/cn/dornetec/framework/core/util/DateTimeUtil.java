/*
 * Formats, parses and shifts dates using a default pattern or a pattern supplied by the caller.
 * Parsing without a pattern picks date-only or date-time by the length of the text.
 */
package cn.dornetec.framework.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期时间工具,默认格式为yyyy-MM-dd HH:mm:ss,格式为空时使用默认格式
 */
public class DateTimeUtil {

	public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getNow() {
		return getNow(DEFAULT_FORMAT);
	}

	public static String getNow(String format) {
		return formatDateTime(new Date(), format);
	}

	public static Date getNowDate() {
		return new Date();
	}

	public static String formatDateTime(Date date, String format) {
		// A new SimpleDateFormat is created per call because instances are not thread-safe; a
		// blank format falls back to DEFAULT_FORMAT.
		return new SimpleDateFormat(StringUtils.isBlank(format) ? DEFAULT_FORMAT : format).format(date);
	}

	public static String long2dateString(long time, String format) {
		return formatDateTime(new Date(time), format);
	}

	/**
	 * 字符串转为日期,长度不超过10时按yyyy-MM-dd,否则按yyyy-MM-dd HH:mm:ss
	 */
	public static Date string2Date(String time) throws Exception {
		// A 10-character "yyyy-MM-dd" text takes the date-only pattern, and a 19-character
		// "yyyy-MM-dd HH:mm:ss" text takes the full one. Unparsable text throws ParseException.
		String format = time.length() <= 10 ? "yyyy-MM-dd" : DEFAULT_FORMAT;
		return new SimpleDateFormat(format).parse(time);
	}

	public static Date string2Date(String time, String format) throws Exception {
		return StringUtils.isBlank(format) ? string2Date(time) : new SimpleDateFormat(format).parse(time);
	}

	/**
	 * 日期加减,field为Calendar的字段(如Calendar.SECOND),amount为负数时向前
	 */
	public static Date addDateTime(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.add carries into larger fields, e.g. adding 90 seconds moves the minute forward
		// by one.
		calendar.add(field, amount);
		return calendar.getTime();
	}

	public static Date addDateTime(String time, int field, int amount) throws Exception {
		return addDateTime(string2Date(time), field, amount);
	}

	/**
	 * 当前时间加减
	 */
	public static Date addDateTime(int field, int amount) {
		return addDateTime(getNowDate(), field, amount);
	}

	/**
	 * 两个时间相差的秒数
	 */
	public static String getTimeDifference(String startTime, String endTime) throws Exception {
		// Integer division truncates the milliseconds; the result is negative when the end is
		// before the start.
		return String.valueOf((string2Date(endTime).getTime() - string2Date(startTime).getTime()) / 1000);
	}

	/**
	 * 开始时间是否晚于结束时间,结束时间为空时没有结束时间,返回false
	 */
	public static boolean startTimeGreaterEndTime(String startTime, String endTime) throws Exception {
		// Either time blank counts as not later and returns false, without parsing.
		if (StringUtils.isBlank(startTime) || StringUtils.isBlank(endTime)) {
			return false;
		}
		return string2Date(startTime).after(string2Date(endTime));
	}
}
