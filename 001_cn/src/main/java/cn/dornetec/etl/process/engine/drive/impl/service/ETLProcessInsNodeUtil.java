/*
 * Holds process-wide state and helpers for node instances. It keeps a static map from transaction
 * id to the ids of that transaction's running async threads, and it rolls per-node write counts up
 * into one process instance. Every async node thread shares the map and adds and removes its own
 * id, so a Vector's size is the number of threads still running for that transaction.
 */
package cn.dornetec.etl.process.engine.drive.impl.service;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ETLProcessInsNodeUtil {
    //线程池执行器map,中存放所有开启的异步线程数量
    private static ConcurrentHashMap<String, Vector<Long>> threadPoolExecutorCountMap = new ConcurrentHashMap<>();

    /**
     * Returns the live static map itself, so callers change the shared state directly; its
     * computeIfAbsent is atomic, which lets concurrent threads of one transaction share one
     * Vector.
     */
    public static ConcurrentHashMap<String, Vector<Long>> getThreadPoolExecutorCountMap(){
        return threadPoolExecutorCountMap;
    }

    /**
     * @descriptions: 统计单个处理过程处理的总数量,写入到processInsNode变量中
     * */
    public static void getProcessTotalCount(IETLBaseProcessEngine engine,ETLProcessNodeInstanceEntry processInsNode)throws  Exception{
        // Only instances whose node role is target are summed; if none exist, every counter
        // written below is 0.
        List<ETLProcessNodeInstanceEntry> allInsNode = engine.getProcessInstanceDao().listInsNodesByNodeRole(engine.getTransactionId(),"target");
        long insertSuccessCount = 0;
        long updateSuccessCount = 0;
        long deleteSuccessCount = 0;
        long insertFailedCount = 0;
        long updateFailedCount = 0;
        long deleteFailedCount = 0;
        // Sums each counter across targets, e.g. two target nodes with insert successes 5 and 3
        // give an insertSuccessCount of 8.
        for (ETLProcessNodeInstanceEntry insNodeItem : allInsNode) {
            insertSuccessCount += insNodeItem.getInsertSuccessCount();
            updateSuccessCount += insNodeItem.getUpdateSuccessCount();
            deleteSuccessCount += insNodeItem.getDeleteSuccessCount();
            insertFailedCount += insNodeItem.getInsertFailedCount();
            updateFailedCount += insNodeItem.getUpdateFailedCount();
            deleteFailedCount += insNodeItem.getDeleteFailedCount();
        }

        processInsNode.setInsertSuccessCount(insertSuccessCount);
        processInsNode.setInsertFailedCount(insertFailedCount);

        processInsNode.setUpdateSuccessCount(updateSuccessCount);
        processInsNode.setUpdateFailedCount(updateFailedCount);

        processInsNode.setDeleteFailedCount(deleteFailedCount);
        processInsNode.setDeleteSuccessCount(deleteSuccessCount);

        // Totals add the three operations, e.g. insert failures 2, update failures 1 and delete
        // failures 0 give a failed total of 3.
        processInsNode.setProcessTotalFailedCount(insertFailedCount+updateFailedCount+deleteFailedCount);
        processInsNode.setProcessTotalSuccessCount(insertSuccessCount+updateSuccessCount+deleteSuccessCount);

    }
}
