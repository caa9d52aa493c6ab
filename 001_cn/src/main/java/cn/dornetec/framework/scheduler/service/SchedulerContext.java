/*
 * Keeps one Quartz scheduler in a static field and runs tasks through it. init must run first: it
 * stores and starts the scheduler, then schedules each enabled saved task for this server. Saved
 * tasks go through startSavedTaskJob, which resolves the expression and arguments, then
 * startTaskJob, which builds a BeanMethodJob keyed by task id with a cron trigger. Each firing
 * calls the bean method, saves a run log, bumps the SchedulerCache count and may delete its own
 * job.
 */
package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.context.AppThreadManager;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scheduler.model.P_SchedulerHistoryLog;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;

/**
 * 平台的定时任务调度器,为Spring创建的Quartz调度器
 */
public class SchedulerContext {

	/**
	 * Null until init runs; checkExists and deleteTaskJob return false while it is null, and
	 * startTaskJob needs it set.
	 */
	private static Scheduler sched;

	public static void init(Scheduler scheduler) throws Exception {
		sched = scheduler;
		if (!sched.isStarted()) {
			sched.start();
		}
		LogUtil.info("提示:定时任务调度器已启动");
		// 启动保存的本服务器上启用(state为1)的定时任务
		try {
			// Each task has its own try so one bad expression or missing strategy does not stop
			// the rest; the outer try keeps a failing task query from breaking init.
			for (P_SchedulerTaskConfigEntry task : SchedulerDaoUtil.getSchedulerTaskDao().listCurrentServerScheduler()) {
				if ("1".equals(task.getState())) {
					try {
						startSavedTaskJob(task);
					} catch (Exception e) {
						ExceptionUtil.log(e);
					}
				}
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
		}
	}

	public static Scheduler getSched() {
		return sched;
	}

	public static void shutdown() throws Exception {
		if (sched != null && !sched.isShutdown()) {
			sched.shutdown();
		}
	}

	/** 执行服务器: 所有服务器运行 */
	public static String getExecuteServer_all() {
		return "AllServer";
	}

	/** 执行服务器: 只在一台服务器上运行 */
	public static String getExecuteServer_single() {
		return "SingleServer";
	}

	/** 执行服务器: 放入任务队列,由领取任务的服务器运行 */
	public static String getExecuteserver_Task() {
		return "TaskServer";
	}

	/** cron表达式从现在起的下一次运行时间 */
	public static String getNextValidTimeAfter(String expression) throws Exception {
		// Parsing throws on a bad expression; a null next time, for an expression with no future
		// match, becomes an empty string.
		Date next = new CronExpression(expression).getNextValidTimeAfter(new Date());
		return next == null ? "" : DateTimeUtil.formatDateTime(next, "yyyy-MM-dd HH:mm:ss");
	}

	private static JobKey getJobKey(P_SchedulerTaskConfigEntry task) {
		// The task id alone, in Quartz's default group; the trigger uses the same id, so one task
		// id maps to one job and one trigger.
		return JobKey.jobKey(task.getId());
	}

	/** 任务(按id)是否已在调度器中 */
	public static boolean checkExists(P_SchedulerTaskConfigEntry task) throws Exception {
		return sched != null && sched.checkExists(getJobKey(task));
	}

	/**
	 * 按任务的cron表达式启动任务: 1为启动成功,2为表达式为空,3为任务已在运行
	 */
	public static int startTaskJob(P_SchedulerTaskConfigEntry task) throws Exception {
		// Blank expression gives 2 before the scheduler is consulted, then an existing job gives
		// 3.
		if (task.getExpression() == null || task.getExpression().trim().isEmpty()) {
			return 2;
		}
		if (checkExists(task)) {
			return 3;
		}
		JobDetail job = JobBuilder.newJob(BeanMethodJob.class).withIdentity(getJobKey(task)).build();
		// The task object itself goes into the job data map, and BeanMethodJob reads it back from
		// there on each firing.
		job.getJobDataMap().put("task", task);
		// An invalid expression makes cronSchedule throw after the checks above have passed, so
		// the caller gets an exception instead of a code.
		sched.scheduleJob(job, TriggerBuilder.newTrigger().withIdentity(task.getId())
				.withSchedule(CronScheduleBuilder.cronSchedule(task.getExpression())).build());
		LogUtil.info("提示:定时任务(" + task.getConfigName() + ")已启动");
		return 1;
	}

	/** 从调度器中删除任务,任务不存在时为false */
	public static boolean deleteTaskJob(P_SchedulerTaskConfigEntry task) throws Exception {
		return sched != null && sched.deleteJob(getJobKey(task));
	}

	/**
	 * 定时任务到时调用JavaBean(beanId)的方法methodName,参数为runParams;每次运行(返回值或出错信息)记入运行日志并计入运行次数.
	 * 同一任务的运行不重叠,上次运行停止任务后不再运行
	 */
	@DisallowConcurrentExecution
	public static class BeanMethodJob implements Job {
		@Override
		public void execute(JobExecutionContext context) {
			P_SchedulerTaskConfigEntry task = (P_SchedulerTaskConfigEntry) context.getMergedJobDataMap().get("task");
			List<Object> runParams = task.getRunParams();
			P_SchedulerHistoryLog log = new P_SchedulerHistoryLog();
			log.setParentId(task.getId());
			log.setConfigName(task.getConfigName());
			log.setStartTime(DateTimeUtil.getNow());
			try {
				// String.valueOf turns a null return into "null"; a null runParams passes a null
				// argument array.
				log.setMsg(String.valueOf(BeanEngine.call(task.getBeanId(), task.getMethodName(), runParams == null ? null : runParams.toArray())));
				log.setState("1");
			} catch (Exception e) {
				ExceptionUtil.log(e);
				log.setMsg(String.valueOf(e.getMessage()));
				log.setState("0");
			}
			log.setEndTime(DateTimeUtil.getNow());
			try {
				SchedulerDaoUtil.getSchedulerHistoryLogDao().save(log);
				// 运行次数到达最大运行次数(大于0时)后停止任务
				if (SchedulerCache.addRunNum(task) >= task.getMaxRunNum() && task.getMaxRunNum() > 0) {
					// Deleting from inside the running job also removes its trigger, so no later
					// firing happens.
					deleteTaskJob(task);
				}
			} catch (Exception e) {
				ExceptionUtil.log(e);
			} finally {
				// 任务的线程从链接池取得的连接,在任务结束时同请求一样提交并关闭
				AppThreadManager.close();
			}
		}
	}

	/**
	 * 按id启动保存的定时任务,表达式为定时策略的ruleId时用策略的表达式,没有runParams时以methodParams为参数:
	 * 0为任务不存在或策略已停用,其它同startTaskJob(task)
	 */
	public static int startTaskJob(String id) throws Exception {
		return startSavedTaskJob(SchedulerDaoUtil.getSchedulerTaskDao().getById(id));
	}

	private static int startSavedTaskJob(P_SchedulerTaskConfigEntry task) throws Exception {
		// "STOP" marks a disabled strategy and yields result 0; a null task from getById is mapped
		// to it too.
		String expression = task == null ? "STOP" : SchedulerDaoUtil.getSchedulerTaskDao().getRealExpression(task);
		if (expression.equals("STOP")) {
			return 0;
		}
		// The resolved expression overwrites the task's own, so the scheduled instance carries the
		// strategy's cron text.
		task.setExpression(expression);
		// Example: empty runParams and methodParams "abc" make the call receive the single
		// argument "abc"; a non-empty runParams wins.
		if ((task.getRunParams() == null || task.getRunParams().isEmpty()) && StringUtils.isNotBlank(task.getMethodParams())) {
			task.setRunParams(Collections.<Object>singletonList(task.getMethodParams()));
		}
		return startTaskJob(task);
	}

	/** 从调度器中删除任务(按id),任务不存在时为false */
	public static boolean deleteTaskJob(String id) throws Exception {
		P_SchedulerTaskConfigEntry task = new P_SchedulerTaskConfigEntry();
		task.setId(id);
		return deleteTaskJob(task);
	}
}
