/*
 * Reads a DataX job's output stream line by line, optionally echoing each line. It fills a
 * LogStatistics from the summary lines whose label, taken before the first colon, matches one of
 * seven known names; all other lines are ignored.
 */
package cn.dornetec.etl.process.engine.service;

import cn.dornetec.framework.core.util.PrintUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 读取DataX作业的输出,从其结束时的统计行("名称 : 值")得到运行统计;没有统计行时启动时刻为空
 */
public class AnalysisStatistics {

	public static LogStatistics analysisStatisticsLog(InputStream is, boolean printLog) throws Exception {
		LogStatistics logStatistics = new LogStatistics();
		// Decoded as UTF-8 whatever the platform default is; the reader is not closed here, so
		// closing the stream stays with the caller.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			if (printLog) {
				PrintUtil.o(line);
			}
			// Lines without a colon can't be summary lines and are skipped.
			if (!line.contains(":")) {
				continue;
			}
			// Splits at the first colon only, so a value that itself holds colons stays whole:
			// "任务启动时刻 : 12:30:45" gives the name 任务启动时刻 and the value 12:30:45.
			String name = StringUtils.substringBefore(line, ":").trim();
			String value = StringUtils.substringAfter(line, ":").trim();
			// If a label appears more than once, the last occurrence wins.
			if (name.equals("任务启动时刻")) {
				logStatistics.setTaskStartTime(value);
			} else if (name.equals("任务结束时刻")) {
				logStatistics.setTaskEndTime(value);
			} else if (name.equals("任务总计耗时")) {
				logStatistics.setTaskTotalTime(value);
			} else if (name.equals("任务平均流量")) {
				logStatistics.setTaskAverageFlow(value);
			} else if (name.equals("记录写入速度")) {
				logStatistics.setTaskRecordWritingSpeed(value);
			} else if (name.equals("读出记录总数")) {
				// NumberUtils.toLong yields 0 for text that is not a plain long, such as "12,345"
				// or "100 条", so a malformed count reads as 0 rather than failing.
				logStatistics.setTaskRecordReaderNum(NumberUtils.toLong(value));
			} else if (name.equals("读写失败总数")) {
				logStatistics.setTaskRecordWriteFailNum(NumberUtils.toLong(value));
			}
		}
		return logStatistics;
	}
}
