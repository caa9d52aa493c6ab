/*
 * Runs a configured shell script either on the local machine or on a remote host over SSH, and
 * stores the outcome in the incoming document for later nodes. startNode substitutes variables
 * into the script, picks the local or remote path by runType, and turns any exception into an
 * error document that replaces indoc. The assertion is then evaluated in every case. A failed
 * assertion with assertAction "1" saves the instance and returns "0"; otherwise endNode saves and
 * routes onward. Local runs store the trimmed command output under the key named by the result
 * setting, and remote runs store the exit status.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@SuppressWarnings("rawtypes")
@BeanConfig(appId = "etl", beanId = "etl.drive.shellCmdNode", beanName = "执行Shell脚本", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLShellExecuterNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String shellCode = modelNodeDoc.getString("shellCode");
        String directory = modelNodeDoc.getString("directory");
        String assertAction = modelNodeDoc.getString("assertAction");
        String jsonPath= modelNodeDoc.getString("result");
        String ip= DocumentUtil.getString(modelNodeDoc,"ip");
        String userName=DocumentUtil.getString(modelNodeDoc,"sshuserid");
        String password=DocumentUtil.getString(modelNodeDoc,"sshpwd");
        int timeout=DocumentUtil.getInteger(modelNodeDoc,"sshtimeout");
        // The default "1" runs locally; any other value takes the SSH path.
        String runType= DocumentUtil.getString(modelNodeDoc,"runType","1");
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine, modelNodeDoc, insNode,indoc);
        // Substitution uses a copy of indoc with the engine's global variables laid over it.
        // Globals therefore win on shared names, and indoc itself is not changed.
        Document varDoc=new Document(indoc);
        varDoc.putAll(engine.getGlobalVariable());
        shellCode = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, shellCode, varDoc,true);
        boolean exceptionFlag = false;
        try {
            if(runType.equals("1")){
                execLocalShell(engine,shellCode,directory,indoc,jsonPath);
            } else{
                execRemoteShell(indoc,shellCode,ip,userName,password,timeout,jsonPath);
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // A fresh document replaces indoc. The assertion and the following nodes then see
            // state false, errcode 500, the message and an empty list instead of any earlier
            // fields.
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("errcode", 500);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());
        } finally {
            // This runs after both success and failure, so the assertion always sees the final
            // indoc.
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            if (assertFlag == 0 && "1".equals(assertAction)) {
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        return endNode(engine, modelNodeDoc,insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode,indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc,null, assertFlag);
    }


    /**
     * 方法返回结果处理，表示是否断言
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        // With exceptionAssert "0", an exception fails the assertion outright. With any other
        // setting, the error document still goes through assertCode.
        if (exceptionAssert.equals("0") && exceptionFlag) {
            //如果发生异常强制为断言未通过
            return 0;
        }
        String assertCode = DocumentUtil.getString(modelNodeDoc,"assertCode");
        if (StringUtils.isNotBlank(assertCode)) {
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
            // The script result must be an integer string, such as "1" for pass or "0" for fail.
            return Integer.parseInt(result);
        } else {
            return 1;
        }
    }

    /**
     * 执行本地Shell脚本
     */
    private void execLocalShell(IETLBaseProcessEngine engine,String shellCode,String directory,Document indoc,String jsonPath) throws Exception{
        // split treats "\r" and "\n" each as separators and drops empty pieces. Each line becomes
        // one argument of a single process, so "ls\n-l" runs ls with -l rather than two commands.
        String[] cmdArray= StringUtils.split(shellCode,"\r\n");
        List<String> commandList=new ArrayList<>();
        for(String cmd:cmdArray){
            commandList.add(cmd);
        }
        ProcessBuilder processBuilder = new ProcessBuilder(commandList);
        if(StringUtils.isNotBlank(directory)){
            File file=new File(directory);
            processBuilder.directory(file);
        }
        // Merging stderr into stdout lets one stream carry all output, so error text also ends up
        // in the stored result.
        processBuilder.redirectErrorStream(true);
        Process process =processBuilder.start();
        String result= CommonUtil.streamToString(process.getInputStream(),"utf-8").trim();
        ETLProcessDebugLogUtil.log(engine,"","Shell执行结果为:"+result);
        // Strips one pair of enclosing quotes. substringBetween returns the text between the first
        // two quote characters, so "\"abc\"" becomes abc.
        if(result.startsWith("\"") && result.endsWith("\"")){
            result= StringUtils.substringBetween(result,"\"");
        }
        indoc.put(jsonPath,result);
        // The output has already been read to its end. The exit code is not used; only the output
        // is stored.
        process.waitFor();
    }

    /**
     * 执行远程机器Shell脚本
     */
    private void execRemoteShell(Document indoc,String shell,String ip,String username, String password,int timeout,String jsonPath) throws Exception {
        // Stays -1 when no exit status is available after the wait.
        int ret = -1;
        Connection conn = null;
        try{
            conn = new Connection(ip);
            conn.connect();
            boolean r = conn.authenticateWithPassword(username, password);
            if (!r) {
                // Thrown to startNode, which turns it into the error document.
                throw new Exception("登录远程机器失败" + ip);
            }
            Session session = conn.openSession();
            session.execCommand(shell);
            //等待命令返回退出状态
            session.waitForCondition(32, timeout);
            Integer exitStatus = session.getExitStatus();
            if (exitStatus != null) {
                ret = exitStatus;
            }
            indoc.put(jsonPath,ret);
        } finally {
            // The connection is closed even when login or the command fails.
            if (conn != null) {
                conn.close();
            }
        }
    }
}
