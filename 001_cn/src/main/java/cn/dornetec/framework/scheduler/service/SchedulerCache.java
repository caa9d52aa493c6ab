/*
 * Counts runs per task id in a named cache; BeanMethodJob increments the count after each run and
 * compares the result with maxRunNum.
 */
package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;

/**
 * 定时任务(按id)自本服务器启动以来的运行次数
 */
public class SchedulerCache {

	private static final String RUNNUM_CACHE = "SchedulerRunNumCache";

	public static int getRunNum(P_SchedulerTaskConfigEntry task) {
		Object runNum = CacheFactory.get(RUNNUM_CACHE, task.getId());
		// A task with no entry reads as 0.
		return runNum == null ? 0 : (Integer) runNum;
	}

	/**
	 * Synchronized so two runs finishing together cannot read the same count and lose an
	 * increment; getRunNum alone takes no lock.
	 */
	public static synchronized int addRunNum(P_SchedulerTaskConfigEntry task) {
		int runNum = getRunNum(task) + 1;
		CacheFactory.put(RUNNUM_CACHE, task.getId(), runNum);
		return runNum;
	}
}
