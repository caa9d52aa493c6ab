/*
 * Runs a grouping aggregation over the current data batch and then routes the batch on to the next
 * node. startNode reads the grouping settings from the model node and picks one DocumentsSortUtil
 * operation by groupbyType. It then marks the node as started and calls endNode. endNode saves the
 * node instance and asks the engine for the next router.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentsSortUtil;

import java.util.List;

import org.bson.Document;

/**
 * 分组运算节点解析与处理的实现
 *
 */
@BeanConfig(appId = "etl",beanId = "etl.drive.dataGroupbyNode",beanName = "数据分组运算",beanType = "Service",
        autowired = true,singleton = true,hotMode = true)
public class ETLDataGroupbyNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,
                            int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String groupbyType = modelNodeDoc.getString("groupbyType");
        String groupbyFieldIds = modelNodeDoc.getString("groupbyFieldIds");
        String groupbyComputeFieldId = modelNodeDoc.getString("groupbyComputeFieldId");
        String computeResultFieldId = modelNodeDoc.getString("computeResultFieldId");
        String totalFieldId = modelNodeDoc.getString("totalFieldId");
        // The instance record for this node in the current transaction is reused if it exists;
        // otherwise a fresh entry is created, so the status and save steps below always have an
        // object to work on.
        ETLProcessNodeInstanceEntry insNode =engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        if(insNode==null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        //直接通过分组与排序函数进行处理即可
        List<Document> dataDocs = engine.getData(indoc);
        // groupbyType "1" passes only the group fields and totalFieldId; "2" to "5" also pass the
        // field to compute and the result field. Any other value skips grouping and leaves the
        // data as it is. A missing groupbyType makes equals throw a NullPointerException before
        // anything else happens. The return values of these calls are not kept.
        if(groupbyType.equals("1")){
            //分组汇总
            DocumentsSortUtil.groupByTotal(dataDocs,groupbyFieldIds,totalFieldId);
        }else if(groupbyType.equals("2")){
            //分组合计
            DocumentsSortUtil.groupBySum(dataDocs,groupbyFieldIds,groupbyComputeFieldId,totalFieldId,computeResultFieldId);
        }else if(groupbyType.equals("3")){
            //分组均值
            DocumentsSortUtil.groupByAvg(dataDocs,groupbyFieldIds,groupbyComputeFieldId,totalFieldId,computeResultFieldId);
        }else if(groupbyType.equals("4")){
            //分组最小值
            DocumentsSortUtil.groupByMin(dataDocs,groupbyFieldIds,groupbyComputeFieldId,totalFieldId,computeResultFieldId);
        }else if(groupbyType.equals("5")){
            //分组最大值
            DocumentsSortUtil.groupByMax(dataDocs,groupbyFieldIds,groupbyComputeFieldId,totalFieldId,computeResultFieldId);
        }
        // Status is set only after grouping has run. endNode is then called with gotoNextNodeFlag
        // true, so a batch that reaches this line always continues to the next router.
        setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
        //处理结束
        return endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine,Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
                          Document indoc,Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,gotoNextNodeFlag);
        //执行结束处理，处理消息与状态等；
        saveInsNodes(engine,insNode);
        // The false branch only applies to callers that pass false; it saves the instance and
        // returns "1" without routing further.
        if(gotoNextNodeFlag){
            //执行下一个节点
            return engine.goToNextRouter(modelNodeDoc,insNode,indoc,null,assertFlag);
        }else{
            return "1";
        }
    }


}
