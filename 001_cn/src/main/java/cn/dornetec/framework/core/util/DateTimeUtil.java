package cn.dornetec.framework.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期时间工具,默认格式为yyyy-MM-dd HH:mm:ss
 */
public class DateTimeUtil {

	public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getNow() {
		return getNow(DEFAULT_FORMAT);
	}

	public static String getNow(String format) {
		return formatDateTime(new Date(), format);
	}

	public static String formatDateTime(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * 开始时间是否晚于结束时间,结束时间为空时没有结束时间,返回false
	 */
	public static boolean startTimeGreaterEndTime(String startTime, String endTime) throws Exception {
		if (StringUtils.isBlank(startTime) || StringUtils.isBlank(endTime)) {
			return false;
		}
		return parse(startTime).after(parse(endTime));
	}

	private static Date parse(String time) throws Exception {
		String format = time.length() <= 10 ? "yyyy-MM-dd" : DEFAULT_FORMAT;
		return new SimpleDateFormat(format).parse(time);
	}
}
