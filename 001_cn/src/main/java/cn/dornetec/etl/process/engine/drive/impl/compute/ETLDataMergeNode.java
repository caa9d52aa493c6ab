/*
 * Merges several data streams that arrive at one node separately. Each arriving batch is cached
 * under its own source node id. The call returns "1" until every id listed in mergeNodeList has
 * reached its end node. Then the cached batches are gathered into a map keyed by those ids and
 * passed to a dynamically invoked "run" routine, which fills the result list that replaces the
 * data in indoc. Afterwards the cache entries are removed and the batch is routed on through
 * endNode.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLTransactionNodeDataCacheService;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 合并节点驱动引擎实现
 *
 */
@BeanConfig(appId = "etl",beanId = "etl.drive.dataMergeNode", beanName = "数据合并节点驱动",beanType = "Service",
        autowired = true, singleton = true,hotMode = true)
public class ETLDataMergeNode extends AbsETLBaseNodeDrive {


    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,
                            int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String mergeNodeList = modelNodeDoc.getString("mergeNodeList");
        //由于存在多个数据流同时传递合并节点，首先要取得当前数据流的来源节点：
        String currentSourceNodeId = indoc.getString(ETLConstantUtil.SOURCE_NODEID);
        ETLProcessNodeInstanceEntry insNode =engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        if(insNode==null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
        //当前节点已到达，需要将当前数据流的消息另存一份，供合并程序使用,key保存为数据源的nodeId
        ETLTransactionNodeDataCacheService.addNodeCacheData(engine.getProcessId(),engine.getTransactionId(),currentSourceNodeId,engine.getData(indoc));

        if(StringUtils.isNotBlank(mergeNodeList)){
            Set<String> mergeNodeIdsSet = CommonUtil.splitAsSet(mergeNodeList);
            //当前消息已缓存，需要判断当前所有的合并节点是否均已到达；
            Set<String> allArrivedNodeIds = engine.getEndNodeIds();
            mergeNodeIdsSet.removeAll(allArrivedNodeIds);
            // Any id left after removeAll has not reached its end yet. This batch stays cached and
            // the call returns, waiting for a later stream to complete the merge.
            if(mergeNodeIdsSet.size()>0){
                //如果当前还有未到达的合并节点，就继续等待合并节点执行到merge；
                ETLProcessDebugLogUtil.log(engine,"调试","节点需要继续等待未到达合并节点的数据流:"+mergeNodeIdsSet);
                saveInsNodes(engine,insNode);
                return "1";
            }
            //如果当前所有需要等待合并的节点到达，那么执行合并处理如下：
            ETLProcessDebugLogUtil.log(engine,"调试","所有合并流节点["+mergeNodeList+"]已到达");
            String jsCode = DocumentUtil.getString(modelNodeDoc,"mergeCode");
            // With no mergeCode, indoc keeps the data of the stream that arrived last, and the
            // caches are still cleared.
            if(StringUtils.isNotBlank(jsCode)){
                // The set is parsed again because removeAll above emptied it when every node had
                // arrived.
                mergeNodeIdsSet = CommonUtil.splitAsSet(mergeNodeList);
                HashMap<String,List<Document>> mergeNodeResultDocs = new HashMap<>();
                for(String mergeNodeId:mergeNodeIdsSet){
                    //取用合并节点缓存的数据流
                    List<Document> mergeDocs = (List<Document>) ETLTransactionNodeDataCacheService.getNodeCacheData(engine.getProcessId(), engine.getTransactionId(),mergeNodeId);
                    mergeNodeResultDocs.put(mergeNodeId,mergeDocs);
                }
                // The engine id joins process id and node id, so every merge node in a process
                // gets its own key for the dynamic code. The script receives the engine, the map
                // of cached batches and an empty result list, and must add its output to that
                // list.
                String engineId = engine.getProcessId()+"_"+nodeId;
                List<Document> resultDocs = new ArrayList<>();
                DynamicCodeUtil.invoke(engineId,jsCode,"run",new Object[]{engine,mergeNodeResultDocs,resultDocs});
                indoc.put(ETLConstantUtil.DATAKEY,resultDocs);
                ETLDataTagsUtil.addDataSourceTags(nodeId, "", "", indoc);
            }
        }
        //处理结束后，删除本节点合并的数据流的缓存
        Set<String> cachedNodeIds = CommonUtil.splitAsSet(mergeNodeList);
        cachedNodeIds.add(currentSourceNodeId);
        for(String mergeNodeId:cachedNodeIds){
            ETLTransactionNodeDataCacheService.removeNodeCacheData(engine.getProcessId(),engine.getTransactionId(),mergeNodeId);
        }
        //处理结束
        return endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
                          Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,gotoNextNodeFlag);
        //执行节点结束处理
        saveInsNodes(engine,insNode);
        // startNode always passes true, so a completed merge moves on to the next router; false
        // only saves the instance and returns "1".
        if(gotoNextNodeFlag){
            //执行下一个路由节点扭转
            return engine.goToNextRouter(modelNodeDoc,insNode,indoc,null,assertFlag);
        }else{
            return "1";
        }
    }
}
