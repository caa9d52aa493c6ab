/*
 * Declares access to node history records, each tied to a transactionId, with getCount narrowing
 * further by node id. saveProcessInsNodeHistory builds a record from an engine and a node
 * instance, while saveInsNodes stores an entry already built.
 */
package cn.dornetec.etl.process.engine.dao;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeHistoryEntry;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

import org.bson.Document;

public interface IETLProcessNodeHistoryDao extends IBaseDao<ETLProcessNodeHistoryEntry>  {
    public ETLProcessNodeHistoryEntry getById(String id) throws Exception;

    public List<ETLProcessNodeHistoryEntry> listInsNodes(String transactionId) throws Exception;

    public int getCount(String transactionId, String nodeId) throws Exception;

    public int deleteInsNodes(String transactionId) throws Exception;

    public Document saveInsNodes(ETLProcessNodeHistoryEntry processNodeHistory) throws Exception;

    /**
     * The implementation in this document writes only when the engine's processTransaction flag is
     * 1, so a call may store nothing.
     */
    public void saveProcessInsNodeHistory(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry insNode) throws Exception;
}
