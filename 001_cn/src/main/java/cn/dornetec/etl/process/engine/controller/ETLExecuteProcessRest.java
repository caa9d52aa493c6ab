/*
 * Starts the ETL process bound to the calling service config through four handlers: file upload or
 * request body as input, each in a synchronous and an asynchronous form. Every handler builds an
 * input Document from the request context plus the file paths or the body. The synchronous
 * handlers call the shared engine's run and wait for its result, which can also hold extra engine
 * results. The asynchronous handlers create a new transaction id, run an
 * ETLAsynchronousProcessEngine on a new thread and reply at once with that id so the caller can
 * query the outcome later.
 */
package cn.dornetec.etl.process.engine.controller;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.service.ETLAsynchronousProcessEngine;
import cn.dornetec.etl.process.engine.utils.ETLProcessEngineUtil;
import cn.dornetec.etl.process.monitor.enums.RunProcessEnum;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Every handler reads the process id from AppContext.getServiceConfig() instead of a parameter, so
 * a call only runs when the service config names a process.
 */
@BeanConfig(appId = "etl",beanId = "ETLExecuteProcessRest",hotMode = true,beanName = "执行ETL编排流程",beanType = "Controller",autowired = true,singleton = true)
@RestConfig(url="/rest/etl/process/api")
public class ETLExecuteProcessRest {

    /**
     * Returns before the process has run; a success reply only means the thread was started.
     */
    @RestHelp("异步上传一个附件并启动ETL流程")
    public DocAndView asyncUploadFile(List<File> fileItems) throws Exception {
        String processId = AppContext.getServiceConfig().getProcessId() ;
        if(StringUtils.isBlank(processId)){
            return ViewUtil.getErrorView("API没有绑定一个ETL流程!");
        }
        // Only the paths of the uploaded files are forwarded, not their contents; with no files
        // the request is refused.
        List<String> readFileList = new ArrayList<>() ;
        for(File fileItem : fileItems){
            readFileList.add(fileItem.getPath());
        }
        if(readFileList.size()==0){
            return ViewUtil.getErrorView("请上传一个附件!");
        }
        //创建一个数据Key供ETL执行引擎执行
        Document indoc = new Document() ;
        // The context is copied first, so the file list put next replaces any context entry with
        // the same key.
        indoc.putAll(AppContext.getContextDocument());
        indoc.put(ETLConstantUtil.NODE_READ_FIELLIST,readFileList);
        //创建一个事务id，并使用ETL流程异步执行
        String transactionId = DocumentUtil.getNewDocumentId() ;
        ETLAsynchronousProcessEngine asynchronousProcessEngine = new ETLAsynchronousProcessEngine(processId, transactionId, indoc);
        asynchronousProcessEngine.setRequestDocument(AppContext.getContextDocument());
        // An upload has no body to forward, so an empty string is set.
        asynchronousProcessEngine.setRequestBody("");
        asynchronousProcessEngine.setRequest(AppContext.getRequest());
        // A new thread is started for each request and never joined; errors inside it cannot reach
        // this response.
        Thread t = new Thread(asynchronousProcessEngine);
        t.start();
        Document returnDoc = new Document() ;
        returnDoc.put("transactionId",transactionId);
        returnDoc.put("resultCode",1);
        returnDoc.put("msg","流程成功启动,执行结果可使用transactionId进行查询!");
        returnDoc.put("state",true);
        return ViewUtil.getJsonView(returnDoc);
    }
    @RestHelp("同步上传一个附件并启动ETL流程")
    public DocAndView uploadfile(List<File> fileItems) throws Exception {
        // run receives an empty transaction id, so the reply contains only what run returns plus
        // processId.
        String transactionId = "";
        String processId = AppContext.getServiceConfig().getProcessId() ;
        if(StringUtils.isBlank(processId)){
            return ViewUtil.getErrorView("API没有绑定一个ETL流程!");
        }
        List<String> readFileList = new ArrayList<>() ;
        for(File fileItem : fileItems){
            readFileList.add(fileItem.getPath());
        }
        if(readFileList.size()==0){
            return ViewUtil.getErrorView("请上传一个数据文件!");
        }
        //创建一个数据Key供ETL执行引擎执行
        Document indoc = new Document() ;
        indoc.putAll(AppContext.getContextDocument());
        indoc.put(ETLConstantUtil.NODE_READ_FIELLIST,readFileList);
        IETLBaseProcessEngine processEngine = ETLProcessEngineUtil.getProcessEngine();
        Document returnDoc =  processEngine.run(processId,transactionId,indoc,null);
        //判断是否需要输出详细的返回信息，如入参、数据包等，如果需要，则需要设置extAttribute=1
        if(AppContext.getServiceConfig().getExtAttribute()!=null
                && AppContext.getServiceConfig().getExtAttribute().equals("1")){
            Document rindoc = (Document)processEngine.get(ETLConstantUtil.RESULT_INDOC);
            if(rindoc!=null)
                returnDoc.putAll(rindoc);
            Document rdocData = (Document)processEngine.get(ETLConstantUtil.RESULT_DATA);
            if(rdocData!=null)
                returnDoc.putAll(rdocData);
        }
        // Put last so it overrides any processId merged from the engine results.
        returnDoc.put("processId",processId);
        return ViewUtil.getJsonView(returnDoc);
    }


