/*
 * Declares queries on transfer-log entries: paged document listings filtered by process or
 * application plus status, and entry counts for the same keys, on top of the generic DAO for node
 * instance entries.
 */
package cn.dornetec.etl.dataquality.translog.dao;

import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import org.bson.Document;

public interface IETLProcessTransDataDao extends IBaseDao<ETLProcessNodeInstanceEntry> {

    IBasePageBean<Document> listLogDataByPage(String processId, String transactionId, String nodeId, int logType) throws Exception;

    IBasePageBean<Document> listAlllLogDataByPage(String applicationId, int logType) throws Exception;

    int getCountByProcessId(String processId, int logType) throws Exception;

    int getCountByApplicationId(String applicationId, int logType) throws Exception;
}
