/*
 * Runs the JDBC write step of an ETL process node and routes the process onward. startNode loads
 * or creates the node's instance record and hands the write to the bean named
 * "ETLJdbcWriteNodeService". The debug log and the assertion then read the insert, update and
 * delete counts from that record. An exception is turned into a failure document, and
 * executeAssertion decides pass or fail. A failure with assertAction "1" ends the node and stops
 * the process; otherwise endNode saves the record and asks the engine router for the next step.
 */
package cn.dornetec.etl.process.engine.drive.impl.write;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.base.IETLBaseWriteDataEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/***
 *
 * @Description:输出数据表的节点引擎
 */

@BeanConfig(appId = "etl",
        beanId = "etl.drive.jdbcWriteNode",
        beanName = "通过JDBC输出数据",
        beanType = "Service",
        autowired = true,
        singleton = true,
        hotMode = true)
public class ETLJdbcWriteNode extends AbsETLBaseNodeDrive {

    /**
     * Returns "0" when a failed assertion stops the process, otherwise the router's result from
     * endNode. The incoming assertFlag only reaches super.startNode before the assertion result
     * replaces it.
     */
    public String startNode(IETLBaseProcessEngine engine,
                            Document modelNodeDoc,
                            Document indoc,
                            Document params,
                            int assertFlag,
                            boolean returnResultFlag) throws Exception{
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag,returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");

        String assertAction = modelNodeDoc.getString("assertAction");

        // Reuses the record stored for this transaction and node; a fresh entry is made only when
        // none is stored.
        ETLProcessNodeInstanceEntry insNode= engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if(insNode==null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
        // Saved before the write runs, so the started status is recorded even if the write fails.
        saveInsNodes(engine,insNode);
        boolean exceptionFlag = false;
        try{
            // The writer is looked up by name on every call; an exception from the lookup, the
            // cast or execute goes to the catch block.
            IETLBaseWriteDataEngine jdbcWriteNodeService =(IETLBaseWriteDataEngine) BeanFactory.getBean("ETLJdbcWriteNodeService");
            jdbcWriteNodeService.execute(engine,modelNodeDoc,insNode,indoc);
            // The three per-operation count lines are written only when engine.getDebug() is true.
            if(engine.getDebug()) {
                ETLProcessDebugLogUtil.log(engine,"调试","提示:插入结果为,成功:"+insNode.getLastInsertSuccessCount()+",失败:"+insNode.getLastInsertFailedCount());
                ETLProcessDebugLogUtil.log(engine,"调试","提示:更新结果为,成功:"+insNode.getLastUpdateSuccessCount()+",失败:"+insNode.getLastUpdateFailedCount());
                ETLProcessDebugLogUtil.log(engine,"调试","提示:删除结果为,成功:"+insNode.getLastDeleteSuccessCount()+",失败:"+insNode.getLastDeleteFailedCount());
            }
        }catch(Exception e){
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // Replacing indoc means the assertion script and endNode receive this failure document
            // with an empty data list.
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("nodeId", nodeId);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());
            insNode.setResultCode(0);
            engine.setResultMsg(e.getMessage());
        } finally {
            // Runs after both success and a caught exception; exceptionFlag tells executeAssertion
            // which case it is.
            assertFlag = executeAssertion(engine, modelNodeDoc, insNode,indoc,exceptionFlag);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId,String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+",成功写入数据量:"+insNode.getLastTotalSuccessCount()+",失败数量:"+insNode.getLastTotalFailedCount()+",断言结果为:"+(assertFlag==1?"成立":"失败"));
            if(assertFlag==0&& "1".equals(assertAction)) {
                // Marks the node ended before saving, since returning "0" here skips endNode.
                insNode.setCurrentStatus("end");
                saveInsNodes(engine,insNode);
                engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
                return "0";
            }
        }

        // Reached only when the assertion passed or assertAction is not "1".
        return endNode(engine, modelNodeDoc, insNode, indoc, params,assertFlag, true);
    }

    /**
     * Lets the base class finish the node, saves the record, then returns the engine router's
     * choice of next step for assertFlag.
     */
    public String endNode(IETLBaseProcessEngine engine,Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag, boolean gotoNextNodeFlag) throws Exception{
        super.endNode(engine, modelNodeDoc, insNode, indoc, params,assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine,insNode);
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }

    /**
     * Returns 0 at the first failing check: a caught exception when exceptionAssert is "0", then
     * failures counted by writeErrorAssert, then the user script; with no failure and no script it
     * returns 1.
     */
    private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,Document indoc,boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc,"exceptionAssert"); //异常断言
        String writeErrorAssert = DocumentUtil.getString(modelNodeDoc,"writeErrorAssert"); // 写入数据断言
        //1.执行系统内置的断言
        if(exceptionAssert.equals("0")&&exceptionFlag) return 0;
        //写入断言 1：是否存在插入或更新或删除失败,2:是否存在插入或更新失败
        if(writeErrorAssert.equals("1")&&insNode.getLastTotalFailedCount()>0) return 0;
        // Mode "2" sums only insert and update failures, e.g. 1 failed insert plus 0 failed
        // updates gives 1, so the node fails.
        if(writeErrorAssert.equals("2")&&(insNode.getLastInsertFailedCount()+insNode.getLastUpdateFailedCount())>0) return 0;
        //2、执行用户自定义的断言代码
        String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");
        if(StringUtils.isNotBlank(assertCode)){
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
            // A non-integer script result throws NumberFormatException out of the finally block in
            // startNode.
            return Integer.parseInt(result);
        }
        return 1;
    }
}
