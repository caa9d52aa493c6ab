/*
 * Looks up the run-log and task Dao beans from BeanFactory on each call instead of holding them in
 * fields.
 */
package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.scheduler.dao.ISchedulerHistoryLogDao;
import cn.dornetec.framework.scheduler.dao.ISchedulerTaskDao;

/**
 * 定时任务的Dao
 */
public class SchedulerDaoUtil {

	public static ISchedulerHistoryLogDao getSchedulerHistoryLogDao() {
		return BeanFactory.getBean(ISchedulerHistoryLogDao.class);
	}

	public static ISchedulerTaskDao getSchedulerTaskDao() {
		return BeanFactory.getBean(ISchedulerTaskDao.class);
	}
}
