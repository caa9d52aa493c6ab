/*
 * Sends the incoming flow data as one RocketMQ message and records the outcome on the node's
 * instance record. startNode reads topic, tag, sharding key and connection id from the node
 * config, loads or creates the instance entry, builds the message body, then hands off to
 * judgeRocket. judgeRocket sends the message, sets the result code and works out the assertion
 * result in its finally block. startNode then either stops the flow on a failed assertion or calls
 * endNode, which saves the instance and routes to the next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.write;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.mqbus.util.rocketmq.model.P_OnesMqSendDto;
import cn.dornetec.mqbus.util.rocketmq.service.OnesMqSendService;

import com.aliyun.openservices.shade.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

import org.bson.Document;

/**
 * Registered as a singleton service bean and the class has no fields, so per-run state lives only
 * in method locals, the instance entry and the engine.
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.RocketMqOutputNode", beanName = "RocketMq输出",
        beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class RocketMqOutputNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag,
                            boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String tag=modelNodeDoc.getString("tag");
        String topic=modelNodeDoc.getString("topic");
        String jsonPath=modelNodeDoc.getString("jsonPath");
        String dbConnId = modelNodeDoc.getString("dbConnId");
        String assertAction = modelNodeDoc.getString("assertAction");
        IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
        dataSourceConfigDao.getByConfigId(dbConnId);


        // The DTO carries dbConnId as its data source id, and judgeRocket also passes the same id
        // from the node config to sendMessage.
        P_OnesMqSendDto p_onesMqSendDto=new P_OnesMqSendDto();
        p_onesMqSendDto.setTopic(topic);
        p_onesMqSendDto.setTag(tag);
        p_onesMqSendDto.setDataSourceId(dbConnId);
        p_onesMqSendDto.setShardingKey(modelNodeDoc.getString("shardingKey"));

        // Reuses the instance entry already stored for this transaction and node; if none exists a
        // fresh entry is created, so the rest of the method never works on null.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();

        }
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        String body="";
        // In compensation mode the body is rebuilt from the input saved on the instance entry
        // (getTmpIndoc) instead of the current indoc, and no jsonPath is applied.
        if (engine.getCompensateRuningStatus()){
            body= JsonUtil.doc2Json(insNode.getTmpIndoc());
        }else {
            body= JsonUtil.doc2Json(indoc);
            if (StringUtils.isNotBlank(jsonPath)){
                Document varDoc = new Document();
                varDoc.putAll(engine.getRequestDocument());
                varDoc.putAll(indoc);
                // With a jsonPath set, the body becomes only the value found at that path,
                // converted with toString; e.g. a path selecting one field sends that field's
                // value instead of the whole document.
                body=JsonPathUtil.readJsonPath(body,jsonPath).toString();
            }
        }

        p_onesMqSendDto.setMessageContent(body);
        // The send happens inside judgeRocket, so its exceptions reach the node's failure handling.
        judgeRocket(nodeId,body,indoc,p_onesMqSendDto,insNode,engine,assertFlag,returnResultFlag,modelNodeDoc);
        // A failed assertion with assertAction "1" stops the flow; judgeRocket has saved the
        // instance and set the result message.
        if (insNode.getAssertResult() == 0 && "1".equals(assertAction)) {
            return "0";
        }
        // gotoNextNodeFlag is passed as true, so endNode saves the instance and hands control to
        // the engine's next router.
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {


        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);

        // With gotoNextNodeFlag false the instance is still saved, but the flow is not routed and
        // "1" is returned.
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc,null, assertFlag);
        }
        return "1";
    }

    /**
     * Returns 0 only when the node config sets exceptionAssert to "0" and the send threw; e.g.
     * exceptionAssert "0" with a failed send gives 0, the same config with a successful send gives
     * 1, and any other exceptionAssert value gives 1.
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        if (exceptionAssert.equals("0") && exceptionFlag) {
            return 0;
        }
        return 1;
    }



    /**
     * Always returns "0"; startNode ignores the value and reads the outcome from insNode's result
     * code and assertion result instead.
     */
    public String judgeRocket(String nodeId, String body,Document indoc, P_OnesMqSendDto p_onesMqSendDto, ETLProcessNodeInstanceEntry insNode, IETLBaseProcessEngine engine,
                    int assertFlag, boolean returnResultFlag, Document modelNodeDoc){
        boolean exceptionFlag = false;

        try {
            OnesMqSendService.sendMessage(modelNodeDoc.getString("dbConnId"), p_onesMqSendDto);
            indoc.put("state", true);
            indoc.put("topic", p_onesMqSendDto.getTopic());
            indoc.put("partition", p_onesMqSendDto.getTopic());
            indoc.put("Tag", p_onesMqSendDto.getTag());
            //设置节点实例状态
            insNode.setResultCode(1);
            //输出结果
            insNode.setInsertSuccessCount(engine.getDataTotalCount(indoc));
            // Both counts come from the engine's row count of indoc, so one send counts every row
            // it carried.
            insNode.setLastInsertSuccessCount(engine.getDataTotalCount(indoc));

            ETLProcessDebugLogUtil.log(engine, "调试", "消息发送成功:" + body);

        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // The failure document replaces only the local indoc reference; the caller's indoc
            // keeps its content, while executeAssertion in the finally block gets this new
            // document.
            indoc=new Document();
            indoc.put("state",false);
            indoc.put("nodeId", nodeId);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
            //设置节点实例状态
            insNode.setResultCode(0);
            ETLProcessDebugLogUtil.log(engine, "调试", "消息发送失败:" + indoc.toJson());
            // The finally block still runs before this return, so the assertion is evaluated and
            // recorded for failed sends too.
            return "0";
        } finally {
            try {
                // Overwrites the incoming assertFlag; if executeAssertion throws, the caller's
                // assertFlag value is the one recorded.
                assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag);
            } catch (Exception e) {
                e.printStackTrace();
            }
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            // Without assertAction in the node config the flow goes on.
            if (assertFlag == 0 && "1".equals(modelNodeDoc.getString("assertAction"))) {
                try {
                    // The instance is saved here because startNode returns "0" on this path
                    // without calling endNode.
                    saveInsNodes(engine, insNode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
            }
        }
        return "0";
    }


}
