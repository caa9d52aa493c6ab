/*
 * Accumulates per-SQL-config run counts and total milliseconds in a cache region as a two-element
 * array, count first, and derives the average from them.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.cache.CacheFactory;

/**
 * SQL配置(按configId)自本服务器启动以来的执行次数和总耗时(毫秒)
 */
public class RdbSqlConfigCache {

	private static final String PERFORMANCE_CACHE = "RdbSqlConfigPerformanceCache";

	/** 执行次数和总耗时 */
	private static long[] getPerformance(String configId) {
		long[] performance = (long[]) CacheFactory.get(PERFORMANCE_CACHE, configId);
		return performance == null ? new long[2] : performance;
	}

	/** 记录一次执行的耗时 */
	public static synchronized void addRunTime(String configId, long runTime) {
		long[] performance = getPerformance(configId);
		// A new array replaces the cached one; synchronized keeps two concurrent recordings from
		// both reading the old pair and losing one.
		CacheFactory.put(PERFORMANCE_CACHE, configId, new long[] { performance[0] + 1, performance[1] + runTime });
	}

	/** 平均耗时(毫秒),没有执行过时为0 */
	public static long getSqlConfigAvgPerformanceTime(String configId) {
		long[] performance = getPerformance(configId);
		// Integer division: 3 runs totalling 100 ms give 33.
		return performance[0] == 0 ? 0 : performance[1] / performance[0];
	}

	public static long getSqlConfigTotalRunNumber(String configId) {
		return getPerformance(configId)[0];
	}
}
