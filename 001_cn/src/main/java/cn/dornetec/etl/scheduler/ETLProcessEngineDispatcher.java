/*
 * Runs a scheduled ETL process. start loads the process configuration and quietly drops the run
 * when the configuration is missing or today is one of its holidays. It queues the run when the
 * execute server is the task server. Otherwise it marks a fresh engine as a scheduler run and
 * starts it with empty input documents. isHoliday looks up each selected holiday configuration for
 * today's date.
 */
package cn.dornetec.etl.scheduler;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.menu.dao.IETLProcessHolidayConfigDao;
import cn.dornetec.etl.menu.model.ETLProcessHolidayConfigEntry;
import cn.dornetec.etl.process.engine.utils.ETLProcessEngineUtil;
import cn.dornetec.etl.process.monitor.enums.RunProcessEnum;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.etl.process.task.service.ETLProcessTaskUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 定时调度ETL流程: ETLSchedulerTaskStarter启动的定时任务到时调用start
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessEngineDispatcher", beanName = "ETL流程定时调度", beanType = "Scheduler", autowired = false, singleton = true, hotMode = false)
public class ETLProcessEngineDispatcher {

	/**
	 * 运行流程processId(transactionId为空时为新的事务): 今天为流程所选的假日时不运行;执行服务器为任务服务器时放入任务队列,
	 * 由领取任务的服务器运行,否则在本服务器运行
	 */
	public void start(String processId, String transactionId) throws Exception {
		// A missing process configuration ends the call silently, with no log entry.
		P_ETLProcessModelConfig processConfig = BeanFactory.getBean(IETLProcessModelConfigDao.class).getByProcessId(processId);
		if (processConfig == null) {
			return;
		}
		// Checked before the task-server branch, so a holiday also stops runs that would be
		// queued.
		if (isHoliday(processConfig)) {
			LogUtil.info("提示:今天为ETL流程(" + processConfig.getConfigName() + ")的假日,不运行!");
			return;
		}
		// equals is called on the configured executeServer, so that value must be non-null for
		// this comparison.
		if (processConfig.getExecuteServer().equals(SchedulerContext.getExecuteserver_Task())) {
			// The run is only queued here; no engine is created on this server.
			ETLProcessTaskUtil.createTask(processConfig);
			return;
		}
		IETLBaseProcessEngine engine = ETLProcessEngineUtil.getProcessEngine();
		// Set before run so the scheduler flag and start times are already on the engine when the
		// process begins.
		engine.put("SchedulerFlag", 1);
		engine.put("jobStartDateTime", DateTimeUtil.getNow());
		engine.put("startTimeMillis", String.valueOf(System.currentTimeMillis()));
		engine.setRunProcessSource(RunProcessEnum.JOB.getType());
		// A blank transactionId, such as null or "  ", gets a new document id, so each scheduled
		// firing becomes its own transaction; a non-blank id is reused as is.
		engine.run(processId, StringUtils.isBlank(transactionId) ? DocumentUtil.getNewDocumentId() : transactionId, new Document(), new Document());
	}

	/**
	 * 今天是否为流程所选假日配置(holidayIds,逗号分隔)中的一天
	 */
	public static boolean isHoliday(P_ETLProcessModelConfig processConfig) throws Exception {
		// No holidays selected means never a holiday, and no lookup is done.
		if (StringUtils.isBlank(processConfig.getHolidayIds())) {
			return false;
		}
		IETLProcessHolidayConfigDao holidayConfigDao = BeanFactory.getBean(IETLProcessHolidayConfigDao.class);
		// Today is formatted as yyyy-MM-dd, so a holiday date only matches when it is stored in
		// that same form.
		String today = DateTimeUtil.getNow("yyyy-MM-dd");
		for (String holidayId : CommonUtil.splitAsList(processConfig.getHolidayIds(), ",")) {
			ETLProcessHolidayConfigEntry holidayConfig = holidayConfigDao.getById(holidayId);
			// Ids with no stored configuration are skipped rather than failing, and the first
			// configuration that contains today ends the search.
			if (holidayConfig != null && holidayConfig.getHolidayDates().contains(today)) {
				return true;
			}
		}
		return false;
	}
}
