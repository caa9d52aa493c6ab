/*
 * Uploads files to a configured HTTP endpoint as multipart file parameters, then hands control on
 * to the process engine's next router. The files are either taken from a local folder or written
 * fresh from the incoming document as JSON or XML. startNode marks the node instance as started
 * and calls callApi, which collects the files, builds headers and request parameters through
 * getInHeader and getInParams, and sends the request with retries. startNode then turns the
 * response into documents stored back into indoc and runs an optional assertion rule. That result
 * decides whether the flow stops, pauses, or continues through endNode, which saves the node
 * instance and routes onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.apinode;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.login.service.JwtTokenService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Registered as a singleton bean, so one instance serves every process run; the class holds no
 * fields, and per-run state lives only in the engine, indoc and the node instance passed into each
 * call.
 */
@BeanConfig(
        appId = "etl",
        beanId = "etl.drive.apiUploadNode",
        beanName = "API文件上传节点",
        beanType = "Service",
        autowired = true,
        singleton = true,
        hotMode = true
)
public class ETLApiUploadNode extends AbsETLBaseNodeDrive {
    /**
     * Returns "0" when a failed assertion must stop the flow and "2" when the assertion asks to
     * pause; in both cases the instance is saved here and endNode is skipped. Otherwise it returns
     * whatever endNode's router call yields.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document routerNodeDoc, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, routerNodeDoc, assertFlag, returnResultFlag);
        String nodeId=modelNodeDoc.getString("pNodeId");
        String nodeAlias=modelNodeDoc.getString("pNodeAlias");//节点别名
        if(StringUtils.isBlank(nodeAlias)){
            nodeAlias=nodeId;
        }
        String assertAction=modelNodeDoc.getString("assertAction");
        //获取节点实例数据
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        // No stored instance exists yet for this transaction and node, so a fresh entry is used;
        // the setters below and saveInsNodes need a non-null object.
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        //设置起始节点状态
        setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
        // Tells the finally block to skip the assertion, because after a failure indoc has been
        // replaced by an error document that the rule was not written for.
        boolean exceptionFlag=false;
        String apiUrl=modelNodeDoc.getString("apiUrl");
        // A blank apiUrl skips the upload entirely and treats the node as passed (assertFlag 1),
        // so routing continues normally.
        if(StringUtils.isNotBlank(apiUrl)){
            try {
                ClientResponseEntry clientResponseEntry= callApi(engine,modelNodeDoc,insNode,indoc);
                String responseBody="";
                // callApi has just written the comma-joined uploaded file names into indoc; the
                // value is read here and put back after the response fields are added.
                String uploadFileNames=indoc.getString("uploadFileNames");
                if(clientResponseEntry.getBody()!=null){
                    List<Document> docs=new ArrayList<>();
                    responseBody=clientResponseEntry.getBody().trim();
                    // The body is trimmed first so surrounding whitespace does not defeat
                    // detection. An object becomes one document, an array becomes a list, and
                    // anything else is wrapped, e.g. body OK becomes [{responseBody:"OK"}].
                    if (responseBody.startsWith("{") && responseBody.endsWith("}")) {
                        Document newdoc = new Document();
                        newdoc = JsonUtil.json2doc(responseBody);
                        docs.add(newdoc);
                    } else if (responseBody.startsWith("[") && responseBody.endsWith("]")) {
                        docs = JsonUtil.jsonArray2docs(responseBody);
                    } else {
                        //将文本内容保存在对象中,变成json格式
                        Document newdoc = new Document();
                        newdoc.put("responseBody", responseBody);
                        docs.add(newdoc);
                    }
                    //设置原始Indoc来源的数据
                    indoc.put(ETLConstantUtil.DATAKEY,docs);
                    indoc.put("uploadFileNames",uploadFileNames);
                    indoc.put("header",clientResponseEntry.getHeaders());
                    indoc.put("responseStatus",clientResponseEntry.getResponseCode());
                }
                //添加数据来源标签
                ETLDataTagsUtil.addDataSourceTags(nodeId,"","",indoc);
                // Only status 200 counts as success here. Any other code, including 201 or the
                // synthetic 404 callApi returns when no file was found, gives result code 0.
                if(clientResponseEntry.getResponseCode()!=200){
                    insNode.setResultCode(0);
                }else{
                    insNode.setResultCode(1);
                }
                // The status is stored in the engine's process parameters under
                // "<nodeId>#StatusCode", e.g. node n1 answering 200 gives n1#StatusCode = "200".
                engine.addProcessParam(nodeId+"#StatusCode",String.valueOf(clientResponseEntry.getResponseCode()));
                insNode.setResponseCode(String.valueOf(clientResponseEntry.getResponseCode()));
            }catch (Exception e){
                ExceptionUtil.log(e);
                exceptionFlag=true;
                //添加错误消息进入流程缓存
                indoc=new Document();
                indoc.put("state",false);
                indoc.put("errcode",500);
                indoc.put("msg",e.getMessage());
                insNode.setResponseCode("500");
                insNode.setResponseBody(e.getMessage());
                insNode.setResultCode(0);
                engine.addProcessParam(nodeId+"#StatusCode","500");
            }finally {
                //在调用执行断言
                int assertRunResult=0;
                //一旦抛出异常，默认断言结果为0
                if(!exceptionFlag){
                    //执行断言
                    assertRunResult= executeAssertion(engine,modelNodeDoc,indoc);
                }
                // The assertion result is 0 when an exception occurred, so a failed call is always
                // treated as a failed assertion.
                insNode.setAssertResult(assertRunResult);
                //根据断言结果进行不同的处理操作
                if (assertRunResult == 0) {
                    // 没有通过断言
                    //记录一个断言失败日志
                    engine.addNodeAssertResult(nodeId, "0");
                    // assertAction "1" stops the process. With any other action a failed assertion
                    // still reaches endNode with assertFlag 0, leaving the router to choose the
                    // branch.
                    if ("1".equals(assertAction)) {
                        // 在这里保存节点数组
                        saveInsNodes(engine, insNode);
                        //终止流程操作
                        ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":断言失败，终止流程运行!");
                        return "0";
                    }
                } else if (assertRunResult == 2) {
                    // 在这里保存节点数组及运行中的节点队列
                    insNode.setRuningNodeIdQueue(engine.getRuningNodeIdQueue());
                    saveInsNodes(engine, insNode);
                    return "2";
                } else if (assertRunResult == 1) {
                    // 通过断言
                    engine.addNodeAssertResult(nodeId, "1");
                    //节点补偿标记 0=无需补偿
                    insNode.setCompensateFlag(0);
                } else {
                    // Any value other than 0, 1 or 2 aborts the node with an exception.
                    throw new Exception("返回了一个不能识别的断言结果assertRunResult=" + assertRunResult);
                }
                if (engine.getDebug()) {
                    ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + "断言结果为:" + assertRunResult);
                }
                // The assertion result replaces the caller's assertFlag and is what endNode uses
                // for routing.
                assertFlag=assertRunResult;
            }
        }else{
            assertFlag=1;
            ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+"没有指定API接口!");
        }
        if(engine.getDebug()){
            ETLProcessDebugLogUtil.log(engine,"调试","API节点:"+nodeId+"调用结果数据为:"+indoc.toJson());
        }
        // gotoNextNodeFlag is passed as true, so this path always asks the engine for the next
        // router.
        return endNode(engine, modelNodeDoc, insNode,indoc, routerNodeDoc,assertFlag, true);
    }
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        // The base class runs first, then the instance is saved. Routing happens only after the
        // node's final state is persisted.
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine,insNode);
        if(gotoNextNodeFlag){
            // Routing receives null params rather than the routerNodeDoc given to endNode. When
            // routing is not requested, "1" is returned.
            return  engine.goToNextRouter(modelNodeDoc,insNode,indoc, null,assertFlag);
        }else{
            return "1";
        }
    }



    /**
     * 执行断言
     * @param modelNodeDoc
     * @param indoc
     * @return
     * @throws Exception
     */
    private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc,Document indoc) throws Exception {
        // The rule code must return a numeric string. A non-numeric result makes Integer.parseInt
        // throw, which escapes startNode's finally block.
        String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");
        if(StringUtils.isNotBlank(assertCode)){
            //有断言规则，使用断言规则
            String result=ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode,engine,modelNodeDoc,indoc);
            return Integer.parseInt(result);
        }else{
            //没有断言即默认断言成功
            return 1;
        }
    }

    /**
     * 调用API动作
     * @param engine 流程引擎
     * @param modelNodeDoc
     * @param insNode 流程实例节点
     * @param indoc
     * @return
     * @throws Exception
     */
    private ClientResponseEntry callApi(IETLBaseProcessEngine engine,Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode, Document indoc) throws Exception {
        // Returns either a synthetic 404 response, built without any HTTP call when no file was
        // collected, or the last response after retries. Local files are deleted or moved only
        // after a successful response.
        ClientResponseEntry responseEntry = null;
        String nodeId=modelNodeDoc.getString("pNodeId");
        String nodeName=modelNodeDoc.getString("pNodeName");
        String redirectUrl = modelNodeDoc.getString("apiUrl");
        int connectTimeout = DocumentUtil.getInteger(modelNodeDoc, "connectTimeout");
        int netConnectTimeout = DocumentUtil.getInteger(modelNodeDoc, "netConnectTimeout");
        // A netConnectTimeout of 0 (unset) becomes 30000. connectTimeout gets no default and is
        // passed as the read timeout.
        if (netConnectTimeout == 0) {
            netConnectTimeout = 30000;
        }
        int retryNum=DocumentUtil.getInteger(modelNodeDoc,"retryNum");
        int retrySleep=DocumentUtil.getInteger(modelNodeDoc,"retrySleep");
        // The identity token header is added unless the node sets addIdentitytoken to something
        // other than "1".
        String addIdentitytoken = DocumentUtil.getString(modelNodeDoc, "addIdentitytoken","1");
        String method = modelNodeDoc.getString("methodType");
        String inHeaders = modelNodeDoc.getString("inHeaders");
        String inParams=modelNodeDoc.getString("inParams");

        //上传文件的相关参数
        String fileName=DocumentUtil.getString(modelNodeDoc,"fileName");//本次要上传的文件名称
        String fileFrom=DocumentUtil.getString(modelNodeDoc,"fileFrom");
        String lastUpdateFile=DocumentUtil.getString(modelNodeDoc,"lastUpdateFile");
        String controlName=DocumentUtil.getString(modelNodeDoc,"controlName");
        String fileType=DocumentUtil.getString(modelNodeDoc,"fileType");//file=文件 json=json串 xml=xml串
        String localFolder=DocumentUtil.getString(modelNodeDoc,"localFolder");
        String fileExtension=DocumentUtil.getString(modelNodeDoc,"fileExtension");
        String deleteFile=DocumentUtil.getString(modelNodeDoc,"deleteFile");//1=立即删除本地文件 2=上传成功后将文件移到其他目录
        String targetFolder=DocumentUtil.getString(modelNodeDoc,"targetFolder");//上传成功后目标移动的目标目录

        // The variable document is built once and reused for every replacement below, in the
        // folder, extension, file name, target folder, URL, headers and parameters.
        Document varDoc=this.getParamsVariantDoc(engine,indoc,true);

        //本地路径可以使用替换变量
        localFolder=ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,localFolder,varDoc);
        fileExtension=ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,fileExtension,varDoc);
        fileName=ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,fileName,varDoc);
        targetFolder=ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,targetFolder,varDoc);
        List<File> uploadFiles=new ArrayList<>();
        Map<String, List<?>> fileParamsMap=new HashMap<>();
        // Only "file", "json" and "xml" fill the upload list. Any other fileType leaves it empty
        // and ends in the 404 path.
        if(fileType.equals("file")){
            //文件上传，需要按照选择的不同的上传方式从本地目录获取文件用于上传
            if(fileFrom.equals("2")){
                //根据上次执行的时间，查找本次需要上传的文件
                String[] extArray = null;
                // "*" leaves the extension array null, which lets listFiles accept every file.
                // Otherwise a list such as "csv,txt" becomes {"csv","txt"}.
                if (!fileExtension.equals("*")) {
                    extArray = StringUtils.split(fileExtension, ",");
                }
                // The search is recursive, so files in sub-folders of localFolder are included
                // too.
                Collection<File> files = FileUtils.listFiles(new File(localFolder), extArray, true);
                // With lastUpdateFile "1", only files modified after the previous run's end time
                // minus 10 seconds are kept. For example, an end of 10:00:00 gives a threshold of
                // 09:59:50, so a file modified at 09:59:55 is uploaded.
                if(lastUpdateFile.equals("1")){//需要判断上次更新时间
                    //获取上次执行时间
                    String nodeLastEndTime=engine.getLastEndTime(modelNodeDoc);
                    //将结束时间向前调整10秒进行处理
                    Date lastPrvDateTime= DateTimeUtil.addDateTime(nodeLastEndTime,Calendar.SECOND,-10);
                    nodeLastEndTime =DateTimeUtil.formatDateTime(lastPrvDateTime,"");
                    for(File file:files){
                        // Modification times are compared as second-precision strings, so
                        // sub-second differences are ignored.
                        String fielEditTime=DateTimeUtil.long2dateString(file.lastModified(),"yyyy-MM-dd HH:mm:ss");
                        if(DateTimeUtil.startTimeGreaterEndTime(fielEditTime,nodeLastEndTime)){
                            uploadFiles.add(file);
                        }
                    }
                }else{
                    uploadFiles.addAll(files);
                }
            }else{
                // Any fileFrom other than "2" uses explicit names. The existence of each file is
                // not checked here.
                if(StringUtils.isBlank(fileName)){
                    throw new Exception("按文件上传时必须指定文件名称!");
                }
                // Each comma-separated name is joined to localFolder, e.g. "a.csv,b.csv" gives two
                // File objects.
                String[] fileNameArray=StringUtils.split(fileName,",");
                for(String fileNameItem:fileNameArray){
                    uploadFiles.add(new File(localFolder+ File.separator+fileNameItem));
                }
            }
        }else if(fileType.equals("json")){
            //导出json格式
            File file=new File(localFolder+File.separator+nodeName+"_"+ DateTimeUtil.getNow("yyyyMMddHHmmss")+".json");
            FileUtils.writeStringToFile(file,JsonUtil.doc2Json(indoc),"utf-8");
            uploadFiles.add(file);
        }else if(fileType.equals("xml")){
            //导出xml格式
            File file=new File(localFolder+File.separator+nodeName+"_"+ DateTimeUtil.getNow("yyyyMMddHHmmss")+".xml");
            // The converted JSON is wrapped in an <xml> element so the file has a single root.
            FileUtils.writeStringToFile(file,"<xml>"+JsonUtil.json2xml(JsonUtil.doc2Json(indoc))+"</xml>","utf-8");
            uploadFiles.add(file);
        }

        // An empty list returns a 404 response without calling the API, which makes startNode set
        // result code 0.
        if(uploadFiles.size()==0){
            //没有找到任何文件
            responseEntry=new ClientResponseEntry();
            responseEntry.setBody("{msg:\"未找到要上传的文件\"}");
            responseEntry.setResponseCode(404);
            ETLProcessDebugLogUtil.log(engine, "调试", "警告:"+ nodeId+":未找到要上传的任何文件!");
            return responseEntry;
        }
        //文件上传是有文件的
        fileParamsMap.put(controlName,uploadFiles);
        Map<String, String>postParamsMap = new HashMap<>();
        postParamsMap = this.getInParams(inParams, engine, modelNodeDoc, indoc, varDoc);

        ClientRequestEntry clientRequestEntry=ClientUtil.getClientRequestEntry();
        redirectUrl=ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,redirectUrl,varDoc);
        // Any URL not starting with "http" (https included) is treated as relative and prefixed
        // with the current server host, e.g. "/api/up" becomes host + "/api/up".
        if (!redirectUrl.toLowerCase().startsWith("http")) {
            redirectUrl = ServerContext.getCurrentServerHost() + redirectUrl;
        }

        HashMap<String, String> headersMap = this.getInHeader(inHeaders, engine, modelNodeDoc, indoc, varDoc);
        // The token is put after the configured headers, so it overrides a configured
        // identitytoken header.
        if (addIdentitytoken.equals("1")) {
            //添加系统请求身份令牌
            String token= JwtTokenService.getSystemToken();
            headersMap.put("identitytoken", token);
        }
        clientRequestEntry.setUrl(redirectUrl);
        clientRequestEntry.setMethod(method);
        clientRequestEntry.setRequestBodyFlag(false);//参数在请求串中传递
        clientRequestEntry.setHeadersMap(headersMap);
        clientRequestEntry.setReadTimeOut(connectTimeout);
        clientRequestEntry.setConntionTimeOut(netConnectTimeout);
        clientRequestEntry.setPostParamsMap(postParamsMap);
        clientRequestEntry.setAddTraceId(false);
        clientRequestEntry.setDebug(AppContext.getDebug());
        clientRequestEntry.setRedirectType(1);
        clientRequestEntry.setRequestBodyStreamFlag(false);
        clientRequestEntry.setResponseBodyStreamFlag(true);
        clientRequestEntry.setFileParamsMap(fileParamsMap);
        //将客户端的请求的信息也保存下来
        if(!engine.getCompensateRuningStatus()){
            //如果不是在补偿期间，才会保存
            insNode.setClientRequestDocument(DocumentUtil.bean2Doc(clientRequestEntry));
        }
        ETLProcessDebugLogUtil.log(engine, "调试", nodeId+":准备调用API="+redirectUrl);
        //记录上传文件明细
        List<String> uploadFileNames=new ArrayList<>();
        for(File file:uploadFiles){
            uploadFileNames.add(file.getName());
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId+":准备上传文件="+file.getPath());
        }
        // The names are stored before the call, e.g. "a.csv,b.csv", so startNode can read them
        // back even if the request fails.
        indoc.put("uploadFileNames",StringUtils.join(uploadFileNames,","));
        responseEntry=ClientUtil.connectionUrl(clientRequestEntry);
        // Makes up to retryNum further calls, sleeping retrySleep milliseconds before each and
        // stopping at the first success. For example, retryNum 3 allows at most 4 calls in total.
        if(!responseEntry.getSuccessful()){
            for(;retryNum>0 && !responseEntry.getSuccessful();retryNum--){
                if(retrySleep>0){
                    Thread.sleep(retrySleep);
                }
                ETLProcessDebugLogUtil.log(engine, "调试", nodeId+":API调用失败准备进行重试="+retryNum+" url="+clientRequestEntry.getUrl());
                responseEntry=ClientUtil.connectionUrl(clientRequestEntry);
            }
        }
        ETLProcessDebugLogUtil.log(engine, "调试", nodeId+":API调用结果HTTP状态码:"+responseEntry.getResponseCode());
        if(responseEntry.getSuccessful()){
            //API调用成功
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId+":API调用成功,Header返回结果="+responseEntry.getHeaders());
            // The files are only touched after success. On failure they stay in place, so a later
            // run can pick them up again.
            for(File file:uploadFiles) {
                if (deleteFile.equals("1")) {
                    //文件上传成功立即删除
                    file.delete();
                }else if(deleteFile.equals("2")){
                    //将上传成功的文件移动到目标目录名称
                    if(StringUtils.isNotBlank(targetFolder)){
                        File destFolder =FileUtils.getFile(targetFolder);
                        // An existing file of the same name in the target folder is deleted first,
                        // so the move does not fail on a name clash; a blank targetFolder leaves
                        // the file in place.
                        File destFile=FileUtils.getFile(targetFolder+"/"+file.getName());
                        if(destFile.exists()){
                            destFile.delete();
                        }
                        // The true flag creates the target folder when it is missing.
                        FileUtils.moveFileToDirectory(file,destFolder,true);
                    }
                }
            }
        }else{
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId+":API调用失败,返回结果="+responseEntry.toJson());
        }
        return responseEntry;
    }

    /**
     * 获取请求头
     *
     * @param inHeaders    请求头配置
     * @param engine       流程引擎
     * @param modelNodeDoc 模型节点Doc
     * @param indoc
     * @return
     * @throws Exception
     */
    private HashMap<String, String> getInHeader(String inHeaders, IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document varDoc) throws Exception {
        // inHeaders is a JSON array of {headerId, headerValue, headerRule}. A blank configuration
        // gives an empty map.
        HashMap<String, String> headersMap = new HashMap<>();
        if (StringUtils.isNotBlank(inHeaders)) {
            List<Document> headerDocs = JsonUtil.jsonArray2docs(inHeaders);
            for (Document headerDoc : headerDocs) {
                String headerId = headerDoc.getString("headerId");
                String headerValue = headerDoc.getString("headerValue");
                String headerRule = headerDoc.getString("headerRule");
                // A rule takes precedence over a literal value. Otherwise the value has its
                // variables replaced, and a blank value is stored unchanged.
                if (StringUtils.isNotBlank(headerRule)) {
                    headerValue = ETLProcessRuleUtil.runProcessRule(engine, modelNodeDoc, indoc,headerRule,"","");
                } else if (StringUtils.isNotBlank(headerValue)) {
                    //提供变量参数替换
                    headerValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, headerValue, varDoc);
                }
                headersMap.put(headerId, headerValue);
            }
        }
        return headersMap;
    }

    /**
     * 获取输入的参数
     *
     * @param inParams     输入的参数
     * @param engine       流程引擎
     * @param modelNodeDoc 模型节点Doc
     * @param indoc
     * @return
     * @throws Exception
     */
    private HashMap<String, String> getInParams(String inParams, IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document varDoc) throws Exception {
        // inParams is a JSON array of {paramsId, paramsValue}. A blank configuration gives an
        // empty map, so no request parameters are sent.
        HashMap<String, String> inParamsMap = new HashMap<>();
        if (StringUtils.isNotBlank(inParams)) {
            //判断输入参数字段映射
            String paramsJsonStr = "";
            List<Document> inParamsDocs = JsonUtil.jsonArray2docs(inParams);
            for (Document paramDoc : inParamsDocs) {
                String paramsValue = "";
                String paramsId = paramDoc.getString("paramsId");
                String paramsDefaultValue = paramDoc.getString("paramsValue");
                // A value starting with "$." is a JSON path read from indoc, e.g. "$.data[0].id".
                // A path that yields null leaves the parameter as an empty string.
                if (paramsDefaultValue.startsWith("$.")) {
                    // indoc is serialised at most once per call and only when a JSON-path
                    // parameter is present.
                    if (StringUtils.isBlank(paramsJsonStr)) {
                        paramsJsonStr=JsonUtil.doc2Json(indoc);
                    }
                    Object pathValue=JsonPathUtil.readJsonPath(paramsJsonStr,paramsDefaultValue);
                    if(pathValue!=null){
                        paramsValue=pathValue.toString();
                    }
                } else if(paramsDefaultValue.contains("${")){
                    paramsValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc,paramsDefaultValue,varDoc);
                }else{
                    paramsValue=paramsDefaultValue;
                }
                inParamsMap.put(paramsId, paramsValue);
            }
        }
        return inParamsMap;
    }

}
