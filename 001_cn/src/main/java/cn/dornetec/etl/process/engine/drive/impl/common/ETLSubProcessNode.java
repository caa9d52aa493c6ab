/*
 * Runs another ETL process as one step of the current process and turns its outcome into this
 * node's assertion result. startNode builds a fresh engine and copies the parent's global
 * variables, request and compensation status into it. It then starts the sub-process on the same
 * indoc and merges the sub-process's global variables back into the parent. Success or failure
 * decides whether the run stops here or moves on through endNode, which saves the instance record
 * and routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.common;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLProcessEngineUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "etl.drive.subProcessNode", beanName = "子任务节点驱动", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLSubProcessNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,
                            Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String subProcessId = DocumentUtil.getString(modelNodeDoc, "subProcessId");
        String assertAction = modelNodeDoc.getString("assertAction");
        String subProcessFailed = DocumentUtil.getString(modelNodeDoc, "subProcessFailed");
        String inDataFlag = DocumentUtil.getString(modelNodeDoc, "inDataFlag", "0");
        String outDataFlag = DocumentUtil.getString(modelNodeDoc, "outDataFlag", "0");
        IETLBaseProcessEngine subEngine;
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }

        // With inDataFlag "0", the default, the rows are cleared first, so the sub-process starts
        // without the parent's data.
        if (inDataFlag.equals("0")) {
            engine.clearData(indoc);
        }
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        try {
            subEngine = ETLProcessEngineUtil.getProcessEngine();
            // The child engine starts with a copy of the parent's global variables plus three
            // parent* keys that identify the calling process.
            subEngine.getGlobalVariable().putAll(engine.getGlobalVariable());
            subEngine.getGlobalVariable().put("parentProcessName", engine.getProcessNodeConfig().getConfigName());
            subEngine.getGlobalVariable().put("parentProcessId", engine.getProcessNodeConfig().getProcessId());
            subEngine.getGlobalVariable().put("parentTransactionId", engine.getTransactionId());
            subEngine.setRequestDocument(engine.getRequestDocument());
            subEngine.setRequestBody(engine.getRequestBody());
            subEngine.setCompensateRuningStatus(engine.getCompensateRuningStatus());
            // indoc is passed as is, so the data count logged below is read from the same document
            // the sub-process ran on.
            Document subProcessResultDoc = subEngine.start(subProcessId, indoc, null);
            ETLProcessDebugLogUtil.log(engine, "调试", "子流程返回的变量:" + subEngine.getGlobalVariable());
            ETLProcessDebugLogUtil.log(engine, "调试", "子流程返回的数据量:" + engine.getDataTotalCount(indoc));
            // Points the thread's log file back to this process's id after the sub-process run.
            AppContext.setThreadLogFileName(engine.getProcessId() + ".log");
            // Sub-process values overwrite parent values with the same key. The RESULT_INDOC entry
            // is then removed from the parent's global variables.
            engine.getGlobalVariable().putAll(subEngine.getGlobalVariable());
            engine.getGlobalVariable().remove(ETLConstantUtil.RESULT_INDOC);
            if (outDataFlag.equals("0")) {
                engine.clearData(indoc);
            }
            // A missing resultCode counts as 1, success. The code is stored in the global
            // variables under this node's id for later nodes to read.
            int resultCode = subProcessResultDoc.getInteger("resultCode", 1);
            engine.getGlobalVariable().put(nodeId, resultCode);
            if (resultCode == 1) {
                assertFlag = 1;
            } else if (subProcessFailed.equals("1")) {
                assertFlag = 1;
            } else {
                assertFlag = 0;
            }
        } catch (Exception e) {
            assertFlag = 0;
            ExceptionUtil.log(e);
        }
        // With assertAction "1", a failure saves the instance and returns "0" without calling
        // endNode, so no further node is routed to.
        if (assertFlag == 0 && "1".equals(assertAction)) {
            saveInsNodes(engine, insNode);
            engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
            return "0";
        }
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
                          ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag,
                          boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        // When gotoNextNodeFlag is false, the node is only recorded and "1" is returned.
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            return "1";
        }
    }

}
