/*
 * Declares the storage operations for ETL task queue entries: lookups by id, transaction or
 * process, paging, counting by status, deletion, and the status updates that take and reset tasks.
 */
package cn.dornetec.etl.process.task.dao;

import cn.dornetec.etl.process.task.model.ETLProcessTaskQueueEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IETLProcessTaskQueueDao extends IBaseDao<ETLProcessTaskQueueEntry> {
	ETLProcessTaskQueueEntry getById(String id) throws Exception;

	/**
	 * In the Mongo implementation, returns up to topNum tasks with status "0" and an empty
	 * serverId whose taskLevel lies between the two bounds inclusive, ordered by createTime.
	 */
	List<ETLProcessTaskQueueEntry> listWaitingTask(int topNum, int startTaskLevel, int endTaskLevel) throws Exception;

	boolean checkProcessTaskIsExist(String processId) throws Exception;

	ETLProcessTaskQueueEntry getByTransactionId(String transactionId) throws Exception;

	int delete(ETLProcessTaskQueueEntry processTaskQueueEntry) throws Exception;

	int deleteByIds(String ids) throws Exception;

	int deleteByProcessId(String processId) throws Exception;

	Document save(ETLProcessTaskQueueEntry processTaskQueueEntry) throws Exception;

	/**
	 * Updates an entry only while its stored serverId is still empty. The returned count is 0 when
	 * the entry was already taken by someone else or does not exist.
	 */
	int lockUpdate(ETLProcessTaskQueueEntry processTaskQueueEntry) throws Exception;

	int changeStatus(String ids) throws Exception;

	IBasePageBean<ETLProcessTaskQueueEntry> listByPage(String applicationId, String processId, String status)
			throws Exception;

	int deleteByTime(String timeStr) throws Exception;

	int clear(String applicationId) throws Exception;

	int geteCountByStatus(String status, String createTime) throws Exception;

	int geteCountByStatusAndApplication(String status, String createTime, String applicationId) throws Exception;

	IBasePageBean<ETLProcessTaskQueueEntry> listByPage(Bson filters) throws Exception;
}
