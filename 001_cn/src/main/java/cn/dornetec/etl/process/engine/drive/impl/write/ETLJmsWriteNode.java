/*
 * Publishes the node's input document to a JMS queue or topic as one ETL process step, then
 * records the outcome on the node's instance entry and routes to the next node. startNode reads
 * the send settings from modelNodeDoc and loads or creates the instance entry. It then sends the
 * whole document once or, when quantity is set, once per slice of the data list. Any failure in
 * the send section becomes a failure output document. executeAssertion then sets the assertion
 * flag, and unless a failed assertion with assertAction "1" stops the run, endNode saves the entry
 * and asks the engine to route onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.write;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.mqbus.util.jms.JmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * JMS生产者节点
 */
@BeanConfig(
        appId = "etl",
        beanId = "etl.drive.jmsWriteNode",
        beanName = "JMS生产者节点",
        beanType = "Service",
        singleton = true,
        autowired = true,
        hotMode = true
)
public class ETLJmsWriteNode extends AbsETLBaseNodeDrive {

    @SuppressWarnings("unchecked")
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,
                            int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String topic = modelNodeDoc.getString("topic");//订阅主题名称
        String topicType = modelNodeDoc.getString("topicType");//主题类型
        String jsonPath = modelNodeDoc.getString("jsonPath");//发送消息json表达式
        String dbConnId = modelNodeDoc.getString("dbConnId");//数据连接地址ID
        String assertAction = modelNodeDoc.getString("assertAction");//带断言的流程控制
        // A blank or missing quantity becomes 0, which selects the single-message branch. Parsing
        // happens before the try block, so a non-numeric value throws out of startNode instead of
        // producing the failure output.
        long quantity = StringUtils.isNotBlank(modelNodeDoc.getString("quantity")) ? Long.parseLong(modelNodeDoc.getString("quantity"))
                : 0;//批量插入数量

        // A missing data key gives an empty list, so batch mode then sends nothing and records
        // zero sent messages.
        List data = !indoc.containsKey("data") ? new ArrayList<>() : (List)indoc.get("data");
        // The entry is looked up by transaction id and node id so a compensation run can reuse the
        // stored temporary input document; a fresh entry is used when none exists.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        //设置开始节点状态
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        String body = "";
        // In a compensation run the body comes from the input document stored on the instance
        // entry instead of the current one. Only the single-message branch uses body; the batch
        // branch always slices the current indoc.
        if (engine.getCompensateRuningStatus()) {//当前为补偿流程
            body = JsonUtil.doc2Json(insNode.getTmpIndoc());
        } else {
            body = JsonUtil.doc2Json(indoc);
        }
        boolean exceptionFlag = false;
        try {
            //批量发送
            if (quantity != 0) {
                int successCount = 0;
                Document newIndoc = new Document();
                // newIndoc is a shallow copy whose data key is overwritten on each pass, so every
                // message carries the other top-level keys of indoc unchanged.
                newIndoc.putAll(indoc);
                String newBody = "";
                // Each pass takes the next quantity records. With 5 records and quantity 2, i runs
                // 0, 2, 4 and sends slices of 2, 2 and 1, so three messages go out and
                // successCount ends at 3. A negative quantity makes limit throw on the first pass
                // when data is non-empty, which lands in the catch.
                for (int i = 0; i < data.size(); i += quantity) {
                    //分组取得的数据,skip为跳过的条数，limit是要取的个数
                    List<Document> collect = (List<Document>) data.stream().skip(i).limit(quantity).collect(Collectors.toList());
                    //加工分组数据后传送给主数据
                    newIndoc.put("data", collect);
                    newBody = JsonUtil.doc2Json(newIndoc);
                    if (StringUtils.isNotBlank(jsonPath)) {
                        // The JsonPath expression is evaluated against the whole serialized
                        // document, and the string form of its result becomes the message body.
                        newBody = JsonPathUtil.readJsonPath(newBody, jsonPath).toString();//JsonPath书写表达式
                    }
                    //发送消息
                    if (topicType.equals("queue")) {
                        // Reached only when topicType equals "queue"; any other value takes the
                        // topic send, and a null topicType throws in the test and is handled by
                        // the catch.
                        JmsUtil.sendQueueMessage(dbConnId, topic, newBody);
                    } else {
                        JmsUtil.sendTopicMessage(dbConnId, topic, newBody);
                    }
                    ETLProcessDebugLogUtil.log(engine, "调试", "成功发送" + collect.size() + "条" + newBody);
                    successCount++;
                }
                // The recorded insert count is the number of messages sent, not the number of
                // records; the single-message branch records 1.
                insNode.setInsertSuccessCount(successCount);
            } else {
                if (StringUtils.isNotBlank(jsonPath)) {
                    body = JsonPathUtil.readJsonPath(body, jsonPath).toString();//JsonPath书写表达式
                }
                if (topicType.equals("queue")) {
                    JmsUtil.sendQueueMessage(dbConnId, topic, body);
                } else {
                    JmsUtil.sendTopicMessage(dbConnId, topic, body);
                }
                ETLProcessDebugLogUtil.log(engine, "调试", "消息发送成功:" + body);
                insNode.setInsertSuccessCount(1);
            }
            indoc.put("state", true);
            indoc.put("topic", topic);
            //开始结束节点结果数量统计,只统计提交成功的数据
            insNode.setResultCode(1);
            // This count comes from the engine's count over the output document, which still holds
            // the full data list, so it is not a per-message count.
            insNode.setLastInsertSuccessCount(engine.getDataTotalCount(indoc));
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // Reassigning the local indoc leaves the caller's document untouched; the failure
            // document is what the assertion and endNode receive.
            indoc = new Document();//当发生异常时ETL活动节点输出为空文档。
            indoc.put("state", false);//执行状态
            indoc.put("nodeId", nodeId);//服务ID
            indoc.put("msg", e.getMessage());//服务执行消息
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());//主数据表
            insNode.setResultCode(0);
            ETLProcessDebugLogUtil.log(engine, "调试", "消息发送失败:" + indoc.toJson());
        } finally {
            //处理完毕执行断言.
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag);
            insNode.setAssertResult(assertFlag);
            //将断言结果添加到引擎中。
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            //如果断言失败则断言输出路由失败,根据断言操作,判断是否继续执行
            if (assertFlag == 0 && "1".equals(assertAction)) {//主动断言失败,停止执行
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    /**
     * 结束工作
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
                          Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        //写入实例节点
        saveInsNodes(engine, insNode);
        // startNode always passes true here, so it always routes through the engine.
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            return "1";
        }
    }

    /**
     * 结束断言
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert"); //异常断言action。
        // Only an exceptionAssert of "0" combined with a caught exception fails the assertion. A
        // failed send with any other exceptionAssert still yields 1, and routing continues.
        if (exceptionAssert.equals("0") && exceptionFlag) {
            return 0; //如果异常断言，设置处理结果不成功（断言失败）
        } else {
            return 1;
        }
    }
}
