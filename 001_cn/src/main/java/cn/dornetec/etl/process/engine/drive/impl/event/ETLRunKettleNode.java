/*
 * Runs a Kettle task as one step of an ETL process flow. startNode builds a map of Kettle
 * parameters from the node's tableColumns list, using rule results, templated values or defaults,
 * and runs a transformation, a job or a repository task depending on taskType. It then works out
 * an assertion result. An exception or a false run result counts as failure. If the assertion
 * fails and assertAction is "1", the node instance is saved and "0" is returned. Otherwise endNode
 * saves the instance and asks the engine to route to the next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLKettleNodeUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "etl.drive.runKettleNode", beanName = "执行Kettle任务节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLRunKettleNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String assertAction = modelNodeDoc.getString("assertAction");
        String tableColumns = DocumentUtil.getString(modelNodeDoc, "tableColumns", "[]");
        String taskType = DocumentUtil.getString(modelNodeDoc, "taskType", "1");
        String ktrFilePath = DocumentUtil.getString(modelNodeDoc, "filePath");
        // The merged variable document is built once and reused, both for the file path here and
        // for every templated column value below.
        Document allVariantDoc = getParamsVariantDoc(engine, indoc, true);
        ktrFilePath = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, ktrFilePath, allVariantDoc);
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        // When the engine has no stored instance for this transaction and node, a fresh entry is
        // used so the status setters and the later save have an object to work on.
        if (insNode == null) insNode = new ETLProcessNodeInstanceEntry();
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

        boolean exceptionFlag = false;  //是否有异常
        boolean runResult = true;
        try {
            Map<String, String> initKettleParam = new HashMap<>();
            List<Document> variableConfigDocs = JsonUtil.jsonArray2docs(tableColumns);
            for (Document vardoc : variableConfigDocs) {
                String colId = vardoc.getString("colId");
                String colValue = vardoc.getString("colValue");
                String ruleId = vardoc.getString("ruleId");
                String ruleParams = DocumentUtil.getString(vardoc, "ruleParams");
                String defaultValue = vardoc.getString("defaultValue");
                if (StringUtils.isNotBlank(ruleId)) {
                    colValue = ETLProcessNodeCommonUtil.runRule(engine, modelNodeDoc, ruleId, indoc, colId, ruleParams);
                    // A rule result of "1" is not passed on as a parameter. A column that indoc
                    // already holds is not passed on from the rule either.
                    if (!colValue.equals("1") && !indoc.containsKey(colId)) {
                        initKettleParam.put(colId, colValue);
                    }
                } else if (StringUtils.isNotBlank(colValue)) {
                    colValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, colValue, allVariantDoc, false);
                    initKettleParam.put(colId, colValue);
                }
                // colValue is reused to hold indoc's value for the column. The default applies
                // only when both indoc and the map lack a non-blank value. Example: colId "a" with
                // no rule, a blank colValue and no "a" in indoc gets defaultValue.
                colValue = DocumentUtil.getString(indoc, colId);
                if (StringUtils.isBlank(colValue) && StringUtils.isBlank(initKettleParam.get(colId))) initKettleParam.put(colId, defaultValue);
            }
            // taskType defaults to "1". Any value other than "1", "2" or "3" runs nothing, and
            // runResult stays true.
            if(taskType.equals("1")){
                runResult = ETLKettleNodeUtil.runKettleTransfer(engine, insNode, initKettleParam, ktrFilePath);
            }else if(taskType.equals("2")){
                runResult = ETLKettleNodeUtil.runKettleJob(engine, insNode, initKettleParam, ktrFilePath);
            }else if(taskType.equals("3")){
                runResult = ETLKettleNodeUtil.runDatabaseRepositoryKtr(engine,insNode,modelNodeDoc,initKettleParam);
            }
        }catch (Exception e){
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // indoc is cleared in place, so every holder of this document sees the error shape.
            indoc.clear();
            indoc.put("state",false);
            indoc.put("errcode",500);
            indoc.put("msg",e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
        }finally {
            // A run that returns false is handled like an exception when the assertion is
            // computed.
            if(!runResult) exceptionFlag = true;
            assertFlag = executeAssertion(engine,modelNodeDoc,indoc, exceptionFlag);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId,String.valueOf(assertFlag));
            // Returning from inside finally skips endNode, so the engine is never routed onward
            // and the flow stops with the result message.
            if (assertFlag == 0 && "1".equals(assertAction)) {
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        return this.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        // startNode always passes true here, so this node routes onward after a successful
        // assertion.
        if(gotoNextNodeFlag) return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        return "1";
    }


    /**
     * 初始化断言结果
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        // With exceptionAssert "0", a failed run returns 0 before any custom assertion code runs.
        // Otherwise a failure can still pass if the assertion code returns 1.
        if (exceptionAssert.equals("0") && exceptionFlag) return 0;
        //执行自定义断言
        String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");
        if (StringUtils.isNotBlank(assertCode)) {
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
            // The script result must parse as an integer, or NumberFormatException propagates out
            // of the finally block in startNode.
            return Integer.parseInt(result);
        } else {
            return 1;
        }
    }


}
