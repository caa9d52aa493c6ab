/*
 * Calls one HTTP API configured on the node's model document, turns the response into the data
 * list that later nodes read, and then decides from an assertion whether the process continues,
 * stops or is suspended. startNode drives the flow: it prepares the node instance record, lets
 * callApi build the URL, headers and body and retry the request, stores the parsed response and
 * status code in indoc and in process parameters, and runs executeAssertion. Finally endNode saves
 * the instance record and asks the engine to route onward. The instance record is shared by all
 * these steps and is saved before any return.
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
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.login.service.JwtTokenService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(
        appId="etl", beanId="etl.drive.apiWriteNode", beanName = "API数据输出节点",
        beanType = "Service",autowired = true,singleton = true,hotMode = true)
public class ETLApiWriteNode extends AbsETLBaseNodeDrive {

    /**
     * 启动API写出节点
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc,Document indoc, Document routerNodeDoc,
                            int assertFlag,boolean returnResultFlag) throws Exception {
        // The base class runs first so its setup is in place before this node reads or changes
        // indoc.
        super.startNode(engine, modelNodeDoc,indoc, routerNodeDoc, assertFlag,returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String nodeAlias = modelNodeDoc.getString("pNodeAlias");
        if(StringUtils.isBlank(nodeAlias)){
            nodeAlias=nodeId;
        }
        String assertAction = modelNodeDoc.getString("assertAction");
        // Response logging is on by default, and only the exact string "true" turns it on; "TRUE"
        // or "1" turn it off.
        String outResponseBody = DocumentUtil.getString(modelNodeDoc,"outResponseBody","true");
        // If the engine already holds an instance record for this transaction and node id, that
        // record is reused and updated; otherwise a fresh one is filled in.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        if(insNode==null){
            insNode = new ETLProcessNodeInstanceEntry();
        }
        this.setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        boolean exceptionFlag = false;
        String apiUrl = modelNodeDoc.getString("apiUrl");
        // With a blank apiUrl no request is made, and assertFlag is forced to 1 so routing goes on
        // as if the assertion passed.
        if(StringUtils.isNotBlank(apiUrl)){
            //调用API
            try{
                //执行api调用
                ClientResponseEntry clientResponseEntry = this.callApi(engine,modelNodeDoc,insNode,indoc);
                String responseBody = "";
                // When the body is null, indoc keeps its incoming data and gets no header or
                // status entries, but the result code and status parameter are still recorded
                // below.
                if(clientResponseEntry.getBody()!=null) {
                    List<Document> docs = new ArrayList<Document>();
                    // The body is trimmed before the shape checks so surrounding whitespace or a
                    // trailing newline does not stop a JSON object or array from being recognised.
                    responseBody = clientResponseEntry.getBody().trim();
                    if(outResponseBody.equals("true")) {
                        ETLProcessDebugLogUtil.log(engine, "调试", "API节点" + nodeId + "的Header返回结果=" + clientResponseEntry.getHeaders());
                        ETLProcessDebugLogUtil.log(engine, "调试", "API节点:" + nodeId + "调用API返回数据为:" + responseBody);
                    }
                    // For example {"a":1} gives a single document, [{"a":1},{"a":2}] gives two,
                    // and a plain body such as OK becomes one document {responseBody:"OK"}.
                    if (responseBody.startsWith("{") && responseBody.endsWith("}")) {
                        Document newdoc = new Document();
                        newdoc = JsonUtil.json2doc(responseBody);
                        docs.add(newdoc);
                    } else if (responseBody.startsWith("[") && responseBody.endsWith("]")) {
                        docs = JsonUtil.jsonArray2docs(responseBody);
                    } else {
                        Document newdoc = new Document();
                        newdoc.put("responseBody", responseBody);
                        docs.add(newdoc);
                    }
                    // The parsed response replaces the incoming data list, so downstream nodes see
                    // only the API result.
                    indoc.put(ETLConstantUtil.DATAKEY, docs);
                    indoc.put("header", clientResponseEntry.getHeaders());
                    indoc.put("responseStatus", clientResponseEntry.getResponseCode());
                }

                ETLDataTagsUtil.addDataSourceTags(nodeId,"","", indoc);
                // Only exactly 200 counts as success here; a 201 or 204 still sets result code 0,
                // though the assertion below still runs.
                if(clientResponseEntry.getResponseCode()!=200){
                    insNode.setResultCode(0);
                }else {
                    insNode.setResultCode(1);
                }
                // Later nodes can read the status under a key like "n1#StatusCode" with value
                // "404" when the node id is n1.
                engine.addProcessParam(nodeId+"#StatusCode",String.valueOf(clientResponseEntry.getResponseCode()));
                insNode.setResponseCode(String.valueOf(clientResponseEntry.getResponseCode()));
            }catch (Exception ex){
                ExceptionUtil.log(ex);
                exceptionFlag = true;
                // On failure, indoc is replaced by a new error document, so the upstream data does
                // not reach endNode or the next router.
                indoc = new Document();
                indoc.put("state",false);
                indoc.put("errcode",500);
                indoc.put("msg",ex.getMessage());
                insNode.setResponseCode("500");
                insNode.setResponseBody(ex.getMessage());
                insNode.setResultCode(0);
                engine.addProcessParam(nodeId+"#StatusCode","500");
            }finally {
                // The assertion is skipped after an exception, so a failed call always counts as
                // result 0.
                int assertRunResult = 0;
                if(!exceptionFlag){
                    assertRunResult = this.executeAssertion(engine,modelNodeDoc,indoc);
                }
                insNode.setAssertResult(assertRunResult);
                //判断断言运行结果
                if(assertRunResult==0){//运行结果为0时,assertAction为1则终止流程,否则继续往下走
                    engine.addNodeAssertResult(nodeId,"0");
                    if("1".equals(assertAction)){
                        this.saveInsNodes(engine,insNode);
                        ETLProcessDebugLogUtil.log(engine,"调试",nodeId+":断言失败，终止流程运行!");
                        return "0";
                    }
                }else if(assertRunResult==2){
                    // Result 2 stores the engine's running node queue with the record and returns
                    // "2" without calling endNode, so no routing happens from this node.
                    insNode.setRuningNodeIdQueue(engine.getRuningNodeIdQueue());
                    this.saveInsNodes(engine,insNode);
                    return "2";
                }else if(assertRunResult==1) {
                    engine.addNodeAssertResult(nodeId,"1");
                    insNode.setCompensateFlag(0);
                }else {
                    // Any result other than 0, 1 or 2 raises an exception.
                    throw new Exception("返回了一个不能识别的断言结果assertRunResult="+assertRunResult);
                }
                if(engine.getDebug()){
                    ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+"断言结果为:"+assertRunResult);
                }
                // assertFlag carries the assertion outcome into endNode and the router, which can
                // choose a branch by it.
                assertFlag = assertRunResult;
            }
        } else{//本节点没有配置API，则直接走下节点
            assertFlag = 1;
            ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+"没有指定API接口!");
        }
        // startNode always passes true, so this path always routes to the next node.
        return this.endNode(engine, modelNodeDoc,insNode, indoc, routerNodeDoc, assertFlag,true);
    }

    /**
     * 结束节点
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,ETLProcessNodeInstanceEntry insNode,
                             Document indoc, Document params, int assertFlag,boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine,modelNodeDoc,insNode, indoc, params, assertFlag,gotoNextNodeFlag);
        // The record is saved after the base class's end processing and before routing.
        this.saveInsNodes(engine,insNode);
        if(gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode,indoc, null, assertFlag);
        }else {
            return "1";
        }
    }

    /**
     * 执行断言
     */
    private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc,Document indoc) throws Exception {
        // Without assertCode the node passes, returning 1.
        String assertCode = DocumentUtil.getString(modelNodeDoc,"assertCode");
        if(StringUtils.isNotBlank(assertCode)) {
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
            // The rule script must return a numeric string; something like "true" makes parseInt
            // throw a NumberFormatException.
            return Integer.parseInt(result);
        }
        return 1;
    }

    /**
     * 调用API
     */
    private ClientResponseEntry callApi(IETLBaseProcessEngine engine,Document modelNodeDoc,
                                        ETLProcessNodeInstanceEntry insNode,Document indoc) throws Exception {
        String nodeId = modelNodeDoc.getString("pNodeId");
        String redirectUrl = modelNodeDoc.getString("apiUrl");
        // connectTimeout is used as the read timeout below, while netConnectTimeout is the
        // connection timeout.
        int connectTimeout = DocumentUtil.getInteger(modelNodeDoc, "connectTimeout");
        int netConnectTimeout = DocumentUtil.getInteger(modelNodeDoc, "netConnectTimeout");
        // An unset or zero connection timeout defaults to 30000 ms.
        if(netConnectTimeout==0){
            netConnectTimeout = 30000;
        }
        int retryNum = DocumentUtil.getInteger(modelNodeDoc, "retryNum");//重试次数
        int retrySleep = DocumentUtil.getInteger(modelNodeDoc, "retrySleep");//重试时暂停多长时间
        // By default a system JWT is sent in an identitytoken header; any other value than "1"
        // leaves it out.
        String addIdentitytoken = DocumentUtil.getString(modelNodeDoc, "addIdentitytoken","1");
        String method = modelNodeDoc.getString("methodType");
        String inHeaders = modelNodeDoc.getString("inHeaders");
        // The default "1" and any mode besides 4 and 5 send an empty body string.
        String requestBodyAuto = DocumentUtil.getString(modelNodeDoc, "requestBodyAuto","1");//请求体模式:3-流模式,4-对上游数据集合进行json序列化,5-对整个indoc进行json序列化
        Map<String, String> urlParamsMap = new HashMap<String, String>();//url参数
        Map<String, String> postParamsMap = new HashMap<String, String>();//post参数
        ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
        // The same variable document is used for substitution in both the URL and the header
        // values.
        Document varDoc = this.getParamsVariantDoc(engine,indoc,true);
        //分析URL并对参数进行赋值
        redirectUrl = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,redirectUrl,varDoc);
        // The check is case-insensitive and matches "https" too; a path such as /api/x is prefixed
        // with the current server host.
        if(!redirectUrl.toLowerCase().startsWith("http")){
            redirectUrl = ServerContext.getCurrentServerHost()+redirectUrl;
        }
        //处理header信息
        HashMap<String, String> headersMap = this.getInHeader(inHeaders,engine,modelNodeDoc,indoc,varDoc);
        if(addIdentitytoken.equals("1")){
            String token = JwtTokenService.getSystemToken();
            headersMap.put("identitytoken",token);
        }
        String requestBodyStr = "";
        // This is put after the configured headers, so a configured header whose key is exactly
        // "content-type" is overwritten.
        headersMap.put("content-type","application/json;charset=utf-8");
        if(requestBodyAuto.equals("4")){
            List<Document> docList = engine.getData(indoc);
            requestBodyStr = DocumentUtil.docs2Json(docList);
        }else if(requestBodyAuto.equals("5")){
            requestBodyStr = DocumentUtil.doc2Json(indoc);
        }
        clientRequestEntry.setUrl(redirectUrl);
        clientRequestEntry.setMethod(method);
        clientRequestEntry.setRequestBodyFlag(true);
        clientRequestEntry.setHeadersMap(headersMap);
        clientRequestEntry.setReadTimeOut(connectTimeout);
        clientRequestEntry.setConntionTimeOut(netConnectTimeout);
        // Both parameter maps are always sent empty; all input goes through the URL or the body.
        clientRequestEntry.setUrlParamsMap(urlParamsMap);
        clientRequestEntry.setPostParamsMap(postParamsMap);
        clientRequestEntry.setRequestBodyStr(requestBodyStr);
        clientRequestEntry.setAddTraceId(false);
        clientRequestEntry.setDebug(AppContext.getDebug());
        clientRequestEntry.setUserId("");
        clientRequestEntry.setPwd("");
        clientRequestEntry.setRedirectType(1);
        clientRequestEntry.setRequestBodyStreamFlag(requestBodyAuto.equals("3"));
        // During a compensation run the request already stored on the record is kept and not
        // overwritten.
        if(!engine.getCompensateRuningStatus()) {
            insNode.setClientRequestDocument(DocumentUtil.bean2Doc(clientRequestEntry));//保存请求documet
        }
        ETLProcessDebugLogUtil.log(engine,"调试",nodeId+":准备调用API="+redirectUrl);
        ETLProcessDebugLogUtil.log(engine,"调试",nodeId+":API输出参数为="+requestBodyStr);
        ClientResponseEntry responseEntry = null;
        responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
        if(!responseEntry.getSuccessful()) {
            // The request is attempted at most 1 + retryNum times. For example, retryNum 3 with
            // retrySleep 1000 allows up to four calls, with a 1 s pause before each retry, and
            // stops at the first success.
            while (retryNum > 0 && !responseEntry.getSuccessful()) {
                if (retrySleep > 0) {
                    Thread.sleep(retrySleep);
                }
                ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":API调用失败准备进行重试=" + retryNum+" url="+clientRequestEntry.getUrl());
                responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
                retryNum -= 1;
            }
        }
        ETLProcessDebugLogUtil.log(engine,"调试",nodeId+":API调用结果HTTP状态码:"+responseEntry.getResponseCode());
        if(responseEntry.getSuccessful()){
            ETLProcessDebugLogUtil.log(engine,"调试",nodeId+":API调用结成功Body返回结果="+responseEntry.getBody());
            ETLProcessDebugLogUtil.log(engine,"调试",nodeId+":API调用成功,Header返回结果="+responseEntry.getHeaders());
        }else {
            ETLProcessDebugLogUtil.log(engine,"调试",nodeId+":API调用失败,返回结果="+responseEntry.toJson());
        }
        // An unsuccessful response is returned, not thrown, so startNode judges it by status code;
        // only exceptions from the client reach startNode's catch block.
        return responseEntry;
    }

    /**
     * 组装header参数
     */
    private HashMap<String,String> getInHeader(String inHeaders,IETLBaseProcessEngine engine,
                                               Document modelNodeDoc,Document indoc,Document varDoc) throws Exception {
        HashMap<String, String> headersMap = new HashMap<String, String>();
        // inHeaders is a JSON array of objects with headerId, headerValue and headerRule fields.
        if(StringUtils.isNotBlank(inHeaders)) {
            List<Document> headerDocs = JsonUtil.jsonArray2docs(inHeaders);//拼接header参数
            for (Document headerDoc : headerDocs) {
                String headerId = headerDoc.getString("headerId");
                String headerValue = headerDoc.getString("headerValue");
                String headerRule = headerDoc.getString("headerRule");
                // A non-blank rule takes priority, and its result replaces any configured value.
                if (StringUtils.isNotBlank(headerRule)) {
                    String value = ETLProcessRuleUtil.runProcessRule(engine, modelNodeDoc, indoc, headerRule, "", "");
                    headerValue = value;
                } else if (StringUtils.isNotBlank(headerValue)) {//处理系统变量
                    headerValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, headerValue, varDoc);
                }
                // A header with neither rule nor value is put with its raw value. A repeated
                // headerId keeps the last entry.
                headersMap.put(headerId, headerValue);
            }
        }
        return headersMap;
    }

}
