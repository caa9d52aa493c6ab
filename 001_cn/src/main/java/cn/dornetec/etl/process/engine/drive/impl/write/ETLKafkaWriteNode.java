/*
 * Publishes the node's input document to a Kafka topic as an ETL process step, optionally to a
 * fixed partition, then waits on the returned futures and routes to the next node. startNode reads
 * settings from modelNodeDoc, loads or creates the instance entry, and sends either one message or
 * one message per slice of the data list. The futures are resolved inside the try, so a failed
 * send reaches the catch and produces a failure document. On success, the topic, partition and
 * offset of the last sent record are added to the output. executeAssertion and assertAction then
 * decide whether to stop or let endNode save the entry and route onward.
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
import cn.dornetec.mqbus.util.kafka.KafkaProducerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.bson.Document;

/**
 * Kafka生产者节点
 */
@BeanConfig(
        appId = "etl",
        beanId = "etl.drive.kafkaWriteNode",
        beanName = "Kafka生产者节点",
        beanType = "Service",
        singleton = true,
        autowired = true,
        hotMode = true
)
public class ETLKafkaWriteNode extends AbsETLBaseNodeDrive {

    @SuppressWarnings("unchecked")
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String topic = modelNodeDoc.getString("topic");//订阅主题名称
        // A blank quantity becomes 0 and selects the single-message branch. The parse runs before
        // the try block, so a non-numeric value throws out of startNode instead of producing the
        // failure output.
        long quantity = StringUtils.isNotBlank(modelNodeDoc.getString("quantity"))
                ? Long.parseLong(modelNodeDoc.getString("quantity"))
                : 0;//批量插入数量
        String jsonPath = modelNodeDoc.getString("jsonPath");//发送消息json表达式
        String dbConnId = modelNodeDoc.getString("dbConnId");//数据连接地址ID
        String assertAction = modelNodeDoc.getString("assertAction");//带断言的流程控制
        //消息分区
        String partition = StringUtils.isNotBlank(modelNodeDoc.getString("partition")) ? modelNodeDoc.getString("partition") : "";
        // A missing data key gives an empty list, so batch mode then sends nothing.
        List data = !indoc.containsKey("data") ? new ArrayList<>() : (List) indoc.get("data");

        //从实例库中取数
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        boolean exceptionFlag = false;
        //设置开始节点状态
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        try {
            String body = "";
            List<Document> collect = new ArrayList<>();
            // In a compensation run both the body and the data list come from the stored input
            // document, and the JsonPath expression is not applied to that body. Batch slices are
            // still wrapped in a copy of the current indoc.
            if (engine.getCompensateRuningStatus()) {//当前为补偿流程
                body = JsonUtil.doc2Json(insNode.getTmpIndoc());
                data = !insNode.getTmpIndoc().containsKey("data") ? new ArrayList<>() : (List) insNode.getTmpIndoc().get("data");
            } else {
                body = JsonUtil.doc2Json(indoc);
                if (StringUtils.isNotBlank(jsonPath)) {
                    Document varDoc = new Document();
                    varDoc.putAll(engine.getRequestDocument());
                    varDoc.putAll(indoc);
                    // The string form of the JsonPath result replaces the whole body.
                    body = JsonPathUtil.readJsonPath(body, jsonPath).toString();//JsonPath书写表达式
                }
            }
            Future<RecordMetadata> metadataFuture = null;
            List<Future<RecordMetadata>> sentFutures = new ArrayList<>();
            if (quantity != 0) {
                Document newIndoc = new Document();
                newIndoc.putAll(indoc);
                // With 5 records and quantity 2, three messages are sent carrying 2, 2 and 1
                // records. metadataFuture ends as the third send's future, so the output's
                // partition and offset describe that last message. A negative quantity makes limit
                // throw on the first pass, which the catch handles.
                for (int i = 0; i < data.size(); i += quantity) {
                    //分组取得的数据,skip为跳过的条数，limit是要取的个数
                    collect = (List<Document>) data.stream().skip(i).limit(quantity).collect(Collectors.toList());
                    //加工分组数据后传送给主数据
                    newIndoc.put("data", collect);
                    // Re-serializing on each pass limits each message to its own slice while the
                    // other keys of indoc stay unchanged.
                    body = JsonUtil.doc2Json(newIndoc);
                    if (StringUtils.isNotBlank(jsonPath)) {
                        Document varDoc = new Document();
                        //在此消息中加入参数
                        varDoc.putAll(engine.getRequestDocument());
                        varDoc.putAll(indoc);
                        body = JsonPathUtil.readJsonPath(body, jsonPath).toString();//JsonPath书写表达式
                    }
                    //发送消息
                    if (StringUtils.isBlank(partition)){
                        // Each send returns a future, and every one is kept and checked below.
                        metadataFuture = KafkaProducerUtils.getInstance(dbConnId).sendOneMessage(topic, body);
                    }else {
                        // Integer.valueOf throws NumberFormatException for a non-integer
                        // partition, and the catch turns it into the failure output.
                        metadataFuture = KafkaProducerUtils.getInstance(dbConnId).sendOneMessage(topic, body, Integer.valueOf(partition));
                    }
                    sentFutures.add(metadataFuture);
                    ETLProcessDebugLogUtil.log(engine, "调试", "成功发送" + collect.size() + "条" + body);
                }
            } else {
                //发送消息
                if (StringUtils.isBlank(partition)){
                    // The single send's future is not added to sentFutures; it is resolved by the
                    // metadataFuture get below instead.
                    metadataFuture = KafkaProducerUtils.getInstance(dbConnId).sendOneMessage(topic, body);
                }else {
                    metadataFuture = KafkaProducerUtils.getInstance(dbConnId).sendOneMessage(topic, body, Integer.valueOf(partition));
                }
                ETLProcessDebugLogUtil.log(engine, "调试", "消息发送成功:" + body);
            }
            // Blocks until every record is acknowledged. A failed send surfaces here as an
            // ExecutionException and is handled by the catch.
            for (Future<RecordMetadata> sentFuture : sentFutures) {
                sentFuture.get();
            }
            // In batch mode this re-reads the last future, which was already resolved above. It is
            // null only when batch mode had no data; then nothing was sent and the output gets
            // state true with no topic, partition or offset.
            RecordMetadata recordMetadata = metadataFuture == null ? null : metadataFuture.get();

            indoc.put("state", true);
            if (recordMetadata != null) {
                indoc.put("topic", recordMetadata.topic());
                indoc.put("partition", recordMetadata.partition());
                indoc.put("offset", recordMetadata.offset());
            }
            //开始结束节点结果数量统计,只统计提交成功的数据
            insNode.setResultCode(1);
            // Both counts take the engine's count over the output document, which still holds the
            // original data list, so they do not count messages.
            insNode.setInsertSuccessCount(engine.getDataTotalCount(indoc));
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

        // Only an exceptionAssert of "0" combined with a caught exception fails the assertion. Any
        // other setting yields 1 even after a failed send.
        if (exceptionAssert.equals("0") && exceptionFlag) {
            return 0; //如果异常断言，设置处理结果不成功（断言失败）
        } else {
            return 1;
        }
    }
}
