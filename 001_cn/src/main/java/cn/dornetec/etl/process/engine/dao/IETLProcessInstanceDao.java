/*
 * Declares queries and writes over process node instance records, looked up by processId,
 * transactionId, pNodeId, node role, status or serverId. Several reads come in both an entity form
 * and a raw BSON Document form, so callers choose between mapped beans and untyped documents.
 * Saving likewise has an entity form returning a Document and a Document form returning an int.
 * Filtering with a caller-built Bson is offered only through the paged listProcessByBson.
 */
package cn.dornetec.etl.process.engine.dao;

import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IETLProcessInstanceDao extends IBaseDao<ETLProcessNodeInstanceEntry> {

    /**
     * Takes processId alone; the overload below narrows the same lookup with a transactionId.
     */
    public ETLProcessNodeInstanceEntry getProcessInsNode(String processId) throws Exception;

    public ETLProcessNodeInstanceEntry getLastRunInsNode(String processId,String pNodeId) throws Exception;

    public ETLProcessNodeInstanceEntry getProcessInsNode(String processId, String transactionId) throws Exception;

    public String getApproverUserIds(String transactionId) throws Exception;

    public ETLProcessNodeInstanceEntry getById(String id) throws Exception;

    public ETLProcessNodeInstanceEntry getInsNode(String processId, String transactionId) throws Exception;

    /**
     * Same key pair as getInsNode but yields the raw Document, whose type matches what
     * saveInsNodeDoc accepts.
     */
    public Document getInsNodeDoc(String processId, String transactionId) throws Exception;

    /**
     * Returns an int, whereas the entity-based saveInsNodes returns the stored Document.
     */
    public int saveInsNodeDoc(Document processNodeInstance) throws Exception;

    public List<ETLProcessNodeInstanceEntry> listAllCompensateProcess(String serverId) throws Exception;

    public List<ETLProcessNodeInstanceEntry> listInsNodes(String processId, String pNodeId) throws Exception;

    public List<ETLProcessNodeInstanceEntry> listInsNodesByStatus(String processId, String pNodeId, String status) throws Exception;

    public List<ETLProcessNodeInstanceEntry> listInsNodesByNodeRole(String processId, String pNodeRole) throws Exception;

    public List<ETLProcessNodeInstanceEntry> listCurrentInsNodes(String processId) throws Exception;

    public List<ETLProcessNodeInstanceEntry> listCurrentProcess(String serverId) throws Exception;

    public List<ETLProcessNodeInstanceEntry> listWaitingProcess(String serverId) throws Exception;

    public List<ETLProcessNodeInstanceEntry> listCurrentProcessByServerId(String serverId) throws Exception;

    /**
     * The one paged query in this contract; the caller builds the whole filter.
     */
    public IBasePageBean<ETLProcessNodeInstanceEntry> listProcessByBson(Bson filters) throws Exception;

    public int getCountCurrentProcessByServerId(String serverId) throws Exception;

    public int deleteInsNodes(String processId, String transactionId) throws Exception;

    public Document saveInsNodes(ETLProcessNodeInstanceEntry processNodeInstance) throws Exception;

    public int getProcessCountByStatus(String status) throws Exception;
}
