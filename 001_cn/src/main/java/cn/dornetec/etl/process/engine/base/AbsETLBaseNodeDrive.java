/*
 * Drives the shared bookkeeping around one node run. startNode records the data stream and thread,
 * waits in single-step mode until the step is released, counts the node against the maximum and
 * snapshots indoc's variables. setStartNodeStatus fills the node instance record from the model
 * node and the engine, then saves history. endNode restores the snapshot, times the node, updates
 * last-run data and rolls totals into the process-level record through saveProcessInfo and
 * saveInsNodes. Shared state lives on the engine: the running-node queue, the node counter, the
 * process instance node and the snapshot keys, so endNode expects startNode to have run first for
 * the same node id.
 */
package cn.dornetec.etl.process.engine.base;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeLastRunTimeDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ProcessSingleStepUtil;
import cn.dornetec.etl.process.monitor.memory.EngineMemroyStreamCacheUtil;
import cn.dornetec.framework.core.classmonitor.JvmMonitor;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Base driver for one node run: startNode and endNode bracket the node's work and share a variable
 * snapshot through the engine under the key "backIndoc" followed by the node id.
 */
public abstract class AbsETLBaseNodeDrive implements IETLBaseNodeDrive {

    /**
     * The result is null whenever the method returns normally; its effect is entirely on the
     * engine and the single-step store.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,int assertFlag,boolean returnResultFlag) throws Exception {
        //记录ETL流程的内存数据流
        EngineMemroyStreamCacheUtil.addToDataStream(engine,indoc);
        //记录单个流程实例运行的线程ID
        engine.getAllRunThreadIds().put(String.valueOf(Thread.currentThread().getId()),"");
        String nodeId = modelNodeDoc.getString("pNodeId");
        String pNodeType = modelNodeDoc.getString("pNodeType");
        //如果为单步调试模式 等待提交执行
        if(engine.getSingleStep() && !pNodeType.equals("process")){
            //单步执行模式
            ProcessSingleStepUtil.setIndoc(engine.getTransactionId(),indoc);
            // Before waiting, the current indoc, global variables and request document are stored
            // under the transaction id.
            ProcessSingleStepUtil.setGlobalVariant(engine.getTransactionId(),engine.getGlobalVariable());
            ProcessSingleStepUtil.getRequestDocuments().put(engine.getTransactionId(),engine.getRequestDocument());
            boolean printMsgFlag = true;
            // Polls every 200 ms while the single-step status for this transaction is 0;
            // printMsgFlag limits the waiting message to one log line per wait. Nodes of type
            // "process" skip the wait.
            while(ProcessSingleStepUtil.getSingleStepRunStatus(engine.getTransactionId()) == 0){
                if(printMsgFlag){
                    LogUtil.info("ETL流程节点("+engine.getProcessId()+"=>"+nodeId+")处于单步执行等待状态!");
                    printMsgFlag = false;
                }
                Thread.sleep(200L);
            }
        }
        // The counter is raised before the limit check, so with maxNodeCount 5 the start that
        // moves the count from 5 to 6 throws; a maxNodeCount of 0 disables the check.
        engine.setRunNodeCount(engine.getRunNodeCount() + 1);
        // The contains check keeps each node id in the queue at most once; endNode removes it
        // again.
        if (!engine.getRuningNodeIdQueue().contains(nodeId)) {
            engine.getRuningNodeIdQueue().add(nodeId);
        }
        if (engine.getDebug()) {
            String msg = "启动节点:" + nodeId + ",启动第" + engine.getRunNodeCount() + "个节点,节点名称:" + modelNodeDoc.getString("pNodeName") + ",流入数据量:" + engine.getDataTotalCount(indoc);
            ETLProcessDebugLogUtil.log(engine,"调试", msg);
            ETLProcessDebugLogUtil.log(engine,"调试", "当前所有待执行节点:" + engine.getRuningNodeIdQueue() + ",当前并发线程Id:"+ engine.getAllRunThreadIds().keySet());
        }
        if (engine.getRunNodeCount() > engine.getMaxNodeCount() && engine.getMaxNodeCount() != 0) {
            String msg = "流程超过了最大可循环执行的节点数,可以在流程属性中增加可循环执行的最大次数!";
            throw new Exception(msg);
        }
        // The snapshot holds every key except ETLConstantUtil.DATAKEY, so the data list itself is
        // not copied.
        Document backIndoc = new Document();
        copyIndocVariant(indoc, backIndoc);
        // One key per node, so endNode reads the snapshot stored for its own node.
        engine.put("backIndoc" + nodeId, backIndoc);
        return null;
    }

    /**
     * 设置开始节点日志状态
     */
    public String setStartNodeStatus(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc) throws Exception {
        // compensateRunCount grows only when the record already has a node id and the engine is in
        // compensate-running state, i.e. the same record is being run again.
        String nodeId = modelNodeDoc.getString("pNodeId");
        String nodeType = modelNodeDoc.getString("pNodeType");
        String nodeName = modelNodeDoc.getString("pNodeName");
        String pNodeRole = modelNodeDoc.getString("pNodeRole");
        if (StringUtils.isNotBlank(insNode.getpNodeId()) && engine.getCompensateRuningStatus()) {
            //重复执行节点
            int runCount = insNode.getCompensateRunCount() + 1;
            insNode.setCompensateRunCount(runCount);
        }
        insNode.setTransactionId(engine.getTransactionId());
        // Start date and start time are set only when blank, so a rerun keeps its first start
        // while lastRunTime is refreshed on every call.
        if (StringUtils.isBlank(insNode.getStartDate())) {
            insNode.setStartDate(DateTimeUtil.getNow("yyyy-MM-dd"));
        }
        if (StringUtils.isBlank(insNode.getStartTime())) {
            insNode.setStartTime(DateTimeUtil.getNow());
        }
        insNode.setLastRunTime(DateTimeUtil.getNow());
        insNode.setCurrentStatus("current");
        insNode.setProcessId(engine.getProcessId());
        insNode.setpNodeId(nodeId);
        insNode.setpNodeType(nodeType);
        insNode.setpNodeRole(pNodeRole);
        insNode.setpNodeName(nodeName);
        insNode.setApiUrl(modelNodeDoc.getString("apiUrl"));
        insNode.setRuleId(modelNodeDoc.getString("ruleId"));
        insNode.setDbConnId(DocumentUtil.getString(modelNodeDoc, "dbConnId"));
        insNode.setTableName(DocumentUtil.getString(modelNodeDoc, "tableName"));
        insNode.setMetaDataConfigId(DocumentUtil.getString(modelNodeDoc, "metaDataConfigId"));
        // LogStrategy falls back to "1" when the model node has no value.
        insNode.setLogStrategy(DocumentUtil.getString(modelNodeDoc, "LogStrategy", "1"));
        insNode.setApplicationId(DocumentUtil.getString(modelNodeDoc, "applicationId"));
        // endNode subtracts this value from the current time to get totalRunTime.
        insNode.setStartTimeMillis(System.currentTimeMillis());
        // In-count accumulates across runs of the same record: a previous 100 plus 20 incoming
        // documents gives 120.
        insNode.setTotalInCount(engine.getDataTotalCount(indoc) + insNode.getTotalInCount());
        //如果不是路由节点或结束节点，统计流程进入数据量
        if (!nodeType.equals("router") && !nodeType.equals("end")) {
            // This is the process-level record shared by all nodes of the run, so each non-router,
            // non-end node adds its input to it.
            ETLProcessNodeInstanceEntry processNodeInstanceEntry = engine.getProcessInsNode();
            processNodeInstanceEntry.setTotalInCount(processNodeInstanceEntry.getTotalInCount() + engine.getDataTotalCount(indoc));
        }
        // The last* insert, update and delete counters are reset at each start, unlike the
        // accumulating totals.
        insNode.setLastDeleteFailedCount(0L);
        insNode.setLastDeleteSuccessCount(0L);
        insNode.setLastInsertFailedCount(0L);
        insNode.setLastInsertSuccessCount(0L);
        insNode.setLastUpdateFailedCount(0L);
        insNode.setLastUpdateSuccessCount(0L);
        engine.getProcessNodeHistoryDao().saveProcessInsNodeHistory(engine,insNode);
        return null;
    }

