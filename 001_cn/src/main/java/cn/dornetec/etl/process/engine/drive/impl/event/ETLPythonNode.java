/*
 * Runs a Python script as an external process and turns its standard output into the node's
 * result. The script is taken from "pythonFilePath", or, when that is blank, from the
 * variable-expanded "pythonCode" written to a file per process and node. Each entry of "inParams"
 * is expanded and appended as a command-line argument. Any stderr text or thrown exception marks
 * the run as failed with state false and errcode 500. An assertion step then decides whether to
 * stop the flow (when "assertAction" is "1") or move on to the next router.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 功能描述：Python脚本节点
 **/
@BeanConfig(appId = "etl", beanId = "etl.drive.pythonNode", beanName = "执行Python脚本", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLPythonNode extends AbsETLBaseNodeDrive {
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {

        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String pythonCode = modelNodeDoc.getString("pythonCode");
        String pythonFilePath = DocumentUtil.getString(modelNodeDoc, "pythonFilePath");
        String pythonCmd = DocumentUtil.getString(modelNodeDoc, "pythonCmd", "python");
        String inParams = modelNodeDoc.getString("inParams");

        String assertAction = modelNodeDoc.getString("assertAction");

        //初始化节点信息
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        this.setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        // varDoc copies indoc and then overlays the global variables, so a global variable with
        // the same key overrides the document's value.
        Document varDoc = new Document(indoc);
        varDoc.putAll(engine.getGlobalVariable());
        pythonCode = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, pythonCode, varDoc, false);
        boolean exceptionFlag = false;
        try {
            //1、执行Python脚本，获取输入输出
            InputStream is = null;
            InputStream erroris = null;
            List<String> excecmdArray = new ArrayList<>();
            excecmdArray.add(pythonCmd);
            if (StringUtils.isBlank(pythonFilePath)) {
                // Example: process "p1" and node "n2" give ".../python/etl/p1_n2.py". The file is
                // rewritten on every run.
                pythonFilePath = AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.ROOTPATH) + "/python/etl/" + engine.getProcessId() + "_" + nodeId + ".py";

                File file = new File(pythonFilePath);
                FileUtils.writeStringToFile(file, pythonCode, "utf-8");
                pythonFilePath = file.getPath();
            }
            excecmdArray.add(pythonFilePath);

            List<String> inParamsArray = CommonUtil.splitAsList(inParams);
            for (String param : inParamsArray) {
                // Each argument is resolved against varDoc, so arguments can reference both
                // document fields and global variables.
                excecmdArray.add(ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, varDoc, param, varDoc, false));
            }

            String[] execmdStrArray = excecmdArray.toArray(new String[excecmdArray.size()]);
            ETLProcessDebugLogUtil.log(engine, "调试", "执行python命令:" + StringUtils.join(execmdStrArray, " "));
            ProcessBuilder processBuilder = new ProcessBuilder(excecmdArray);
            String directory = "";
            if (StringUtils.isNotBlank(directory)) {
                File file = new File(directory);
                processBuilder.directory(file);
            }
            // stderr is kept separate from stdout so that it can serve as the failure signal
            // checked below.
            processBuilder.redirectErrorStream(false);
            Process process = processBuilder.start();
            is = process.getInputStream();
            // stdout is read to its end before stderr is read.
            String pythonResult = CommonUtil.streamToString(is, "utf-8");
            erroris = process.getErrorStream();
            String errorInfo = CommonUtil.streamToString(erroris, "utf-8");
            // Any stderr output at all counts as a failure, including warnings. The data is
            // cleared and an empty row list is set.
            if (StringUtils.isNotBlank(errorInfo)) {
                exceptionFlag = true;
                engine.clearData(indoc);
                indoc.put("state", false);
                indoc.put("errcode", 500);
                indoc.put("msg", errorInfo);
                ETLProcessDebugLogUtil.log(engine, "调试", "Python执行异常:" + errorInfo);
                indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
            } else {
                process.waitFor();
                // Trailing CR/LF characters are stripped, so "ok\r\n" becomes "ok" before the
                // shape checks.
                if (pythonResult.endsWith("\n")) {
                    pythonResult = StringUtils.stripEnd(pythonResult, "\r\n");
                }
                // Output shaped like an object replaces indoc entirely. Output shaped like an
                // array becomes the rows. Anything else becomes a single row {pythonResult: text}.
                if (pythonResult.startsWith("{") && pythonResult.endsWith("}")) {
                    indoc = JsonUtil.json2doc(pythonResult);
                } else if (pythonResult.startsWith("[") && pythonResult.endsWith("]")) {
                    indoc.put(ETLConstantUtil.DATAKEY, JsonUtil.jsonArray2docs(pythonResult));
                } else {
                    List<Document> docs = new ArrayList<>();
                    Document newdoc = new Document();
                    newdoc.put("pythonResult", pythonResult);
                    docs.add(newdoc);
                    indoc.put(ETLConstantUtil.DATAKEY, docs);
                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // On an exception, indoc is replaced by a fresh document holding only the error
            // fields.
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("errcode", 500);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
        } finally {
            //执行断言以处理异常
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            if (assertFlag == 0 && "1".equals(assertAction)) {
                this.saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    /**
     * 流程节点结束
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        // This ignores gotoNextNodeFlag and always routes to the next router.
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        this.saveInsNodes(engine, insNode);
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }

    /**
     * Returns 0 when "exceptionAssert" is "0" and the run failed. Otherwise it returns the integer
     * result of the JS rule in "assertCode" if one is set, and 1 if none is.
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        if (exceptionAssert.equals("0") && exceptionFlag) {//有异常断言失败
            return 0;
        }
        String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");
        if (StringUtils.isNotBlank(assertCode)) {
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
            return Integer.parseInt(result);
        }
        return 1;
    }


}
