package cn.dornetec.framework.analysis.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * API的访问次数和响应时间,按API的id统计
 */
public class UrlPerformanceAndAccessLog {

	/** API的id -> [访问次数,响应时间总和(毫秒)] */
	private static final Map<String, AtomicLong[]> urlStats = new ConcurrentHashMap<String, AtomicLong[]>();

	/**
	 * API的平均响应时间averageResTime(毫秒)和访问次数totalAccessNum,没有访问时均为0
	 */
	public static ConcurrentHashMap<String, Long> getAverageResTimeByUrl(String id) {
		AtomicLong[] stats = urlStats.get(id);
		long totalAccessNum = stats == null ? 0 : stats[0].get();
		ConcurrentHashMap<String, Long> infoMap = new ConcurrentHashMap<String, Long>();
		infoMap.put("totalAccessNum", totalAccessNum);
		infoMap.put("averageResTime", totalAccessNum == 0 ? 0 : stats[1].get() / totalAccessNum);
		return infoMap;
	}
}
