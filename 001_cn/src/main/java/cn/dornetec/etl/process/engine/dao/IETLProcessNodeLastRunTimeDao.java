/*
 * Declares storage for each node's last run, keyed by pNodeId and transactionId in get and delete,
 * or by processId alone in the one-argument delete. A get taking a raw Document filter allows
 * other keys, and paging takes a caller-built Bson.
 */
package cn.dornetec.etl.process.engine.dao;

import cn.dornetec.etl.process.engine.model.ETLProcessNodeLastRunTimeEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IETLProcessNodeLastRunTimeDao extends IBaseDao<ETLProcessNodeLastRunTimeEntry> {

    /**
     * The fullest overload; the next ones drop pNodeId and transactionId, then pNodeSource, then
     * status, count and time, keying on processId instead.
     */
    public void update(String pNodeId, String transactionId, String processId, String pNodeType, String pNodeName, String pNodeSource, String runStatus, int runCount, long totalTime) throws Exception;

    public void update(String processId, String pNodeType, String pNodeName, String pNodeSource, String runStatus, int runCount, long totalTime) throws Exception;

    public void update(String processId, String pNodeType, String pNodeName, String runStatus, int runCount, long totalTime) throws Exception;

    public void update(String ProcessId, String pNodeType, String pNodeName) throws Exception;

    public ETLProcessNodeLastRunTimeEntry get(String pNodeId,String transactionId) throws Exception;

    public ETLProcessNodeLastRunTimeEntry get(Document filter) throws Exception;

    public void delete(String pNodeId,String transactionId) throws Exception;

    public void delete(String processId) throws Exception;

    public int deleteByIds(String ids) throws Exception;

    public IBasePageBean<ETLProcessNodeLastRunTimeEntry> listByPage(Bson filters) throws Exception;
}
