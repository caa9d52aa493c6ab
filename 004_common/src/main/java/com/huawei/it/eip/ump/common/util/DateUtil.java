package com.huawei.it.eip.ump.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    /**
     * Formats in the JVM's default time zone with a SimpleDateFormat pattern, such as
     * "yyyy-MM-dd HH:mm:ss.SSS".
     */
    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
