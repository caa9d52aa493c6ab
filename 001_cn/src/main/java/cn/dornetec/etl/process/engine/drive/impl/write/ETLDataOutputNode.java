/*
 * Node driver that writes the incoming data stream out for inspection and then continues routing.
 * When debugOnlyFlag and the engine's debug mode allow output, it reads the rows, records their
 * count on the node instance, optionally trims them to a window, and builds a copy of the control
 * variables that carries the trimmed rows. outputType chooses the destination: the application log
 * (1), the process debug log (2) or a file named after the transaction id (3). outputRows chooses
 * what is written: each row, the control variables, the row count, or control variables with rows.
 * endNode saves the instance and routes only when gotoNextNodeFlag is true.
 */
package cn.dornetec.etl.process.engine.drive.impl.write;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
* @descriptions: 数据流输出节点
 * 调试输出产生的数据流到日志或者文本中
**/
@BeanConfig(appId = "etl", beanId = "etl.drive.dataOutputNode",beanName = "数据流调试输出节点",beanType = "Service",autowired = true,singleton = true,hotMode = true)
public class ETLDataOutputNode extends AbsETLBaseNodeDrive {
    @Override
    public String startNode(IETLBaseProcessEngine engine,Document modelNodeDoc,Document indoc,Document params,int assertFlag,boolean returnResultFlag)throws Exception{
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        String nodeId=modelNodeDoc.getString("pNodeId");
        //输出的方式
        String outputType = modelNodeDoc.getString("outputType");
        //最大数据流输出数量
        int maxWriteNum = DocumentUtil.getInteger(modelNodeDoc,"maxWriteNum");
        //起始数据流输出位置
        int startNum = DocumentUtil.getInteger(modelNodeDoc,"startNum");
        //输出日志文件的目录
        String logFilePath=modelNodeDoc.getString("logFilePath");
        //输出内容,1=逐条输出数据流,2=只输出控制变量,4=输出总记录数,其他=输出控制变量及数据流
        String outputRows=DocumentUtil.getString(modelNodeDoc,"outputRows","1");
        //是否在调试模式下打印
        String debugOnlyFlag=DocumentUtil.getString(modelNodeDoc,"debugOnlyFlag","1");//1=调试模式下输出,2=全量输出3=正式环境下输出,即不输出日志
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        if(insNode==null){
            insNode = new ETLProcessNodeInstanceEntry();
        }
        //设置成启动状态
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        // outputType 4, or a debugOnlyFlag that does not match, skips all output, and the
        // instance's row counts are then left unset here.
        if(!outputType.equals("4")){//输出方式为4时不输出节点数据流
            //判断输出方式如果符合输出数据逻辑
            if(debugOnlyFlag.equals("2")||(debugOnlyFlag.equals("1") && engine.getDebug())){
                //获取数据流数据
                List<Document> logDocs=engine.getData(indoc);
                // Counts are taken before trimming, so they reflect every incoming row.
                insNode.setTotalInCount(logDocs.size());
                insNode.setInsertSuccessCount(logDocs.size());
                // A maxWriteNum of 0 or less keeps all rows, and startNum is then ignored.
                if(maxWriteNum>0){
                    //表示只打印最大记录
                    int epos=0;
                    if(maxWriteNum<logDocs.size()){
                        epos=maxWriteNum;
                    }else{
                        epos=logDocs.size();
                    }
                    // maxWriteNum acts as the end index, not a count: with 25 rows, maxWriteNum 10
                    // and startNum 3, epos is 10 and rows 3 to 9 (7 rows) are kept; a startNum
                    // beyond epos gives an empty list.
                    logDocs=logDocs.subList(Math.min(startNum,epos),epos);
                }
                //留下除了数据以为其余字段,方便加在日志里面
                Document newdoc=new Document();
                // Copies every entry except the data key, compared case-insensitively, so removals
                // on newdoc leave indoc and the rows it routes onward untouched.
                for(String key:indoc.keySet()){
                    if(!key.equalsIgnoreCase(ETLConstantUtil.DATAKEY)){
                        newdoc.put(key, indoc.get(key));
                    }
                }
                //重新赋予值,这样方便判断打印的数据
                newdoc.put(ETLConstantUtil.DATAKEY,logDocs);
                // Each branch below sees the same trimmed rows through newdoc or logDocs.
                if(outputType.equals("1")){
                    //输出到日志
                    if(outputRows.equals("1")){
                        for(Document logDoc:logDocs){
                            LogUtil.info(nodeId+"=>"+ JsonUtil.doc2Json(logDoc));
                        }
                    }else if(outputRows.equals("2")){
                        //移除数据流,简单输出控制变量
                        newdoc.remove(ETLConstantUtil.DATAKEY);
                        LogUtil.info(nodeId+"=>"+ JsonUtil.doc2Json(newdoc));
                        LogUtil.info("全局变量:"+engine.getGlobalVariable());
                    }else if(outputRows.equals("4")){
                        //打印记录条数
                        LogUtil.info("总记录数:"+logDocs.size());
                    }
                    else{
                        //输出控制变量及数据流
                        String jsonStr =  JsonUtil.doc2Json(newdoc);
                        LogUtil.info(nodeId+"=>"+jsonStr);
                        LogUtil.info("全局变量:"+engine.getGlobalVariable());
                    }
                }else if(outputType.equals("2")){
                    //输出到流程日志中
                    if(outputRows.equals("1")){
                        for(Document logDoc:logDocs){
                            ETLProcessDebugLogUtil.log(engine,"调试", JsonUtil.doc2Json(logDoc));
                        }
                    }else if(outputRows.equals("2")){
                        //移除数据流,简单输出控制变量
                        newdoc.remove(ETLConstantUtil.DATAKEY);
                        //简单输出控制变量,格式化输出
                        ETLProcessDebugLogUtil.log(engine,"调试", JsonUtil.doc2Json(newdoc,true));
                        // In this branch the global variables go to the application log, not the
                        // process log.
                        LogUtil.info("全局变量:"+engine.getGlobalVariable());
                    }
                    else if(outputRows.equals("4")){
                        //打印记录条数
                        LogUtil.info("总记录数:"+logDocs.size());
                    }
                    else{
                        //输出控制变量及数据流,格式化输出
                        String jsonStr =  JsonUtil.doc2Json(newdoc,true);
                        ETLProcessDebugLogUtil.log(engine,"调试",jsonStr);
                    }
                }else if(outputType.equals("3")){
                    //输出到指定的文件夹中,并按照transactionId.json为命名
                    if(StringUtils.isBlank(logFilePath)){
                        //获取系统的文件附件目录
                        logFilePath= AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.ATTACHMENTSPATH);
                    }
                    // All output of one transaction goes to one file, transactionId.json, under
                    // the chosen directory.
                    String fullFilePath=logFilePath+"/"+engine.getTransactionId()+".json";
                    ETLProcessDebugLogUtil.log(engine,"调试","输出数据流日志到文件:"+fullFilePath);
                    if(outputRows.equals("1")){
                        for(Document logDoc:logDocs){
                            String jsonStr = JsonUtil.doc2Json(logDoc,true);
                            // Append mode adds each row to the end of the file, while the other
                            // branches below overwrite it.
                            FileUtils.writeStringToFile(FileUtils.getFile(fullFilePath),jsonStr,"utf-8",true);
                        }
                    }else if(outputRows.equals("2")){
                        //移除数据流,简单输出控制变量
                        newdoc.remove(ETLConstantUtil.DATAKEY);
                        // Without the append flag, any earlier content of the file is replaced.
                        FileUtils.writeStringToFile(FileUtils.getFile(fullFilePath), JsonUtil.doc2Json(newdoc),"utf-8");
                        LogUtil.info("全局变量:"+engine.getGlobalVariable());
                    }
                    else if(outputRows.equals("4")){
                        //打印记录条数
                        LogUtil.info("总记录数:"+logDocs.size());
                    }
                    else{
                        String jsonStr =  JsonUtil.doc2Json(newdoc,true);
                        FileUtils.writeStringToFile(FileUtils.getFile(fullFilePath),jsonStr,"utf-8");
                    }
                }
            }
        }
        // Passes true, so this node always routes onward after its output.
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        //设置成上次状态
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        //保存节点的运行结果到库中
        saveInsNodes(engine,insNode);
        // When the flag is false, the instance is still saved but the node stops here and returns
        // "1".
        if(gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }else{
            return "1";
        }
    }
}
