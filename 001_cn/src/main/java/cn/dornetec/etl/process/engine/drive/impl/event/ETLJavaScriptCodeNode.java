/*
 * Runs a process node whose model holds JavaScript text, calling its execute entry through
 * DynamicCodeUtil with the engine, model node, input document and an empty string. The flow
 * mirrors the Java code node: instance lookup, compensation check, start marking, script run, and
 * endNode only when the script's result text is "1". During a compensation run a node with
 * skipCompensateFlag 1 is routed past without running the script.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(
        appId = "etl",
        beanId = "etl.drive.javaScriptCodeNode",
        beanName = "JavaScript脚本节点驱动器",
        beanType = "Service",
        autowired = true,
        singleton = true,
        hotMode = true)
public class ETLJavaScriptCodeNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        //获取流程模型节点ID
        String nodeId = modelNodeDoc.getString("pNodeId");
        //查询实例节点
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (Objects.isNull(insNode)) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        //补偿处理
        String compensateNodeResult = compensateNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag);
        if (!compensateNodeResult.equals("3")) {
            //节点已处理过，表示节点会在补偿处理中结束
            return compensateNodeResult;
        }
        //设置节点启动状态
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

        String code = DocumentUtil.getString(modelNodeDoc, "code");
        // Blank code skips the script and the node ends normally.
        if (StringUtils.isNotBlank(code)) {
            // Joins process id and node id, e.g. "p1" and "n3" give "p1_n3", so the same script in
            // two nodes gets different ids.
            String engineId = engine.getProcessId() + "_" + nodeId;
            Object r = DynamicCodeUtil.invoke(engineId, code, "execute", new Object[]{engine, modelNodeDoc, indoc, ""});
            String result = r.toString();
            ETLProcessDebugLogUtil.log(engine, "调试", "JavaScript脚本节点(" + nodeId + ")执行结果:" + result);
            // Any result other than "1" returns "0" without calling endNode, so nothing is saved
            // or routed here.
            if (!result.equals("1")) {
                return "0";
            }
        }
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String compensateNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag) throws Exception {
        // Skipping hands the router's result back to startNode before the node is marked started.
        if (engine.getCompensateRuningStatus() && DocumentUtil.getInteger(modelNodeDoc, "skipCompensateFlag") == 1) {
            //补偿运行中且勾选跳过该节点的补偿
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            //不跳过，继续正常执行节点
            return "3";
        }
    }


    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,
                          int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        // Saved before routing so the instance record is written before control passes to the
        // router.
        saveInsNodes(engine, insNode);
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }
        return "1";
    }
}
