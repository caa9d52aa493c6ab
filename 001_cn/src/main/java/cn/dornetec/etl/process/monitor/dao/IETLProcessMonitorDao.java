/*
 * Declares the monitoring operations over ETL process node instances: counts by run state, result
 * or compensation, lists of recent or dated instances, a filtered page, and calls that delete or
 * force-end instances.
 */
package cn.dornetec.etl.process.monitor.dao;

import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface IETLProcessMonitorDao extends IBaseDao<ETLProcessNodeInstanceEntry> {
    //获取运行中子任务的个数
    public int getProcessRuningCount(String processId) throws Exception;

    /**
     * In the implementation, resultCode "*" means any result, and any other value must parse as an
     * integer.
     */
    public int getProcessRunStatusCount(String processId, String resultCode) throws Exception;

    public int getProcessCompensateCount(String applicationId) throws Exception;

    public List<Document> listTopProcessIns(String applicationId, int topNum) throws Exception;

    public List<Document> listProcessInsByStartDate(String applicationId, String startDate) throws Exception;

    /**
     * In the implementation, a non-blank transactionId overrides every other filter.
     */
    public IBasePageBean<ETLProcessNodeInstanceEntry> listByPage(String applicationId, String runTyp,
                                                                 String processId, String startTime, String endTime, String transactionId) throws Exception;

    public int deleteProcessInstance(String applicationId, String transactionId) throws Exception;

    public List<ETLProcessNodeInstanceEntry> listAllInsNode(String applicationId, String transactionId) throws Exception;

    public int endProcess(String applicationId, String transactionId) throws Exception;

    /**
     * The implementation matches clusterKey against the runServerId of each running process
     * document.
     */
    public int endAllCurrentStatusProcess(String clusterKey) throws Exception;


}