    @RestHelp("同步启动一个ETL流程")
    public DocAndView startProcess() throws Exception {
        String processId = AppContext.getServiceConfig().getProcessId() ;
        // Read from the request and may be blank; it is passed to run unchanged.
        String transactionId = RequestUtil.getString("transactionId");
        if(StringUtils.isBlank(processId)){
            return ViewUtil.getErrorView("processId不能为空!");
        }
        //创建一个数据Key供ETL执行引擎执行
        String requestBody = AppContext.getRequestBody().trim();
        Document indoc = new Document() ;
        if(StringUtils.isNotBlank(requestBody)){
            // Only a body that starts with "{" and ends with "}" is parsed as JSON. Anything else,
            // e.g. "a,b" or a JSON array, becomes [{responseBody:"a,b"}] under DATAKEY.
            if(requestBody.startsWith("{") && requestBody.endsWith("}")){
                indoc = JsonUtil.json2doc(requestBody);
            }else {
                //作为原始数据传送
                List<Document> dataDocs = new ArrayList<>() ;
                Document dataDoc = new Document() ;
                dataDoc.put("responseBody",requestBody);
                dataDocs.add(dataDoc);
                indoc.put(ETLConstantUtil.DATAKEY,dataDocs);
            }
        }
        // Merged after the body, so context values replace keys of the same name taken from a JSON
        // body.
        indoc.putAll(RequestUtil.getContextDocument());
        IETLBaseProcessEngine processEngine = ETLProcessEngineUtil.getProcessEngine() ;
        // Marks the run as API-started so it can be told apart from runs started in other ways.
        processEngine.setRunProcessSource(RunProcessEnum.API.getType());
        Document returnDoc =  processEngine.run(processId,transactionId,indoc,null);
        //判断是否需要输出详细的返回信息，如入参、数据包等，如果需要，则需要设置extAttribute=1
        if(AppContext.getServiceConfig().getExtAttribute()!=null
                && AppContext.getServiceConfig().getExtAttribute().equals("1")){
            Document rindoc = (Document)processEngine.get(ETLConstantUtil.RESULT_INDOC);
            if(rindoc!=null)
                returnDoc.putAll(rindoc);
            Document rdocData = (Document)processEngine.get(ETLConstantUtil.RESULT_DATA);
            if(rdocData!=null)
                returnDoc.putAll(rdocData);
        }
        returnDoc.put("processId",processId);
        return ViewUtil.getJsonView(returnDoc);
    }
    @RestHelp("异步启动一个ETL流程")
    public DocAndView asyncStartProcess() throws Exception {
        String processId = AppContext.getServiceConfig().getProcessId() ;
        if(StringUtils.isBlank(processId)){
            return ViewUtil.getErrorView("API没有绑定一个ETL流程!");
        }
        String requestBody = AppContext.getRequestBody().trim();
        Document indoc = new Document() ;
        if(StringUtils.isNotBlank(requestBody)){
            if(requestBody.startsWith("{") && requestBody.endsWith("}")){
                indoc = JsonUtil.json2doc(requestBody);
            }else {
                //作为原始数据传送
                List<Document> dataDocs = new ArrayList<>() ;
                Document dataDoc = new Document() ;
                dataDoc.put("responseBody",requestBody);
                dataDocs.add(dataDoc);
                indoc.put(ETLConstantUtil.DATAKEY,dataDocs);
            }
        }
        indoc.putAll(RequestUtil.getContextDocument());
        //创建一个事务id，并使用ETL流程异步执行
        String transactionId = DocumentUtil.getNewDocumentId() ;
        // The raw body bytes are forwarded along with the trimmed string.
        byte[] requestByte = RequestUtil.getRequestBodyStreamByte();
        ETLAsynchronousProcessEngine asynchronousProcessEngine = new ETLAsynchronousProcessEngine(processId, transactionId, indoc);
        asynchronousProcessEngine.setRequestDocument(AppContext.getContextDocument());
        asynchronousProcessEngine.setRequestBody(requestBody);
        asynchronousProcessEngine.setRequestBodyStreamByte(requestByte);
        asynchronousProcessEngine.setRequest(AppContext.getRequest());
        asynchronousProcessEngine.setRunProcessSource(RunProcessEnum.API.getType());
        Thread t = new Thread(asynchronousProcessEngine);
        t.start();
        Document returnDoc = new Document() ;
        returnDoc.put("transactionId",transactionId);
        returnDoc.put("resultCode",1);
        returnDoc.put("msg","流程成功启动,执行结果可使用transactionId进行查询!");
        returnDoc.put("state",true);
        return ViewUtil.getJsonView(returnDoc);
    }
}
