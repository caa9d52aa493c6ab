/*
 * Writes the node's input document to MongoDB by delegating to the bean registered as
 * ETLMongoWriteNodeService, then applies the node's assertion rules and routes to the next node.
 * startNode loads or creates the instance entry and has the write service execute against it.
 * Afterwards it reads the success and failure counts from that entry for logging and for
 * executeAssertion. A thrown exception replaces the output with a failure document. If the
 * assertion fails and assertAction is "1", the entry is saved and the run stops; otherwise endNode
 * saves it and routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.write;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.base.IETLBaseWriteDataEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.util.ArrayList;

import org.bson.Document;

/**
 * MongoDB输出节点
 */
@BeanConfig(
        appId = "etl",
        beanId = "etl.drive.mongoDbWriteNode",
        beanName = "MongoDB输出节点",
        beanType = "Service",
        singleton = true,
        autowired = true,
        hotMode = true
)
public class ETLMongoDbWriteNode extends AbsETLBaseNodeDrive {

    @SuppressWarnings("unchecked")
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,
                            int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);

        String nodeId = modelNodeDoc.getString("pNodeId");
        String assertAction = modelNodeDoc.getString("assertAction");//带断言的流程控制

        // The entry is looked up by transaction id and node id; a new entry is used when none is
        // stored.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }

        //设置开始节点状态
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        boolean exceptionFlag = false;
        try {
            // The write service is fetched on every call, and the cast requires the bean to
            // implement IETLBaseWriteDataEngine; a ClassCastException here is handled by the
            // catch.
            IETLBaseWriteDataEngine mongoWriteNodeService = (IETLBaseWriteDataEngine) BeanFactory.getBean("ETLMongoWriteNodeService");
            mongoWriteNodeService.execute(engine, modelNodeDoc, insNode, indoc); //执行底层MongoDB写入

            // Nothing on this success path sets a result code or a state key itself; the counts
            // logged are those left on insNode after execute.
            if (engine.getDebug()) {//调试状态
                ETLProcessDebugLogUtil.log(engine, "调试", "提示:更新、插入结果成功数量:" + insNode.getLastUpdateSuccessCount() + ",失败数量:" + insNode.getLastUpdateFailedCount());
                ETLProcessDebugLogUtil.log(engine, "调试", "提示:删除成功数量:" + insNode.getLastDeleteSuccessCount() + ",删除失败数量:" + insNode.getLastDeleteFailedCount());
            }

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

        } finally {
            //处理完毕执行断言.
            assertFlag = executeAssertion(engine, modelNodeDoc, insNode, indoc, exceptionFlag);
            insNode.setAssertResult(assertFlag);
            //将断言结果添加到引擎中。
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));

            // This call is not gated by engine.getDebug(), so the totals and assertion outcome are
            // logged on every run, including after a failure.
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + ",成功写入数据量:" + insNode.getLastTotalSuccessCount() + ",失败数量:"
                    + insNode.getLastTotalFailedCount() + ",断言结果为:" + (assertFlag == 1 ? "成立" : "失败"));
            //如果断言失败则断言输出路由失败,根据断言操作,判断是否继续执行
            if (assertFlag == 0 && "1".equals(assertAction)) {//主动断言失败,停止执行
                //写入实例节点
                saveInsNodes(engine, insNode);
                // Returning from finally skips endNode, so no next router is taken and the caller
                // receives "0".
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
        // gotoNextNodeFlag is passed to the superclass but not checked here, so this node always
        // routes onward.
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }

    /**
     * 结束断言
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
                                 Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert"); //异常断言action。
        String writeErrorAssert = DocumentUtil.getString(modelNodeDoc, "writeErrorAssert");//数据写入异常断言


        // Checks run in order and the first match decides: an exception with exceptionAssert "0",
        // then writeErrorAssert "1" with any total failures, then "2" with insert or update
        // failures. Under "2", delete failures alone do not fail the assertion: 0 insert, 0 update
        // and 3 delete failures give 1.
        if (exceptionAssert.equals("0") && exceptionFlag) {
            return 0; //如果异常断言，设置处理结果不成功（断言失败）
        } else if (writeErrorAssert.equals("1") && insNode.getLastTotalFailedCount() > 0) {//write
            return 0;
        } else if (writeErrorAssert.equals("2") &&
                (insNode.getLastInsertFailedCount() + insNode.getLastUpdateFailedCount()) > 0) {//Insert&Update
            return 0;
        } else {
            return 1;
        }
    }
}
