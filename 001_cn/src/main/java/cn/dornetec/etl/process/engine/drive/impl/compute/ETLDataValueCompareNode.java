/*
 * Compares two data streams that meet at this node, either by text equality or by comparing
 * numeric sums, and publishes a boolean result. startNode runs once per arriving stream. While
 * either configured source has not yet arrived, it caches the incoming rows under the process,
 * transaction and node ids, saves the node instance and returns "1" without moving on. When the
 * second stream arrives, it pulls the cached rows back as the other side, computes the result,
 * clears the cache and calls endNode, which saves the node instance and routes to the next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.compute;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLTransactionNodeDataCacheService;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/***
 *    Title: ETL
 *    Description:数据值对比
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.dataValueCompareNode", beanName = "双流数据值对比节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLDataValueCompareNode extends AbsETLBaseNodeDrive {

    //差异计算结果字段id
    private String differenceCountFieldId = "DifferenceCount";

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        // The boolean outcome is stored under this key, or under "compareResult" when the node
        // model gives none.
        String resultFieldId = DocumentUtil.getString(modelNodeDoc, "resultFieldId", "compareResult");
        //比对类型
        String equalType = modelNodeDoc.getString("equalType");
        //字段id 1
        String fieldId_a = modelNodeDoc.getString("fieldId_a");
        //字段id 2
        String fieldId_b = modelNodeDoc.getString("fieldId_b");
        //来源id1
        String sourceNodeId_a = modelNodeDoc.getString("sourceNodeId_a");
        //来源id 2
        String sourceNodeId_b = modelNodeDoc.getString("sourceNodeId_b");
        //检查是否所有来源都到达
        String mergeNodeList = sourceNodeId_a + "," + sourceNodeId_b;
        // The stream that triggered this call decides which side the fresh rows fill; any source
        // other than sourceNodeId_a is treated as side B.
        String currentNodeId = indoc.getString(ETLConstantUtil.SOURCE_NODEID);//当前数据来源节点id
        String currentTableName = "";//当前合并数据源所在表名
        if (sourceNodeId_a.equalsIgnoreCase(currentNodeId)) {
            currentTableName = "A";
        } else {
            currentTableName = "B";
        }
        // An instance saved by the earlier waiting call is reloaded here, so both calls work on
        // the same node instance.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            //创建一个流程节点实例
            insNode = new ETLProcessNodeInstanceEntry();
        }
        //设置节点的起始状态
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        //获取所有到达本节点的数据
        List<Document> newIndocs = engine.getData(indoc);
        // mergeNodeList always contains a comma, so this check passes even when either source id
        // is missing.
        if (StringUtils.isNotBlank(mergeNodeList)) {
            Set<String> mergeNodeIdsSet = CommonUtil.splitAsSet(mergeNodeList);
            Set<String> allArrivedNodeIds = engine.getEndNodeIds();//所有已到达本节点的节点
            // Removing the arrived ids leaves only the sources still outstanding; a non-empty
            // remainder means the other stream has not arrived yet.
            mergeNodeIdsSet.removeAll(allArrivedNodeIds);
            if (mergeNodeIdsSet.size() > 0) {
                ETLTransactionNodeDataCacheService.addNodeCacheData(engine.getProcessId(), engine.getTransactionId(), nodeId, newIndocs);
                //log
                ETLProcessDebugLogUtil.log(engine, "调试", "节点需要继续等待未到达本节点的数据流:" + mergeNodeIdsSet);
                //保存实例节点
                saveInsNodes(engine, insNode);
                // Returning "1" without calling endNode keeps the flow parked here until the other
                // stream calls in.
                return "1";
            } else {
                //log
                ETLProcessDebugLogUtil.log(engine, "调试", "所有数据流节点[" + mergeNodeList + "]已到达");
                //进行差异计算
                boolean resultFlag = false;
                List<Document> docs_a;
                List<Document> docs_b;
                String value_a = "";
                String value_b = "";
                double total_a = 0, total_b = 0;
                // Only one side arrives live; the other comes back from the cache filled by the
                // waiting call, so the cache must still hold it at this point.
                if (currentTableName.equalsIgnoreCase("A")) {
                    docs_a = newIndocs;
                    docs_b = (List<Document>) ETLTransactionNodeDataCacheService.getNodeCacheData(engine.getProcessId(), engine.getTransactionId(), nodeId);
                } else {
                    docs_b = newIndocs;
                    docs_a = (List<Document>) ETLTransactionNodeDataCacheService.getNodeCacheData(engine.getProcessId(), engine.getTransactionId(), nodeId);
                }
                // With "*" the side's text starts as the JSON of all its rows; in a text
                // comparison each row's field value is still appended after it.
                if (fieldId_a.equals("*")) {
                    value_a = DocumentUtil.docs2Json(docs_a);
                }
                // Types containing ">" or "<" sum the field as doubles across rows, and every
                // other type concatenates the field values as text. For example, A rows holding 3
                // and 4 total 7, and a single B row of 5 makes "A>B" true.
                if (equalType.contains(">") || equalType.contains("<")) {
                    for (Document doc_a : docs_a) {
                        total_a += DocumentUtil.getDoubleIgnoreCase(doc_a, fieldId_a);
                    }
                } else {
                    for (Document doc_a : docs_a) {
                        value_a += DocumentUtil.getStringByKeysIgnoreCase(doc_a, fieldId_a);
                    }
                }

                if (fieldId_b.equals("*")) {
                    value_b = DocumentUtil.docs2Json(docs_b);
                }
                if (equalType.contains(">") || equalType.contains("<")) {
                    for (Document doc_b : docs_b) {
                        total_b += DocumentUtil.getDoubleIgnoreCase(doc_b, fieldId_b);
                    }
                } else {
                    for (Document doc_b : docs_b) {
                        value_b += DocumentUtil.getStringByKeysIgnoreCase(doc_b, fieldId_b);
                    }
                }
                // The text comparison is order-sensitive and uses no separator, so A values
                // "1","23" and B values "12","3" both give "123" and count as equal. A type
                // matching none of the five branches leaves the result false.
                if (equalType.equals("A=B")) {
                    resultFlag = value_a.equals(value_b);
                } else if (equalType.equals("A>B")) {
                    resultFlag = total_a > total_b;
                } else if (equalType.equals("A>=B")) {
                    resultFlag = total_a >= total_b;
                } else if (equalType.equals("A<B")) {
                    resultFlag = total_a < total_b;
                } else if (equalType.equals("A<=B")) {
                    resultFlag = total_a <= total_b;
                }
                // The result goes both to the engine and to the outgoing document, so routing and
                // later nodes can read it.
                engine.put(resultFieldId, resultFlag);
                indoc.put(resultFieldId, resultFlag);
                if (equalType.contains(">") || equalType.contains("<")) {
                    // Continuing the earlier example, 7 minus 5 writes 2 here; the cached rows are
                    // cleared right after, so a later run starts empty.
                    indoc.put(differenceCountFieldId, total_a - total_b);
                }
                //清除暂存数据
                ETLTransactionNodeDataCacheService.removeNodeCacheData(engine.getProcessId(), engine.getTransactionId(), nodeId);
            }
        }
        // Reached only on the completing call; endNode is told to move on to the next node.
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        // Base bookkeeping runs before the instance is saved, so the saved instance reflects it.
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        //保存实例节点
        saveInsNodes(engine, insNode);
        // With the flag set, the router's result is returned; otherwise "1" stops the flow at this
        // node.
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            return "1";
        }
    }

}
