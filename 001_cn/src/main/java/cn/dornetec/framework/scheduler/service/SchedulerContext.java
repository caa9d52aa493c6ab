package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.core.util.LogUtil;

import org.quartz.Scheduler;

/**
 * 平台的定时任务调度器,为Spring创建的Quartz调度器
 */
public class SchedulerContext {

	private static Scheduler sched;

	public static void init(Scheduler scheduler) throws Exception {
		sched = scheduler;
		if (!sched.isStarted()) {
			sched.start();
		}
		LogUtil.info("提示:定时任务调度器已启动");
	}

	public static Scheduler getSched() {
		return sched;
	}

	public static void shutdown() throws Exception {
		if (sched != null && !sched.isShutdown()) {
			sched.shutdown();
		}
	}
}
