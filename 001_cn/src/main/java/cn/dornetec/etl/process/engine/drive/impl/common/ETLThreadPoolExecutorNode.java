/*
 * Hands each incoming page of data to a new background thread and waits for all threads before
 * letting the last page continue. At most maxThreadNumber threads run per transaction. Running
 * threads are counted through a per-transaction Vector kept in the map from ETLProcessInsNodeUtil.
 * startNode polls that count; runNextThread gives a copy of the page to an
 * ETLAsynchronousThreadPoolNodeEngine on a new Thread. endNode routes onward once no thread is
 * running. Both wait loops stop on interruption or after maxLoopNum polls.
 */
package cn.dornetec.etl.process.engine.drive.impl.common;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLAsynchronousThreadPoolNodeEngine;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLProcessInsNodeUtil;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "etl.drive.threadPoolExecutorNode", beanName = "多线程并发执行驱动", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLThreadPoolExecutorNode extends AbsETLBaseNodeDrive {
    /**
     * Poll limit used by both wait loops. It counts iterations, so the elapsed time depends on
     * each loop's sleep.
     */
    private long maxLoopNum = 7200000L;

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,
                            Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        int maxThreadNumber = DocumentUtil.getInteger(modelNodeDoc, "maxThreadNumber");
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        // A new instance record is saved at once, before any background thread is started with it.
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
            setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
            saveInsNodes(engine, insNode);
        } else {
            setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        }

        boolean isLastPageDataFlag = false;
        // An end flag of "1" marks the last page; null or any other value means more pages follow.
        String endReadDataFlag = engine.getDataEndFlag(indoc);
        if (endReadDataFlag != null) {
            if (endReadDataFlag.equals("1")) {
                isLastPageDataFlag = true;
            }
        }
        // A maxThreadNumber of zero or less skips dispatch and sends every page through the
        // wait-for-all branch below.
        if (maxThreadNumber > 0 && !isLastPageDataFlag) {
            int currentThreadCount = getCurrentThreadCount(engine.getTransactionId());
            if (currentThreadCount < maxThreadNumber) {
                runNextThread(engine, indoc, insNode, modelNodeDoc);
                // Dispatched pages return "1" without calling endNode, so this call does not route
                // to the next node.
                return "1";
            } else {
                long i = 0;
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        ETLProcessDebugLogUtil.log(engine, "调试", "线程被强制终止，退出执行.....");
                        return "0";
                    }
                    // Waits for a free slot by re-reading the count every 5 ms.
                    Thread.sleep(5);
                    currentThreadCount = getCurrentThreadCount(engine.getTransactionId());
                    if (currentThreadCount < maxThreadNumber) {
                        runNextThread(engine, indoc, insNode, modelNodeDoc);
                        break;
                    }
                    i++;
                    if (i > maxLoopNum) {
                        throw new Exception("超过最大2小时等待时间");
                    }
                }
                return "1";
            }
        } else {
            ETLProcessDebugLogUtil.log(engine, "调试", "当前是最后一页数据,需要等所有子线程结束再传输最后一批数据");
            long i = 0;
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    ETLProcessDebugLogUtil.log(engine, "调试", "线程被强制终止，退出执行.....");
                    return "0";
                }
                int currentThreadCount = getCurrentThreadCount(engine.getTransactionId());
                if (currentThreadCount == 0) {
                    // Once no thread is running, the transaction's counter entry is removed from
                    // the shared map before routing on.
                    ETLProcessInsNodeUtil.getThreadPoolExecutorCountMap().remove(engine.getTransactionId());
                    return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
                }
                i++;
                if (i > maxLoopNum) {
                    throw new Exception("超过最大2小时等待时间");
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * A transaction with no map entry counts as zero running threads.
     */
    private int getCurrentThreadCount(String transactionId) {
        Vector<Long> vector = ETLProcessInsNodeUtil.getThreadPoolExecutorCountMap().get(transactionId);
        if (vector == null) {
            return 0;
        } else {
            return vector.size();
        }
    }

    private void runNextThread(IETLBaseProcessEngine engine, Document indoc, ETLProcessNodeInstanceEntry insNode, Document modelNodeDoc) {
        Document newdoc = new Document();
        List<Document> newDataDocs = new ArrayList<>();
        // The row list is copied, so the thread gets its own list, but the row documents and the
        // other entries are shared with indoc. The data key is matched with exact case here.
        newDataDocs.addAll(engine.getData(indoc));
        for (String key : indoc.keySet()) {
            if (!key.equals(ETLConstantUtil.DATAKEY)) {
                newdoc.put(key, indoc.get(key));
            }
        }
        newdoc.put(ETLConstantUtil.DATAKEY, newDataDocs);
        ETLAsynchronousThreadPoolNodeEngine asynchronousThreadPoolNodeEngine = new ETLAsynchronousThreadPoolNodeEngine(engine, insNode, newdoc, modelNodeDoc);
        // A plain new Thread is started per page. It is not joined and is tracked only through the
        // count map.
        Thread t = new Thread(asynchronousThreadPoolNodeEngine);
        t.start();
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
                          ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag,
                          boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }
}
