/*
 * Converts between timestamps and text for target databases. formatTimeStrampTime renders a
 * Timestamp with a per-database pattern read from configuration. string2Date parses a date-time
 * string by choosing a SimpleDateFormat pattern from the string's length and separators.
 */
package cn.dornetec.etl.process.engine.service.db;

import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * 目标库TIMESTAMP字段格式化控制类
 */
public class ETLTimeStampFormatUtil {

    /**
     * A null value returns null. Otherwise the pattern comes from config key
     * timestamp.format.<dbType>, defaulting to yyyy-MM-dd HH:mm:ss.SSS.
     */
    public static String formatTimeStrampTime(String dbType,Timestamp timevalue)
    {
        if(timevalue == null)
            return null;

        String formatStr = getTimeStampFormat(dbType);
        return DateTimeUtil.formatDateTime(timevalue,formatStr);
    }

    private static String getTimeStampFormat(String dbType)
    {
        return ConfigUtil.getConfig("timestamp.format."+dbType,"yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * timeValue must not be null. After any T is replaced by a space, the length checks run first:
     * 8 gives yyyyMMdd, 10 with "-" a date only, 14 a compact date-time, 16 or 19 with ":" minutes
     * or seconds, and 23 with "." milliseconds. Only after these does an AM or PM string use the
     * English month-name pattern.
     */
    public static Date string2Date(String timeValue)throws Exception
    {
        timeValue = timeValue.replace("T"," ");
        int timeLength = timeValue.length();
        String formatDateTime = "yyyy-MM-dd HH:mm:ss.SSS";

        String symol ="SSSSSSSSSSSSSSSSSSSSSS";
        if(timeLength == 8)
        {
            formatDateTime = "yyyyMMdd";
        }
        else if(timeLength == 10 && timeValue.contains("-"))
        {
            formatDateTime = "yyyy-MM-dd";
        }else if(timeLength == 14)
        {
            formatDateTime = "yyyyMMddHHmmss";
        }
        else if(timeLength == 16 && timeValue.contains(":"))
        {
            formatDateTime ="yyyy-MM-dd HH:mm";
        }
        else if(timeLength == 19 && timeValue.contains(":"))
        {
            formatDateTime ="yyyy-MM-dd HH:mm:ss";
        }else if(timeLength ==23 && timeValue.contains("."))
        {
            formatDateTime ="yyyy-MM-dd HH:mm:ss.SSS";
        }else if(timeValue.contains("AM") || timeValue.contains("PM"))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:m:s a", Locale.ENGLISH);
            return sdf.parse(timeValue);
        }else
        {
            // Other lengths keep the default millisecond pattern unless they are over 23
            // characters with a "."; then the fraction is cut to three digits, so ".123456" parses
            // as ".123".
            if(timeLength > 23 && timeValue.contains("."))
            {
                String afterStr = StringUtils.substringAfterLast(timeValue,".");
                // Text after "+" is dropped, so ".1234+08" parses as ".123" in the default time
                // zone.
                if(afterStr.contains("+"))
                {
                    String[] strArray = StringUtils.split(afterStr, "+");
                    timeValue = StringUtils.substringBeforeLast(timeValue,".") + "." + StringUtils.left(strArray[0], 3);
                    int startCount = Math.min(strArray[0].length(), 3);
                    int endCount = strArray[1].length();

                    String startStr = symol.substring(0,startCount);
                    String endStr = symol.substring(0,endCount);
                    formatDateTime = "yyyy-MM-dd HH:mm:ss."+startStr;
                }else
                {
                    String fraction = StringUtils.left(StringUtils.substringAfterLast(timeValue,"."), 3);
                    timeValue = StringUtils.substringBeforeLast(timeValue,".") + "." + fraction;
                    int startCount = fraction.length();
                    String startStr = symol.substring(0,startCount);

                    formatDateTime = "yyyy-MM-dd HH:mm:ss."+startStr;
                }
            }
        }

        // A new SimpleDateFormat per call means no instance is shared between threads; it parses
        // leniently by default.
        SimpleDateFormat dfs = new SimpleDateFormat(formatDateTime);
        return dfs.parse(timeValue);
    }
}
