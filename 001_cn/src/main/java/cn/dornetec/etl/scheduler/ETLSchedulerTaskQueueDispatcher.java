/*
 * Hands queued ETL tasks to new threads under per-server limits on concurrency and memory, and
 * purges old queue records. dispatcherTaskQueue rereads its limits on every call. It returns early
 * when execution is stopped, when the active-task count is at its maximum, or when memory use is
 * too high. Otherwise it claims listed waiting tasks one at a time and starts an
 * ETLAsynchronousProcessEngine thread for each task it claims. currentActiveTask is a static
 * counter shared by all callers and changed only through the synchronized static methods at the
 * end.
 */
package cn.dornetec.etl.scheduler;

import cn.dornetec.etl.process.engine.service.ETLAsynchronousProcessEngine;
import cn.dornetec.etl.process.task.model.ETLProcessTaskQueueEntry;
import cn.dornetec.etl.process.task.service.ETLProcessTaskUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.classmonitor.JvmMonitor;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId="etl",
beanId = "ETLSchedulerTaskQueueDispatcher",
beanName = "ETL任务队列调度器",
beanType = "Scheduler",
autowired = true,
singleton = true,hotMode = true)
public class ETLSchedulerTaskQueueDispatcher {
	
	/**
	 * volatile lets the unsynchronized reads in dispatcherTaskQueue see the latest value; every
	 * write goes through the synchronized methods below.
	 */
	private static volatile int currentActiveTask = 0;
	/**
	 * Read once when the class loads, then appended to every config key read in
	 * dispatcherTaskQueue.
	 */
	private static String suffixKeyId = ConfigUtil.getLocalConfig("etl.task.suffix.keyid", ServerContext.getCurrentServerId());
	
	public void dispatcherTaskQueue() throws Exception {		    
		// Limits are reread on each call, so config changes apply from the next dispatch. The
		// defaults are 50 active tasks, 85 percent memory and task levels 0 to 11.
		int maxActiveTask = Integer.parseInt(ConfigUtil.getConfig("etl.task.maxActiveTask." + suffixKeyId, "50"));
		int maxMemorgUseRate = Integer.parseInt(ConfigUtil.getConfig("etl.task.maxMemorgUseRate." + suffixKeyId, "85"));
		int startTaskLevel=Integer.parseInt(ConfigUtil.getConfig("etl.task.minTaskLevel." + suffixKeyId, "0"));
		int endTaskLevel=Integer.parseInt(ConfigUtil.getConfig("etl.task.maxTaskLevel." + suffixKeyId, "11"));
		// Only the exact string "true" stops dispatching.
		boolean stopTaskExecute = ConfigUtil.getConfig("etl.task.execute.stop." + suffixKeyId, "false").equals("true");
        if (stopTaskExecute) {
			return;
		}
		if (currentActiveTask >= maxActiveTask) {
			LogUtil.info("提示:ETL服务器,已达最大任务并发数(" + currentActiveTask + ">=" + maxActiveTask + "),暂停领取任务!", new Object[0]);
			return;
		}

		long currentMemoryUseRate = JvmMonitor.getCurrentMemoryUseRate();
		// 当前内存使用率是否超过最大内存使用率
		if (currentMemoryUseRate > maxMemorgUseRate) {
			LogUtil.info("提示:ETL服务器,内存使用率已达(" + currentMemoryUseRate + ")，暂停领取任务!", new Object[0]);
			JvmMonitor.SystemGCForCurrentServer();
			return;
		}
		List<ETLProcessTaskQueueEntry> processTaskQueueEntrys = ETLProcessTaskUtil.listWaitingTask(5,startTaskLevel,endTaskLevel);
		for (ETLProcessTaskQueueEntry processTaskQueueEntry : processTaskQueueEntrys) {
			 //随机暂停3到120毫秒
			 Thread.sleep(CommonUtil.getRandom(3, 120));
			// 将任务改为待运行
			ETLProcessTaskQueueEntry waitingProcessTaskQueueEntry = ETLProcessTaskUtil
					.lockTaskWaitingStatus(processTaskQueueEntry.getTransactionId());

			// A null from lockTaskWaitingStatus skips the entry, so only claimed tasks get a
			// thread.
			if (waitingProcessTaskQueueEntry != null) {
				String processId = waitingProcessTaskQueueEntry.getProcessId();
				String transactionId = waitingProcessTaskQueueEntry.getTransactionId();
				Document indoc = new Document();
				ETLAsynchronousProcessEngine asynchronousProcessEngine = new ETLAsynchronousProcessEngine(processId,
						transactionId, indoc);
				asynchronousProcessEngine.setProcessTaskQueueEntry(waitingProcessTaskQueueEntry);
				Thread t = new Thread(asynchronousProcessEngine);
				t.start();
			}
			// Checked after each start against the shared counter. This method never increments
			// the counter, so the early exit relies on addCurrentActiveTask raising it.
			if (currentActiveTask >= maxActiveTask) {
				LogUtil.info("提示:ETL服务器,已达最大流程并发数,退出任务领取!", new Object[0]);
				return;
			}

		}
	}
	
	//删除执行记录
	public void deleteTaskQueue(String dayNum) throws Exception {
		
		// A blank dayNum falls back to 6, and a non-numeric value makes parseInt throw. Example:
		// "6" passes -6 to addDateTime, and the result, formatted as yyyy-MM-dd HH:mm:ss, is the
		// cutoff given to deleteByTime.
		if (StringUtils.isBlank(dayNum)) {
			dayNum="6";
		}
		Date startTime =  DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 5, -Integer.parseInt(dayNum));
		ETLProcessTaskUtil.getProcessTaskQueueDao().deleteByTime(DateTimeUtil.formatDateTime(startTime, "yyyy-MM-dd HH:mm:ss"));
	}

	public static synchronized void addCurrentActiveTask() {
		currentActiveTask++;
	}
	
	public static synchronized void reduceCurrentActiveTask() {
		currentActiveTask--;
		// Clamps at 0 so that an extra decrement cannot leave the count negative.
		if (currentActiveTask < 0) {
			currentActiveTask = 0;
		}
	}

	public static synchronized int getCurrentActiveTask() {
		return currentActiveTask;
	}

	/**
	 * Overwrites the count outright and skips the clamp in reduceCurrentActiveTask.
	 */
	public static synchronized void setCurrentActiveTask(int currentActiveTask) {
		ETLSchedulerTaskQueueDispatcher.currentActiveTask = currentActiveTask;
	}

}
