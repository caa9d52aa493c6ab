/*
 * Blocks a process step until a directory, searched recursively, holds at least one file that
 * passes the configured extension and name filters, then publishes the matching paths. startNode
 * fills process variables into the directory path, loads or creates the node's instance record,
 * and polls readFilePath, sleeping between empty scans. The found list goes into indoc under the
 * configured variable name and into engine variables keyed by the node id, where a later node such
 * as the move-file node can read it. An exception replaces indoc with an error document.
 * executeAssertion then decides whether the flow stops here or endNode routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.file;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 监听文件目录读取目录下的所有文件
 */
@BeanConfig(appId = "etl",beanId = "etl.drive.monitorFileNode",beanName = "监听文件目录读取目录下的所有文件",beanType = "Service",autowired = true,singleton = true, hotMode = true)
public class ETLMonitorFileNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        //获取流程传递的参数
        String nodeId = modelNodeDoc.getString("pNodeId");
        String assertAction= modelNodeDoc.getString("assertAction");
        String monitorFilePath = modelNodeDoc.getString("monitorFilePath");
        //要读取文件内容的字段名,读取的文件路径列表保存到此变量中
        String fileVariableId = DocumentUtil.getString(modelNodeDoc,"fileVariableId",ETLConstantUtil.NODE_READ_FIELLIST);
        List<String> monitorFileList = new ArrayList<>();
        // Pause in milliseconds between empty scans, passed to Thread.sleep, so a negative value
        // throws and lands in the catch block, and zero re-scans at once.
        int sleep = DocumentUtil.getInteger(modelNodeDoc,"sleep");
        Document varDoc = this.getParamsVariantDoc(engine,indoc,false);
        monitorFilePath =  ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,monitorFilePath,varDoc);
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        if(null==insNode) insNode = new ETLProcessNodeInstanceEntry();
        setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
        int totalFileCount = 0;
        boolean exceptionFlag = false;
        try {
            saveInsNodes(engine, insNode);
            ETLProcessDebugLogUtil.log(engine,"调试","开始监听文件目录:"+monitorFilePath);
            // There is no limit on attempts: the method leaves this loop only when a scan finds
            // files or an exception is thrown.
            while (true) {
                monitorFileList = readFilePath(engine,modelNodeDoc,monitorFilePath);
                if (monitorFileList.size() > 0) {
                    totalFileCount = monitorFileList.size();
                    indoc.put("totalFileCount",monitorFileList.size());
                    engine.put(nodeId + "_" + fileVariableId,monitorFileList);
                    engine.put(nodeId + "_totalFileCount",monitorFileList.size());
                    indoc.put(fileVariableId,monitorFileList);
                    insNode.setTotalReadCount(monitorFileList.size());
                    ETLProcessDebugLogUtil.log(engine,"调试","监听到的文件列表:"+monitorFileList);
                    break;
                } else {
                    Thread.sleep(sleep);
                }
            }
        }catch (Exception e){
            // Replacing indoc drops the variables written in the loop, so downstream nodes see
            // state false, errcode 500, the message and an empty data list.
            ExceptionUtil.log(e);
            exceptionFlag = true;
            indoc = new Document();
            indoc.put("state",false);
            indoc.put("errcode",500);
            indoc.put("msg",e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY,new ArrayList<>());
        } finally {
            //执行断言
            assertFlag = executeAssertion(engine,modelNodeDoc,indoc,exceptionFlag, totalFileCount);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId,String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+",读取文件数量:"+totalFileCount+",断言结果为:"+ (assertFlag == 1 ? "成立":"失败"));

            if (assertFlag == 0) {
                //如果断言失败,执行的动作
                if("1".equals(assertAction)){//终止流程
                    // With assertAction "1" the record is saved here and "0" returned from within
                    // finally, so endNode and routing are skipped.
                    saveInsNodes(engine,insNode);
                    engine.setResultMsg(nodeId +":断言失败，终止流程运行!");
                    return "0";
                }
            }
        }
        return this.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);
    }

    private List<String> readFilePath(IETLBaseProcessEngine engine, Document modelNodeDoc,String monitorFilePath) {
        List<String> readFileList = new ArrayList<>();
        //读取的是目录,需要读取目录下的文件并形成文件列表变量
        String fileNameRule= modelNodeDoc.getString("fileNameRule");
        String fileExtension = DocumentUtil.getString(modelNodeDoc,"fileExtension");
        String fileExtensionArray[] = null;
        // Without an extension setting the array stays null, which FileUtils.listFiles treats as
        // all files; the text is split on commas only, e.g. "csv,txt", so spaces stay part of each
        // extension.
        if(!StringUtils.isBlank(fileExtension)){
            fileExtensionArray = fileExtension.split(",");
        }
        // The true flag searches subdirectories as well.
        Collection<File> files = FileUtils.listFiles(new File(monitorFilePath), fileExtensionArray, true);
        for (File file : files) {
            //过滤掉不需要的文件
            if(StringUtils.isNotBlank(fileNameRule)){
                //有文件名过滤规则,需要进行过滤
                if(fileNameRule.startsWith("^")){//正则表达式
                    // A rule starting with ^ is a regular expression that must match the whole
                    // file name, e.g. ^data_\d+\.csv accepts data_7.csv but not data_7.csv.bak;
                    // any other rule is a plain substring test on the name.
                    boolean isMatch = Pattern.matches(fileNameRule,file.getName());
                    if(!isMatch){
                        continue;
                    }
                }else{//包含关系判断
                    if(!file.getName().contains(fileNameRule)){
                        continue;
                    }
                }
            }
            // getPath keeps the prefix given in monitorFilePath, so a relative directory yields
            // relative paths.
            readFileList.add(file.getPath());
        }
        return readFileList;
    }

    /**
     * 切换到下一步
     */
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,gotoNextNodeFlag);
        this.saveInsNodes(engine,insNode);
        // Routes to the next node whatever gotoNextNodeFlag is; the flag only reaches the
        // superclass.
        return engine.goToNextRouter(modelNodeDoc,insNode,indoc,null, assertFlag);
    }

    /**
     * 执行断言
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,boolean exceptionFlag,int totalFileCount) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc,"exceptionAssert");
        // Returns 0 only when exceptionAssert is "0" and an exception occurred; every other case,
        // including an exception with any other setting, gives 1.
        if(exceptionAssert.equals("0") && exceptionFlag){
            //执行过程发生了异常,断言失败
            return 0;
        }
        return 1;
    }
}
