/*
 * Declares reads and writes for node compensation tasks, which get and the two-argument delete
 * address by the pair pNodeId and transactionId. Four update overloads cover field-by-field
 * updates, whole-entry updates, and updates taken from a running process engine, with or without
 * an explicit status and run count.
 */
package cn.dornetec.etl.process.engine.dao;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeCompensateTaskEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IETLProcessNodeCompensateTaskDao extends IBaseDao<ETLProcessNodeCompensateTaskEntry> {

    /**
     * Sets each field explicitly, including status, run count, server, server context, and begin
     * and end compensation times passed as strings, plus a Document run log.
     */
    public void update(String pNodeId, String transactionId, int taskStatus, int runCount, String serverId, String serverContext,
                       String beginCompensateTime, String endCompensateTime, Document runResultLog, String remark) throws Exception;

    public List<ETLProcessNodeCompensateTaskEntry> listAllCompensateProcess(String serverId) throws Exception;

    public void update(IETLBaseProcessEngine processEngine) throws Exception;

    public void update(ETLProcessNodeCompensateTaskEntry compensateTask) throws Exception;

    public void update(IETLBaseProcessEngine processEngine, int taskStatus, int runCount) throws Exception;

    public ETLProcessNodeCompensateTaskEntry get(String pNodeId, String transactionId) throws Exception;

    public void delete(String pNodeId, String transactionId) throws Exception;

    /**
     * The ids arrive as one String rather than a list; the implementation decides how it is split.
     */
    public int deleteByIds(String ids) throws Exception;

    public IBasePageBean<ETLProcessNodeCompensateTaskEntry> listByPage(String serverId, Bson filters) throws Exception;

}
