/*
 * Declares storage for scheduled-task run logs: saving one run, deleting by ids, and paging or
 * clearing by task id.
 */
package cn.dornetec.framework.scheduler.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.scheduler.model.P_SchedulerHistoryLog;

/**
 * 定时任务运行日志的Dao,日志以parentId属于一个定时任务
 */
public interface ISchedulerHistoryLogDao extends IBaseDao<P_SchedulerHistoryLog> {

	/**
	 * Returns an int, unlike the Document the permission Daos return; BeanMethodJob ignores the
	 * value.
	 */
	int save(P_SchedulerHistoryLog schedulerHistoryLog) throws Exception;

	int deleteByIds(String ids) throws Exception;

	/** 定时任务taskId的日志的一页 */
	IBasePageBean<P_SchedulerHistoryLog> listByPage(String taskId) throws Exception;

	/** 删除定时任务taskId的所有日志 */
	int clear(String taskId) throws Exception;
}
