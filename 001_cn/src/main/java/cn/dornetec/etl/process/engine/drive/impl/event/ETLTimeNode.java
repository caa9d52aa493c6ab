/*
 * Pauses a process for a configured time and counts how often the node has run. The wait value is
 * stored on the instance record, and a maxLoopCount setting turns the run count into an assertion
 * result. Only the "sleep" type, which is also used when timeType is blank, actually blocks the
 * thread; every other type goes straight to endNode.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@SuppressWarnings("rawtypes")
@BeanConfig(appId = "etl", beanId = "etl.drive.timeNode", beanName = "定时器节点驱动", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLTimeNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String timeType = DocumentUtil.getString(modelNodeDoc, "timeType");
        if(StringUtils.isBlank(timeType)){
            timeType="sleep";
        }
        int second = DocumentUtil.getInteger(modelNodeDoc,"second");
        String assertAction = modelNodeDoc.getString("assertAction");
        int currentNodeRunNumber = engine.getProcessNodeHistoryDao().getCount(engine.getTransactionId(), nodeId);
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        insNode.setTimeNodeSecond(second);

        setStartNodeStatus(engine, modelNodeDoc,insNode, indoc);
        if (engine.getDebug()) {
            ETLProcessDebugLogUtil.log(engine, "调试", "第(" + (currentNodeRunNumber + 1) + ")次运行定时节点");
        }
        int maxLoopCount = DocumentUtil.getInteger(modelNodeDoc,"maxLoopCount");
        if (maxLoopCount != 0) {
             //说明运行超过最大次数
             if ((currentNodeRunNumber+1)> maxLoopCount) {
                    //超过最大循环次数，断言失败
                    engine.addNodeAssertResult(nodeId, "0");
                    assertFlag = 0;
             } else {
                    engine.addNodeAssertResult(nodeId, "1");
                    assertFlag = 1;
             }
             // Only assertAction "1" stops the process here. Otherwise a failed flag is passed on
             // to endNode.
             if (assertFlag==0 && "1".equals(assertAction)) {
                    saveInsNodes(engine, insNode);
                    engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                    return "0";
              }
        }
        if(timeType.equalsIgnoreCase("sleep")){
              //sleep方式，单位毫秒
            if(second>0){
                if(currentNodeRunNumber==0){
                  //第一次运行才写入
                   engine.getProcessInstanceDao().saveInsNodes(insNode);
               }
               // Thread.sleep takes milliseconds, so "second" is used as milliseconds: 5000 waits
               // five seconds.
               Thread.sleep(second);
            }
            return endNode(engine, modelNodeDoc,insNode, indoc, params, assertFlag, true);
        } else{
            return endNode(engine, modelNodeDoc,insNode, indoc, params, assertFlag, true);
        }
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode,indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        // startNode always passes true in this file, so the "1" branch is not reached from here.
        if(gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc,null, assertFlag);
        } else{
            return "1";
        }
    }
}