    /**
     * 设置结束节点日志状态
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception {
        EngineMemroyStreamCacheUtil.addToDataStream(engine,indoc);
        // putIfAbsent brings back only keys missing from indoc: snapshot {a:1,b:2} with indoc
        // {a:9} yields {a:9,b:2}. Values the node changed are kept, and the data list is never
        // restored since the snapshot omits it.
        Document backIndoc = (Document)engine.get("backIndoc" + modelNodeDoc.getString("pNodeId"));
        for(String key : backIndoc.keySet()){
            indoc.putIfAbsent(key,backIndoc.get(key));
        }
        String nodeId = modelNodeDoc.getString("pNodeId");
        if (engine.getDebug()) {
            String msg = "结束节点:" + nodeId + ",结束第" + engine.getRunNodeCount() + "个节点,节点名称:" + modelNodeDoc.getString("pNodeName") + ",流出数据量:" + engine.getDataTotalCount(indoc);
            ETLProcessDebugLogUtil.log(engine,"调试", msg);
        }
        long startTimeMillis = insNode.getStartTimeMillis();
        insNode.setTotalRunTime(System.currentTimeMillis() - startTimeMillis);
        insNode.setEndTime(DateTimeUtil.getNow());
        insNode.setCurrentStatus("end");
        String nodeType = modelNodeDoc.getString("pNodeType");
        // Start, router and end nodes update neither the last-run table nor SOURCE_PREV_NODEID;
        // every other node stores its id there in indoc.
        if (!(nodeType.equals("router") || nodeType.equals("end") || nodeType.equals("start"))) {
            //如果不为路由、结束或开始节点，更新节点最后运行时间
            IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao = BeanFactory.getBean(IETLProcessNodeLastRunTimeDao.class);
            processNodeLastRunTimeDao.update(engine.getProcessId(), nodeId, insNode.getStartTime(), DateTimeUtil.getNow(),assertFlag,insNode.getTotalFailedCount());
            indoc.put(ETLConstantUtil.SOURCE_PREV_NODEID, nodeId);
        }
        engine.getRuningNodeIdQueue().remove(nodeId);
        engine.addEndNodeIds(nodeId);
        // The node's out-count is taken after the snapshot restore but before clearDataFlag can
        // empty the data list.
        insNode.setTotalOutCount(insNode.getTotalOutCount() + engine.getDataTotalCount(indoc));
        String clearDataFlag = DocumentUtil.getString(modelNodeDoc, "clearDataFlag", "0");
        // With clearDataFlag "1" the data list is replaced by an empty one; saveProcessInfo runs
        // afterwards, so the process-level out-count then adds the emptied list's count.
        if (clearDataFlag.equals("1")) {
            //节点结束，清空内存数据
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());
        }
        saveProcessInfo(engine, modelNodeDoc, insNode, indoc,0);
        // Marks the step as finished for this transaction so single-step mode can move on.
        if(engine.getSingleStep()){
            ProcessSingleStepUtil.endStepNode(engine.getTransactionId());
        }
        return null;
    }

    /**
     * 保存流程实例统计信息
     *
     * @param engine
     * @param modelNodeDoc
     * @param insNode
     * @param indoc
     * @param state        0为正常执行
     * @throws Exception
     */
    protected void saveProcessInfo(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, int state) throws Exception {
        // Router and end nodes leave the process-level record untouched; for others out-count and
        // elapsed time are updated, and read count is added only when state is 0, as endNode
        // passes.
        String nodeType = modelNodeDoc.getString("pNodeType");
        if (!(nodeType.equals("router") || nodeType.equals("end"))) {
            ETLProcessNodeInstanceEntry processNodeInstanceEntry = engine.getProcessInsNode();
            processNodeInstanceEntry.setTotalOutCount(processNodeInstanceEntry.getTotalOutCount() + engine.getDataTotalCount(indoc));
            processNodeInstanceEntry.setTotalRunTime(System.currentTimeMillis() - processNodeInstanceEntry.getStartTimeMillis());
            if (0 == state) {
                processNodeInstanceEntry.setTotalReadCount(processNodeInstanceEntry.getTotalReadCount() + insNode.getTotalReadCount());
            }
            saveInsNodes(engine, processNodeInstanceEntry);
        }
    }

