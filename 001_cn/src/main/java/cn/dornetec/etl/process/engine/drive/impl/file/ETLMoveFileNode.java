/*
 * Applies one file action, chosen by actionFlag, to a list of paths: move (0), delete (1), copy
 * (2) or rename by appending text (3). The list comes either from a file list published by an
 * earlier node (fileSourceType 0) or from one configured path (fileSourceType 1), with process
 * variables filled into the source and target paths. Each path is handled in order, with running
 * counts stored on the node instance record; a missing file is only counted and logged. An
 * exception stops the remaining files and replaces indoc with an error document, after which
 * executeAssertion decides whether the flow stops or endNode routes on.
 */
package cn.dornetec.etl.process.engine.drive.impl.file;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 移动文件
 */
@BeanConfig(appId = "etl",beanId = "etl.drive.moveFileNode",beanName = "移动或删除文件",beanType = "Service",autowired = true,singleton = true, hotMode = true)
public class ETLMoveFileNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        //获取流程传递的参数
        String nodeId = modelNodeDoc.getString("pNodeId");
        String actionFlag = modelNodeDoc.getString("actionFlag");//动作,0-移动文件，1-删除文件,2-复制文件,3-重命名
        String fileSourceType = modelNodeDoc.getString("fileSourceType");//文件来源,0-指定节点读取的文件,1-指定固定的源文件路径
        String readFileNodeId = DocumentUtil.getString(modelNodeDoc,"readFileNodeId");
        String sourceFilePath = modelNodeDoc.getString("sourceFilePath");//源文件路径
        String targetFilePath = DocumentUtil.getString(modelNodeDoc,"targetFilePath");
        String assertAction= modelNodeDoc.getString("assertAction");
        String appendStrToFileName = DocumentUtil.getString(modelNodeDoc,"appendStrToFileName");
        //替换流程参数
        Document varDoc = this.getParamsVariantDoc(engine,indoc,false);
        sourceFilePath = ETLSystemVarintUtil.replaceDocumentParams(sourceFilePath,varDoc);
        targetFilePath = ETLSystemVarintUtil.replaceDocumentParams(targetFilePath,varDoc);
        //如果targetFilePath是一个目录,需要判断目录是否存在,如果不存在，需要创建
        if(actionFlag.equals("0") || actionFlag.equals("2")){//移动或复制文件
            File targetFile = new File(targetFilePath);
            if(!targetFile.exists()){
                FileUtils.forceMkdir(targetFile);
            }

            // The separator is needed because destination paths are built by plain concatenation:
            // /data/out becomes /data/out/, then + a.csv gives /data/out/a.csv.
            if(!targetFilePath.endsWith(File.separator)){
                targetFilePath+= File.separator;
            }
        }
        boolean exceptionFlag = false;
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        if(null==insNode) insNode = new ETLProcessNodeInstanceEntry();
        try {
            List<String> filePathList = new ArrayList<>();
            if(fileSourceType.equals("0")){
                // A list stored in indoc under the node id wins; otherwise the engine variable
                // readFileNodeId + "_" + NODE_READ_FIELLIST is used, the key the monitor node
                // writes when its fileVariableId keeps the default.
                if(indoc.containsKey(readFileNodeId)){
                    //从原文档直接获取的文件路径列表
                    filePathList = indoc.getList(readFileNodeId,String.class);
                }else{
                    //从引擎变量中获取指定节点读取的文件路径列表
                    filePathList = (List<String>)engine.get(readFileNodeId+"_"+ ETLConstantUtil.NODE_READ_FIELLIST);
                }
            }else if(fileSourceType.equals("1")){
                // Any other fileSourceType leaves the list empty, so only the no-files message is
                // logged.
                filePathList.add(sourceFilePath);
            }
            // The engine variable may be absent, so filePathList can be null here.
            if(null!=filePathList && filePathList.size() != 0){
                // i counts existing files and x missing ones; each setter gets the running count,
                // so after the loop they hold the totals.
                int i = 0;
                int x = 0;
                for(String filePath : filePathList){
                    File srcFile = new File(filePath);
                    if(srcFile.exists()){
                        i++;
                        // actionFlag values outside 0 to 3, or 3 with a blank appendStrToFileName,
                        // match no branch: the file is counted in i but left untouched.
                        if(actionFlag.equals("0")){
                            File destFile = new File(targetFilePath+srcFile.getName());
                            // commons-io moveFile refuses an existing destination, so a file of
                            // the same name in the target directory is deleted first and thus
                            // overwritten.
                            if(destFile.exists()){
                                LogUtil.info("移动已存在的目标文件:"+destFile.getPath());
                                destFile.delete();
                            }
                            LogUtil.info("移动文件:"+filePath+ " 到新的目的地  "+destFile.getPath());
                            FileUtils.moveFile(srcFile,destFile);
                            insNode.setLastUpdateSuccessCount(i);
                            insNode.setUpdateSuccessCount(i);
                        }else if(actionFlag.equals("1")){
                            LogUtil.info("删除文件:"+filePath);
                            // Files.delete throws if the file cannot be removed, which ends the
                            // loop and takes the catch path.
                            Files.delete(srcFile.toPath());
                            insNode.setLastDeleteSuccessCount(i);
                            insNode.setDeleteSuccessCount(i);
                        }else if(actionFlag.equals("2")){//复制文件
                            File destFile = new File(targetFilePath+srcFile.getName());
                            LogUtil.info("复制文件:"+filePath+"=>"+destFile.getPath());
                            // copyFile overwrites an existing destination; copy, like rename,
                            // records its count through the delete-success setters.
                            FileUtils.copyFile(srcFile,destFile);
                            insNode.setLastDeleteSuccessCount(i);
                            insNode.setDeleteSuccessCount(i);
                        }else if(actionFlag.equals("3") && StringUtils.isNotBlank(appendStrToFileName)){
                             //文件重命名，需要添加指定的字符串
                            String oldFileName = srcFile.getName();
                            String newFileName = oldFileName;
                            // Backslashes become slashes so the directory can be cut at the last /
                            // whatever separator the path used.
                            String newFilePath = srcFile.getPath().replace("\\","/");
                            // The name is split at the first dot: data.part.csv gives base data
                            // and extension part.csv, so appending _bak yields data_bak.part.csv;
                            // a name with no dot ends up with a trailing dot.
                            String extFileName = StringUtils.substringAfter(oldFileName,".");
                            oldFileName = StringUtils.substringBefore(oldFileName,".");
                            // For @{yyyyMMdd} the text before { (here @) is kept, the part between
                            // the braces goes to DateTimeUtil.getNow, and anything after } is
                            // dropped.
                            if(appendStrToFileName.contains("{") && appendStrToFileName.contains("}")){
                                //添加的字符包含时间格式串,例如:@{yyyy-MM-dd}，这样会取当前的时间,格式化后的字符添加到文件名的后面
                                String startStr = StringUtils.substringBefore(appendStrToFileName,"{");
                                String dateTimeStr = StringUtils.substringBetween(appendStrToFileName,"{","}");
                                dateTimeStr = DateTimeUtil.getNow(dateTimeStr);
                                newFileName = oldFileName +startStr+dateTimeStr+"." + extFileName;
                            }else{//直接添加新字符到文件名的后面
                                newFileName = oldFileName +appendStrToFileName+"." + extFileName;
                            }
                            newFilePath =StringUtils.substringBeforeLast(newFilePath,"/")+"/"+newFileName;
                            File destFile = new File(newFilePath);

                            // The renamed file stays in the source file's own directory.
                            srcFile.renameTo(destFile);
                            LogUtil.info("重命名文件:"+filePath+"=>"+destFile.getPath());
                            insNode.setLastDeleteSuccessCount(i);
                            insNode.setDeleteSuccessCount(i);
                        }
                    }else{
                        // Missing files are counted through the update-failed setter and do not
                        // stop the loop.
                        x++;
                        LogUtil.info("文件不存在:"+filePath);
                        insNode.setUpdateFailedCount(x);
                    }
                }
            }else{
                LogUtil.info("未发现要移动的文件!");
            }
           if(filePathList != null){
               // The total counts every listed path, including the missing ones.
               insNode.setTotalInCount(filePathList.size());
           }
        }catch (Exception e){
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // Replacing indoc drops the incoming data; the error document carries state false, the
            // node id and the message, and resultCode 0 marks the record.
            indoc = new Document();
            indoc.put("state",false);
            indoc.put("nodeId",nodeId);
            indoc.put("msg",e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY,new ArrayList<>());
            insNode.setResultCode(0);
        } finally {
            //执行断言
            assertFlag = executeAssertion(engine,modelNodeDoc,insNode,indoc,exceptionFlag);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId,String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+",成功处理的文件数据量:"+insNode.getTotalInCount()+",断言结果为:"+ (assertFlag == 1 ? "成立":"失败"));
            if (assertFlag == 0) {
                //如果断言失败,执行的动作
                if("1".equals(assertAction)){//终止流程
                    // Saving here is needed because returning "0" from finally skips endNode,
                    // which would otherwise save the record.
                    this.saveInsNodes(engine,insNode);
                    engine.setResultMsg(nodeId +":断言失败，终止流程运行!");
                    return "0";
                }
            }
        }
        // Here the start status is set after the files are processed, just before endNode saves
        // the record and routes.
        this.setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
        return this.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);
    }

    /**
     * 切换到下一步
     */
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,gotoNextNodeFlag);
        this.saveInsNodes(engine,insNode);
        // startNode always passes true; false saves the record and returns "1" without routing.
        if(gotoNextNodeFlag){
            return engine.goToNextRouter(modelNodeDoc,insNode,indoc,null, assertFlag);
        }else{
            return "1";
        }
    }

    /**
     * 执行断言
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc,boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc,"exceptionAssert");
        // Returns 0 only when exceptionAssert is "0" and an exception occurred; otherwise 1, even
        // if no listed file existed.
        if(exceptionAssert.equals("0") && exceptionFlag){
            //执行过程发生了异常,断言失败
            return 0;
        }
        return 1;
    }



}
