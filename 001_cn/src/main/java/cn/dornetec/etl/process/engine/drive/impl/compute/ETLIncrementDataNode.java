/*
 * Joins several incoming flows by incremental comparison and holds back output until every
 * incoming route has arrived. Each arrival runs compute. When nothing is cached yet, compute
 * returns the new rows unchanged; otherwise IncrementDataNodeComputeImpl compares the new rows
 * with the cached ones. While routes are still missing, the result is cached per process,
 * transaction and node, and the call ends with "1". Once all routes have arrived, the result
 * becomes the outgoing data, the cache entry is removed and endNode routes to the next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.base.IETLBaseComputeEngine;
import cn.dornetec.etl.process.engine.drive.impl.compute.impl.IncrementDataNodeComputeImpl;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLTransactionNodeDataCacheService;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.etl.process.pmodel.service.ETLProcessNodeService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;

import java.util.List;

import org.bson.Document;

/**
 * 功能描述：多流增量运算节点。<br/>
 * 等待所有流入节点到达后，对源数据与目标数据进行增量运算。
 *
 */
@BeanConfig(appId = "etl",
        beanId = "etl.drive.incrementDataNode",
        beanName = "多流增量运算节点",
        beanType = "Service",
        autowired = true,
        singleton = true,
        hotMode = true
)
public class ETLIncrementDataNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);

        // 获取参数
        String nodeId = modelNodeDoc.getString("pNodeId");
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        // The status is set before computing, so it is recorded even for arrivals that only wait.
        setStartNodeStatus(engine,modelNodeDoc, insNode, indoc);
        //处理数据
        List<Document> newIndocs = engine.getData(indoc);
        List<Document> resultDocs = compute(engine,modelNodeDoc,nodeId,newIndocs,indoc);
        if(!checkEndFlag(engine,nodeId)){
            //此时未全部流程节点未到达，需要等待
            ETLTransactionNodeDataCacheService.addNodeCacheData(engine.getProcessId(),engine.getTransactionId(),nodeId,resultDocs);
            saveInsNodes(engine,insNode);
            return "1";
        }else{
            //此时，所有流程均已到达，需要继续向下流转
            indoc.put(ETLConstantUtil.DATAKEY,resultDocs);
            // Tags the emitted data as coming from this node before it moves on.
            ETLDataTagsUtil.addDataSourceTags(nodeId,"","",indoc);
            // 全部流转完毕后移除缓存。
            ETLTransactionNodeDataCacheService.removeNodeCacheData(engine.getProcessId(),engine.getTransactionId(),nodeId);
        }
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);

        if(gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }else {
            return "1";
        }
    }

    private List<Document> compute(IETLBaseProcessEngine engine,Document modelNodeDoc,String nodeId,List<Document> newIndocs,Document indoc) throws Exception {
        String sourceNodeIds = modelNodeDoc.getString("sourceNodeIds");//源数据节点的nodeid
        String targetNodeIds = modelNodeDoc.getString("targetNodeIds");
        // The arriving flow is identified both by the node that produced the data and by the node
        // before it; either one may be listed as a source.
        String ArrivedNodeId = indoc.getString(ETLConstantUtil.SOURCE_NODEID);
        String prevNodeId = indoc.getString(ETLConstantUtil.SOURCE_PREV_NODEID);
        List<String> sourceNodeIdList = CommonUtil.splitAsList(sourceNodeIds);
        CommonUtil.splitAsList(targetNodeIds);
        IETLBaseComputeEngine computeEngine=(IETLBaseComputeEngine) BeanFactory.getBean(IncrementDataNodeComputeImpl.class);
        // null means this is the first flow to arrive. Its rows are returned as they are and then
        // cached by startNode.
        List<Document> existdocs = (List<Document>) ETLTransactionNodeDataCacheService.getNodeCacheData(engine.getProcessId(),engine.getTransactionId(),nodeId);
        if(existdocs==null){
            return newIndocs;
        }
        List<Document> sourceDocs = null;
        List<Document> targetDocs = null;
        //到达的数据来自源节点时，新流入数据为源数据，缓存数据为目标数据；否则相反
        if(sourceNodeIdList.contains(ArrivedNodeId) || sourceNodeIdList.contains(prevNodeId)){
            sourceDocs = newIndocs;
            targetDocs = existdocs;
        }else{
            sourceDocs = existdocs;
            targetDocs = newIndocs;
        }
        // The compute engine takes the targets before the sources.
        return computeEngine.compute(engine,modelNodeDoc,targetDocs,sourceDocs);

    }

    //若此时有流程未到达，则不走下一个节点
    private boolean checkEndFlag(IETLBaseProcessEngine engine,String nodeId) throws Exception {
        // Checks whether every route into this node has finished, and logs a debug message while
        // still waiting.
        boolean allIntoRouterIsEnd = ETLProcessNodeService.checkAllIntoRouterIsEnd(engine,nodeId);
        if(!allIntoRouterIsEnd){
            ETLProcessDebugLogUtil.log(engine, "提示", "还有节点未到达增量运算节点,继续等待其他节点!");
            return  false;
        }else{
            return true;
        }
    }
}
