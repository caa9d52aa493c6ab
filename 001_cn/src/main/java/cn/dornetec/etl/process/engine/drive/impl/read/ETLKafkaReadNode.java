/*
 * Reads messages from one or more Kafka topics through a consumer keyed by server and node, turns
 * each message into row documents, and hands them to the next node. startNode loads or creates the
 * node's instance record and marks it started. It then parses every received message and stores
 * the rows under the data key of indoc. Any failure is caught and replaced by a failure document.
 * executeAssertion then decides whether the run stops here with "0" or continues through endNode,
 * which saves the instance record and routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.read;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.mqbus.util.kafka.KafkaConsumerUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * kafka消费节点，读取所配置topic中的消息并转换为数据行传给后续节点
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.kafkaReadNode", beanName = "Kafka消费者节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLKafkaReadNode extends AbsETLBaseNodeDrive {
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);

        String nodeId = modelNodeDoc.getString("pNodeId");
        String topic = modelNodeDoc.getString("topic");
        String jsonPath = modelNodeDoc.getString("jsonPath");
        String dbConnId = modelNodeDoc.getString("dbConnId");
        // The topic setting may hold several names separated by commas, while the full unsplit
        // string is what gets written back to indoc later.
        List<String> topics= CommonUtil.splitAsList(topic, ",");
        String assertAction = modelNodeDoc.getString("assertAction");

        // Reuses the instance record already stored for this transaction and node, so one record
        // is updated per node; a fresh one is built only when none exists.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if(insNode==null)
            insNode = new ETLProcessNodeInstanceEntry();
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        List<Document> readDocs = new ArrayList<Document>();
        boolean exceptionFlag = false;

        try {

            // The client id joins the current server id and the node's model id, e.g. server "s1"
            // and node "n7" give "s1-n7", so each node on each server consumes under its own id.
            String clientId= ServerContext.getCurrentServerId()+"-"+modelNodeDoc.getString("id");
            KafkaConsumerUtils consumerUtilsInstance =KafkaConsumerUtils.getInstance(dbConnId,topics,clientId);
            // Every received message body is parsed before anything is forwarded.
            List<String> allJsonDatas = consumerUtilsInstance.getKafkaData();
            for(String jsonStr:allJsonDatas){
                if(StringUtils.isNotBlank(jsonPath)){
                    // The value selected by the path is cast to String, so a non-string result
                    // throws; it must also be shaped like a JSON array. Either failure lands in
                    // the catch block and fails the whole batch.
                    String jsonValue =(String)JsonPathUtil.readJsonPath(jsonStr,jsonPath);
                    if(jsonValue.startsWith("[")&&jsonValue.endsWith("]")) {
                        readDocs.addAll(JsonUtil.jsonArray2docs(jsonValue));
                    }else{
                        throw new Exception("返回的数据格式不正确必须是json数组:[{data1,data2}]");
                    }

                }else{
                    // Without a path, a bare array becomes rows directly and an object carrying
                    // the data key contributes that list. Any other object is one row, and text
                    // that is neither array nor object is wrapped as a single row under
                    // responseBody.
                    if(jsonStr.startsWith("[")&&jsonStr.endsWith("]"))
                        readDocs.addAll(JsonUtil.jsonArray2docs(jsonStr));
                    else if(jsonStr.startsWith("{")&&jsonStr.endsWith("}")){
                        Document doc = JsonUtil.json2doc(jsonStr);
                        if(doc.containsKey(ETLConstantUtil.DATAKEY))
                            readDocs.addAll(doc.getList(ETLConstantUtil.DATAKEY, Document.class));
                        else
                            readDocs.add(doc);
                    }else{
                        Document newdoc=new Document();
                        newdoc.put("responseBody",jsonStr);
                        readDocs.add(newdoc);
                    }

                }
            }

            // Reached only when every message parsed.
            indoc.put(ETLConstantUtil.DATAKEY, readDocs);
            indoc.put("state", true);
            indoc.put("topic", topic);

            insNode.setResultCode(1);
            insNode.setTotalReadCount(readDocs.size());
        }catch(Exception e){
            ExceptionUtil.log(e);
            exceptionFlag = true;

            // The incoming document is replaced, so rows parsed so far and all upstream keys are
            // dropped. Downstream sees only state false, the node id, the message and an empty
            // data list.
            indoc = new Document();
            indoc.put("state",false);
            indoc.put("nodeId",nodeId);
            indoc.put("msg",e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());

            insNode.setResultCode(0);
            ETLProcessDebugLogUtil.log(engine, "调试","kafka消息接收失败:"+indoc.toJson());
        }finally{
            // Runs on success and failure alike. When the assertion fails and assertAction is "1",
            // returning "0" here saves the record, skips endNode and stops the process.
            assertFlag=executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            if(assertFlag==0&&"1".equals(assertAction)){//终止流程后面的所有执行
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
                return "0"; //终止流程运行
            }
        }
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }


    /**
     * startNode always passes true here; with false the record is still saved but nothing is
     * routed and "1" is returned.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        if(gotoNextNodeFlag){
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }else{
            return "1";
        }
    }

    /**
     * Returns 0 only when exceptionAssert is "0" and the read failed, so an empty batch read
     * without error still yields 1.
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        if(exceptionAssert.equals("0") && exceptionFlag)
            return 0;
        return 1;
    }

}
