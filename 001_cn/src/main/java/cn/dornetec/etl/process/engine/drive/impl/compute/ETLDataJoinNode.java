/*
 * Joins two incoming data streams, A and B, at one node. Each call brings one side's batch,
 * identified from the source markers on indoc. If either configured stream has not yet reached its
 * end node, the batch is cached under this join node's id and the call returns "1". Once both have
 * arrived, the cached batch and the current batch are handed to a left, inner or Cartesian join
 * implementation. The result replaces the data in indoc and is trimmed to the configured columns.
 * The batch is then routed on through endNode.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.base.IETLBaseComputeEngine;
import cn.dornetec.etl.process.engine.drive.impl.compute.impl.DataCartesianJoinComputeImpl;
import cn.dornetec.etl.process.engine.drive.impl.compute.impl.DataInnerJoinComputeImpl;
import cn.dornetec.etl.process.engine.drive.impl.compute.impl.DataLeftJoinComputeImpl;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLTransactionNodeDataCacheService;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 数据join节点解析与处理的实现
 *
 */
@BeanConfig(appId = "etl",beanId = "etl.drive.dataJoinNode",beanName = "多表JOIN运算节点",beanType = "Service",
        autowired = true,singleton = true,hotMode = true)
public class ETLDataJoinNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine,Document modelNodeDoc,Document indoc,Document params,
                            int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String joinType = modelNodeDoc.getString("joinType");
        String sourceTableNodeId_a = modelNodeDoc.getString("sourceNodeId_a");
        String sourceTableNodeId_b = modelNodeDoc.getString("sourceNodeId_b");
        // When no stream node ids are set, they default to the table source node ids, so the
        // arrival check below works either way.
        String sourceStreamNodeId_a = DocumentUtil.getString(modelNodeDoc,"sourceStreamNodeId_a",sourceTableNodeId_a);
        String sourceStreamNodeId_b = DocumentUtil.getString(modelNodeDoc,"sourceStreamNodeId_b",sourceTableNodeId_b);
        String mergeNodeList = sourceStreamNodeId_a+","+sourceStreamNodeId_b;
        String prevNodeId = indoc.getString(ETLConstantUtil.SOURCE_PREV_NODEID);
        String sourceNodeId = indoc.getString(ETLConstantUtil.SOURCE_NODEID);
        String currentTableName="";
        // A batch counts as side A if its source node matches sourceNodeId_a, or if its previous
        // node matches stream A; anything else is treated as B. For example, with sourceNodeId_a
        // "n1", a batch whose SOURCE_NODEID is "n1" is A. sourceNodeId_a must be present, or
        // equalsIgnoreCase throws.
        if(sourceTableNodeId_a.equalsIgnoreCase(sourceNodeId)||sourceStreamNodeId_a.equalsIgnoreCase(prevNodeId)){
            //当前来的是A表的数据
            currentTableName = "A";
        }else{
            currentTableName = "B";
        }
        ETLProcessNodeInstanceEntry insNode =engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        if(insNode==null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
        List<Document> newIndocs = engine.getData(indoc);
        List<Document> resultDocs = new ArrayList<>();
        if(StringUtils.isNotBlank(mergeNodeList)) {
            /*
            * 仅当A与B两个数据源，同时运行到当前节点，才可以进行指定的join运算
            * */
            Set<String> mergeNodeIdsSet = CommonUtil.splitAsSet(mergeNodeList);
            Set<String> allArrivedNodeIds = engine.getEndNodeIds();
            mergeNodeIdsSet.removeAll(allArrivedNodeIds);
            // The set difference leaves only the stream ids that have not reached their end. The
            // waiting batch is cached under the join node's own id, not its source id. The first
            // side to arrive is therefore the one fetched from the cache when the second side
            // comes.
            if(mergeNodeIdsSet.size()>0){
                //两个表的数据还在运算中，当前节点需要等待
                //当前的数据需要缓存
                ETLTransactionNodeDataCacheService.addNodeCacheData(engine.getProcessId(), engine.getTransactionId(),nodeId, newIndocs);
                ETLProcessDebugLogUtil.log(engine,"调试","节点需要继续等待未到达join的节点:"+mergeNodeIdsSet);
                saveInsNodes(engine,insNode);
                return "1";
            }
            ETLProcessDebugLogUtil.log(engine,"调试","所有合并节点["+mergeNodeList+"]已到达,合并类型:"+joinType);
            //当前数据保存的节点，如果是A则去取B的结果，如果反之则是B则取A的结果
            //取缓存中两个数据进行join的运算
            engine.clearData(indoc);
            try {
                IETLBaseComputeEngine computeEngine = null;
                // Matching is case-insensitive. A joinType other than the three names leaves
                // computeEngine null, so the compute call fails and is logged and rethrown by the
                // catch below.
                if(joinType.equalsIgnoreCase("leftjoin")){
                    computeEngine = (IETLBaseComputeEngine) BeanFactory.getBean(DataLeftJoinComputeImpl.class);
                }else if(joinType.equalsIgnoreCase("innerjoin")){
                    computeEngine = (IETLBaseComputeEngine) BeanFactory.getBean(DataInnerJoinComputeImpl.class);
                }else if(joinType.equalsIgnoreCase("cartesianjoin")){
                    computeEngine = (IETLBaseComputeEngine) BeanFactory.getBean(DataCartesianJoinComputeImpl.class);
                }
                List<Document> docs_a,docs_b;
                // The current batch fills its own side and the other side comes from the cache.
                // For example, if A was cached first and B arrives now, then docs_b is the new
                // batch and docs_a is read from the cache.
                if(currentTableName.equalsIgnoreCase("A")){
                    docs_a =newIndocs;
                    docs_b = (List<Document>) ETLTransactionNodeDataCacheService.getNodeCacheData(engine.getProcessId(), engine.getTransactionId(),nodeId);
                }else{
                    docs_b =newIndocs;
                    docs_a = (List<Document>) ETLTransactionNodeDataCacheService.getNodeCacheData(engine.getProcessId(), engine.getTransactionId(),nodeId);
                }
                // A null side means nothing was cached for this node, for example when both
                // arrivals were identified as the same side. The error names the missing stream.
                if(docs_a==null){
                    throw new Exception("错误,Join节点("+nodeId+")未发现A表的数据流("+sourceStreamNodeId_a+")");
                }
                if(docs_b==null){
                    throw new Exception("错误,Join节点("+nodeId+")未发现B表的数据流("+sourceStreamNodeId_b+")");
                }
                resultDocs =computeEngine.compute(engine,modelNodeDoc,docs_a,docs_b);
                //为结果数据添加数据源标签
                ETLDataTagsUtil.addDataSourceTags(nodeId, indoc.getString(ETLConstantUtil.SOURCE_DATASOURCEID), indoc.getString(ETLConstantUtil.SOURCE_TABLENAME), indoc);
                indoc.put(ETLConstantUtil.DATAKEY,resultDocs);
            } catch (Exception e) {
                ExceptionUtil.log(e);
                throw e;
            }finally {
                //当前数据缓存清理其中之一，即可
                ETLTransactionNodeDataCacheService.removeNodeCacheData(engine.getProcessId(),engine.getTransactionId(),nodeId);
            }
        }
        // resultDocs is the same list that was put into indoc, so removing fields here changes the
        // data that is routed onward.
        formatDataFields(resultDocs,modelNodeDoc);
        //处理结束
        return endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);
    }

    /**
     * Keeps only fields whose names, compared in uppercase, appear as a colId in the tableColumns
     * JSON array. For example, colIds "id" and "Name" allow ID and NAME, so a row {id, name, age}
     * loses age. If tableColumns is blank, rows are left untouched.
     */
    private void formatDataFields(List<Document> dataDocs, Document modelNodeDoc) {
        String tableColumns = DocumentUtil.getString(modelNodeDoc,"tableColumns");
        if(StringUtils.isNotBlank(tableColumns)){
            List<Document> colDocs = JsonUtil.jsonArray2docs(tableColumns);
            HashSet<String> allFields = new HashSet<String>();
            for(Document colDocItem:colDocs){
                allFields.add(colDocItem.getString("colId").toUpperCase());
            }
            for(Document dataDoc:dataDocs){
                // Removal goes through the key set iterator, so fields are dropped from the
                // Document itself without breaking the loop.
                Iterator<String> iterator = dataDoc.keySet().iterator();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    if(!allFields.contains(key.toUpperCase())){
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine,Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
                          Document indoc,Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,gotoNextNodeFlag);
        //执行节点结束处理
        saveInsNodes(engine,insNode);
        // The join path always passes true here; a false flag stops after the instance is saved
        // and returns "1".
        if(gotoNextNodeFlag){
            //执行下一个路由节点扭转
            return engine.goToNextRouter(modelNodeDoc,insNode,indoc,null,assertFlag);

        }else{
            return "1";
        }
    }


}