    @Override
    public String compensateNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag) throws Exception {
        // Returns "3" without doing any compensation work.
        return "3";
    }

    @Override
    public Document saveInsNodes(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry insNode) throws Exception {
        // The record is persisted only when processTransactionFlag is 1; any other value saves
        // nothing and returns null.
        if (engine.getProcessTransactionFlag() == 1) {
            return engine.getProcessInstanceDao().saveInsNodes(insNode);
        }
        return null;
    }

    /**
     * 校验最大内存使用率,超出抛出异常
     */
    public void checkMaxMemoryUseRate(IETLBaseProcessEngine engine, List<Document> readDocs) throws Exception {
        // A limit of 0 or below disables the check; otherwise readDocs is cleared before throwing,
        // so the caller's read batch is emptied.
        if (engine.getProcessNodeConfig().getMaxMemoryUseRate() > 0) {
            //当前内存使用率
            long currentMemoryUseRate = JvmMonitor.getCurrentMemoryUseRate();
            if (currentMemoryUseRate > engine.getProcessNodeConfig().getMaxMemoryUseRate()) {
                String msg = "超过最大内存使用率(当前"+currentMemoryUseRate+"%>设定值"+engine.getProcessNodeConfig().getMaxMemoryUseRate()+"%)!";
                ETLProcessDebugLogUtil.log(engine,"调试", "提示:流程("+engine.getProcessNodeConfig().getConfigName()+")停止读取数据,"+msg);
                readDocs.clear();
                throw new Exception(msg);
            }
        }
    }

    /**
     * 获取参数内存变量
     *
     * @param containsData
     * @return
     * @throws Exception
     */
    public Document getParamsVariantDoc(IETLBaseProcessEngine engine, Document indoc, boolean containsData) throws Exception {
        // Later putAll calls overwrite earlier keys, so indoc wins over globals and globals win
        // over request parameters: key x with request 1 and global 2 ends up 2.
        Document paramsVarDoc = new Document();
        //第一步:添加URL请求参数到paramsVarDoc
        paramsVarDoc.putAll(engine.getRequestDocument());
        //第二步:添加流程内部全局变量到paramsVarDoc
        paramsVarDoc.putAll(engine.getGlobalVariable());
        // When containsData is false, only ETLConstantUtil.DATAKEY is left out; all other indoc
        // keys are copied.
        if (containsData) {
            paramsVarDoc.putAll(indoc);
        } else {
            for (String key : indoc.keySet()) {
                if (!key.equals(ETLConstantUtil.DATAKEY)) {
                    paramsVarDoc.put(key, indoc.get(key));
                }
            }
        }
        return paramsVarDoc;
    }

    /**
     * Values are put by reference, so nested documents in targetDoc are the same objects as in
     * indoc.
     */
    public void copyIndocVariant(Document indoc, Document targetDoc) {
        for (String key : indoc.keySet()) {
            if (key.equals(ETLConstantUtil.DATAKEY)) {
                continue;
            }
            targetDoc.put(key, indoc.get(key));
        }
    }

    /**
     * This overload ignores its snapshot argument and returns null; the seven-argument endNode
     * does the actual work.
     */
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag,boolean gotoNextNodeFlag, Document backIndoc) throws Exception {
        return null;
    }
}
