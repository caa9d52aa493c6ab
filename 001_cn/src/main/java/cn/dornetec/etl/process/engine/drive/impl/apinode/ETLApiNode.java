/*
 * Drives an ETL process node that calls an HTTP API and turns the response into the node's record
 * list for downstream nodes. startNode reads the node configuration and then loops page by page.
 * On each pass, callApi builds the URL, headers and parameters or body from the model and current
 * data, and sends the request with retries. The response is parsed as JSON, XML, JSONArray or
 * plain text into the data key of indoc, and parseExportParams copies chosen values into engine
 * variables. In paging mode each non-final page is routed onward before the next request; an
 * assertion script then decides whether the flow stops, pauses or continues, and endNode saves the
 * instance and routes on.
 */
package cn.dornetec.etl.process.engine.drive.impl.apinode;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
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
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.login.service.JwtTokenService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * API接口节点驱动器
 * 说明：API调用节点是发起对第三方/外部API的请求调用动作并处理API返回的结果数据的节点。主要用于：发起对API的调用、执行ETL处理、同步数据、查询数据等。<br>
 * 功能：<br>
 * 1、发起API接口的调用，能调用外部、第三方的API及本平台封装的API接口。<br>
 * 2、能根据指定的参数定制调用API发起的URL、Header、输入参数及输入Body。<br>
 * 3、对于调用的结果能根据要求填入到指定的后续流程节点数据中。<br>
 * 应用：<br>
 * 1、通过API节点可实现对外部数据的输入处理。<br>
 * 2、通过API节点可实现对外部API的同步数据调用。<br>
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.apiNode", beanName = "API接口驱动", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLApiNode extends AbsETLBaseNodeDrive {

    /**
     * 启动节点运行
     *
     * @param engine     引擎
     * @param modelNodeDoc 模型配置
     * @param indoc      输入数据
     * @throws Exception 异常
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document routerNodeDoc, int assertFlag, boolean returnResultFlag) throws Exception {
        // The base start handling runs first; its return value is not used, and this method
        // computes its own result.
        super.startNode(engine, modelNodeDoc, indoc, routerNodeDoc, assertFlag, returnResultFlag);

        String  nodeId = modelNodeDoc.getString("pNodeId"); //节点ID
        String  nodeAlias = modelNodeDoc.getString("pNodeAlias"); //节点别名
        if (StringUtils.isBlank(nodeAlias)) {
            nodeAlias = nodeId;
        }
        // Only the value "1" has an effect: it makes a failed assertion, or a rejected page
        // routing, end the node with "0" instead of continuing.
        String assertAction = modelNodeDoc.getString("assertAction");       //断言失败操作
        String jsonDataKey = modelNodeDoc.getString("jsonDataKey");         //返回数据根节点
        String dataFormat = modelNodeDoc.getString("dataFormat");   //返回数据格式
        // Defaults to "true"; any other value suppresses logging of the response headers and body.
        String outResponseBody = DocumentUtil.getString(modelNodeDoc,"outResponseBody","true"); //是否输出响应数据到日志
        // Paging is switched on by "1". The engine's data-end flag is cleared here so the first
        // page is not treated as the end of the stream, and it is set again after the last page.
        String pageReadDataFlag =DocumentUtil.getString(modelNodeDoc,"pageReadDataFlag","0"); //是否要分页读取数据
        if(pageReadDataFlag.equals("1")){
            //取消数据到结束标记
            engine.cancelDataEndFlag(indoc);
        }
        // When enabled, the input data and each raw response are stored on the node instance; with
        // paging, each page's response overwrites the previous one.
        boolean saveApiParamsFlag = DocumentUtil.getString(modelNodeDoc,"saveApiParamsFlag","false").equals("true"); //是否保存请求、返回数据信息
        String tableColumns = modelNodeDoc.getString("tableColumns");        //字段列信息

        /* 准备节点运行需使用的数据库操作实体 */
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        // Reuses the instance record of this transaction and node when one exists, otherwise
        // starts a fresh one so the setters below always have a target.
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        /* 设置开始运行该节点后的状态和基本信息 */
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

        // The request body field receives the whole input document as JSON, not the HTTP request
        // that is sent.
        if (saveApiParamsFlag) {
            insNode.setRequestBody(JsonUtil.doc2Json(indoc)); //保存传入数据信息
        }

        // Set only in the catch block; it keeps the assertion script from running against the
        // error document.
        boolean exceptionFlag = false;
        String apiUrl = modelNodeDoc.getString("apiUrl"); //API接口路径
        if (StringUtils.isNotBlank(apiUrl)) {
            // Declared outside the try so the catch block can store whatever body was received
            // before the failure.
            String responseBody = "";
            try {
                ClientResponseEntry clientResponseEntry = null;
                int i=0;
                boolean lastDataFlag = false;
                // The cap of 100000 iterations bounds the page loop; when the paging flag is "0"
                // the body runs once and breaks.
                while(i<100000){  //分页读取数据模式要多次取值
                    i++;
                    // Page numbers start at 1 and are written into indoc before each call, so
                    // parameter expressions that read indoc, such as a "$.pageNo" path in
                    // getInParams, see the current page.
                    indoc.put("pageNo",i);
                    // In debug paging mode the instance is saved before each page, so progress is
                    // recorded while the loop runs.
                    if(pageReadDataFlag.equals("1") && engine.getDebug()){
                        saveInsNodes(engine,insNode);
                        ETLProcessDebugLogUtil.log(engine, "调试", ":::::::::::::::准备读取第(" + i + ")页");
                    }
                    /* 准备好HTTP调用客户端并调用API */
                    clientResponseEntry = callApi(engine,modelNodeDoc, insNode, indoc);

                    // A fresh list for each page; it collects the records built from this
                    // response.
                    List<Document> docs = new ArrayList<Document>();
                    //对客户端返回的数据进行处理
                    if (clientResponseEntry.getBody() != null) {
                        // Trimmed so that parsing and the stored copy omit surrounding whitespace.
                        responseBody = clientResponseEntry.getBody().trim(); //API返回的数据

                        if (outResponseBody.equals("true")) {
                            ETLProcessDebugLogUtil.log(engine, "调试", "API节点" + nodeId + "的Header返回结果=" + clientResponseEntry.getHeaders());
                            ETLProcessDebugLogUtil.log(engine, "调试", "API节点:" + nodeId + "调用API返回数据为:" + responseBody);
                        }
                        if (saveApiParamsFlag) {
                            insNode.setResponseBody(responseBody); //保存返回数据信息
                        }
                        // Structured formats are parsed into a Document whose keys are later
                        // merged into indoc; XML is first converted to JSON so both follow the
                        // same path.
                        if (dataFormat.equals("JSON") || dataFormat.equals("XML")) {
                            Document newdoc = new Document();
                            if (dataFormat.equals("XML")) {
                                newdoc = JsonUtil.json2doc(JsonUtil.xml2json(responseBody));
                            } else {
                                newdoc = JsonUtil.json2doc(responseBody);
                            }
                            if (StringUtils.isNotBlank(jsonDataKey)) {
                                //如果指定了数据集节点但是数据集节点不是[]列表类型，需要要通过规则将其转化为[]列表数据结构类型。
                                //判断根节点下是数据节点，且为列表
                                Object jsonPathValue = null;
                                String jsonStr = "";
                                // A key starting with "$." is read as a path expression against
                                // the parsed document and left in place. Any other key is taken as
                                // a top-level field, serialized back to JSON text and removed, so
                                // the raw copy is not merged into indoc beside the normalized
                                // list.
                                if (jsonDataKey.startsWith("$.")) { //说明是JSONPath表达式
                                    jsonPathValue = DocumentUtil.readPathValue(newdoc, jsonDataKey);
                                    if (jsonPathValue != null) {
                                        jsonStr = jsonPathValue.toString().trim();
                                    }
                                } else { //这里仅支持一级表达式
                                    jsonPathValue = newdoc.get(jsonDataKey);
                                    if (jsonPathValue instanceof Document) {
                                        jsonStr = JsonUtil.doc2Json((Document) jsonPathValue);
                                    } else if (jsonPathValue instanceof List) {
                                        jsonStr = JsonUtil.docs2Json((List) jsonPathValue);
                                    } else if(jsonPathValue==null){
                                        // A missing key yields "{}", which the object branch below
                                        // turns into a single empty record.
                                        jsonStr ="{}";
                                    }else{
                                        jsonStr = jsonPathValue.toString().trim();
                                    }
                                    //获取值之后要将该节点和值删除，只支持一级路径
                                    newdoc.remove(jsonDataKey);
                                }
                                // The extracted text decides the shape: "[...]" becomes the record
                                // list, "{...}" becomes a one-record list, and anything else, such
                                // as a number or plain string, becomes one record holding the
                                // whole response under "responseBody".
                                if (jsonStr.startsWith("[") && jsonStr.endsWith("]")) {  //如果是列表结构记录，则插入列表数据中
                                    newdoc.put(ETLConstantUtil.DATAKEY, JsonUtil.jsonArray2docs(jsonStr));
                                } else if (jsonStr.startsWith("{") && jsonStr.endsWith("}")) { //如果为对象记录
                                    docs.add(JsonUtil.json2doc(jsonStr));
                                    newdoc.put(ETLConstantUtil.DATAKEY, docs);
                                } else {
                                    Document tmpdoc = new Document();
                                    tmpdoc.put("responseBody", responseBody);
                                    docs.add(tmpdoc);
                                    indoc.put(ETLConstantUtil.DATAKEY, docs);
                                }
                            } else {  //如果没有指定返回的数据根节点，则自动进行判断
                                // Without a configured key the response is used as it is, with
                                // these changes: a data key holding null becomes an empty list, a
                                // single object becomes a one-record list, and a scalar becomes a
                                // one-record list wrapping its text under the same key. A list is
                                // kept unchanged.
                                if (newdoc.containsKey(ETLConstantUtil.DATAKEY)) {
                                    Object dataObj = newdoc.get(ETLConstantUtil.DATAKEY);
                                    if (dataObj == null) {
                                        newdoc.put(ETLConstantUtil.DATAKEY, docs);
                                    } else if (!(dataObj instanceof List)) {
                                        if (dataObj instanceof Document) {
                                            docs.add((Document) dataObj);
                                            newdoc.put(ETLConstantUtil.DATAKEY, docs);
                                        }else{
                                            Document newSubData = new Document();
                                            newSubData.put(ETLConstantUtil.DATAKEY,dataObj.toString());
                                            docs.add(newSubData);
                                            newdoc.put(ETLConstantUtil.DATAKEY, docs);
                                        }
                                    }
                                }
                            }
                            // Every top-level field of the response is merged into indoc,
                            // overwriting input fields of the same name, so later nodes see both
                            // the records and any sibling fields.
                            indoc.putAll(newdoc);
                        }else if(dataFormat.equals("JSONArray")){
                            // A JSONArray response becomes the record list directly, and no other
                            // response fields are merged.
                            docs = JsonUtil.jsonArray2docs(responseBody);
                            indoc.put(ETLConstantUtil.DATAKEY, docs);
                        } else { //不是JSON/XML/JSONArray类型的数据，统一转化为对象类型{responseBody:返回结果字串}
                            Document newdoc = new Document();
                            newdoc.put("responseBody",responseBody);
                            docs.add(newdoc);
                            indoc.put(ETLConstantUtil.DATAKEY, docs);
                            // A non-structured response is always treated as the last page, so
                            // paging stops after it.
                            lastDataFlag = true;
                        }
                        // Response headers and HTTP status are stored on indoc, where the
                        // assertion script and later nodes can read them; this happens only when a
                        // body was returned.
                        indoc.put("header",clientResponseEntry.getHeaders());
                        indoc.put("responseStatus",clientResponseEntry.getResponseCode());
                        ETLDataTagsUtil.addDataSourceTags(nodeId,"","",indoc);
                    }

                    //判断是否为最后一页数据，依据是读取到数据为0
                    if (engine.getData(indoc).size() == 0) {
                        lastDataFlag = true;
                    }
                    if(lastDataFlag && pageReadDataFlag.equals("1") && engine.getDebug()){
                        ETLProcessDebugLogUtil.log(engine, "调试", ":::::::::::::::当前已经是最后一页(" + i + ")的数据::::::::::::::::::::::::::");
                    }

                    // Runs on every page, so an export variable holds the value from the latest
                    // page that yielded one.
                    parseExportParams(engine, modelNodeDoc, responseBody, indoc);  //处理和解析要得到的参数

                    //如果设置了要拼装列头输出的信息，需要进行字段信息的格式化
                    if (StringUtils.isNotBlank(tableColumns)) {
                        ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine,modelNodeDoc, tableColumns, nodeId,  engine.getData(indoc), true);
                    }
                    //分页循环模式且不是最后一页的要做到一页走完
                    if(!lastDataFlag && !pageReadDataFlag.equals("0")){
                        String r = engine.goToNextRouter(modelNodeDoc, insNode, indoc, null,assertFlag);
                        // Routing results other than "1" or "end" stop the node with "0" only when
                        // assertAction is "1"; otherwise the next page is still read.
                        if(!(r.equals("1")||r.equals("end"))){
                            if ("1".equals(assertAction)) {
                                // The finally block still runs after this return and may replace
                                // it with its own result or an exception.
                                return "0";
                            }
                        }
                        saveInsNodes(engine, insNode); //保存运行日志
                    }else{
                        break;
                    }
                }
                // Only HTTP 200 counts as success; any other code, including 201 or 204, marks the
                // instance result as 0.
                if(clientResponseEntry.getResponseCode()!=200){
                    insNode.setResultCode(0);
                }else{
                    insNode.setResultCode(1);
                }
                // Restores the data-end flag cleared before the loop, so downstream nodes see the
                // stream as complete.
                if(pageReadDataFlag.equals("1")){
                    //打开结束标记
                    engine.setDataEndFlag(indoc);
                }
                // The status code is published as a process parameter named by the node ID plus
                // "#StatusCode", e.g. "n1#StatusCode" = "404".
                engine.addProcessParam(nodeId + "#StatusCode",String.valueOf(clientResponseEntry.getResponseCode()));
                insNode.setResponseCode(String.valueOf(clientResponseEntry.getResponseCode()));
            } catch (Exception e) { //捕获异常跳出循环
                // Any failure while calling or parsing discards the partial data: indoc is
                // replaced by an error document with state false, errcode 500 and the message, and
                // the node is recorded as failed with code 500.
                ExceptionUtil.log(e);
                exceptionFlag = true;
                indoc = new Document();
                indoc.put("state", false);
                indoc.put("errcode", 500);
                indoc.put("msg", e.getMessage());
                insNode.setResponseCode("500");
                insNode.setResponseBody(responseBody);
                insNode.setExecuteMsg(e.getMessage());
                insNode.setResultCode(0);
                engine.addProcessParam(nodeId + "#StatusCode","500");
            } finally { //断言判断
                // A failed call skips the assertion and counts as result 0, so it follows the same
                // stop-or-continue rule as a failed assertion.
                int assertRunResult = 0;
                if(!exceptionFlag){
                    assertRunResult = executeAssertion(engine, modelNodeDoc, indoc);
                }
                insNode.setAssertResult(assertRunResult);
                if (assertRunResult == 0) { //只要断言不通过则停止流程
                    engine.addNodeAssertResult(nodeId,"0"); //记录断言失败情况
                    // A return from finally replaces any pending return from the try block; the
                    // current or error document is kept as the compensation input before the
                    // instance is saved.
                    if ("1".equals(assertAction)) { //断言失败则退出流程
                        engine.setCompensateIndoc(indoc);
                        saveInsNodes(engine, insNode); //保存运行日志
                         ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":断言失败，终止流程运行!");
                        return "0";
                    }
                }else if (assertRunResult == 2) { //中断重试处理
                    insNode.setRuningNodeIdQueue(engine.getRuningNodeIdQueue());
                    saveInsNodes(engine, insNode); //保存运行日志
                    return "2";
                }else if (assertRunResult == 1) {
                    engine.addNodeAssertResult(nodeId,"1"); //记录断言成功情况
                    insNode.setCompensateFlag(0);       //标记不需补偿处理
                }else{
                    // Assertion scripts must return 0, 1 or 2; any other number raises an
                    // exception here.
                    throw new Exception("返回了一个不能识别的断言结果assertRunResult="+assertRunResult);
                }
                if(engine.getDebug()){
                    ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + "断言结果为:" + assertRunResult);
                }
                // The assertion outcome overwrites the caller's assertFlag and is passed to
                // endNode for routing.
                assertFlag = assertRunResult;
            }
        }else{
            // Without an API URL no request is made and the node counts as passed.
            assertFlag = 1;
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + "没有指定API接口!");
        }

        ETLDataTagsUtil.addDataSourceTags(nodeId,"","",indoc);
        // Passing true makes endNode route to the next node after saving the instance.
        return endNode(engine, modelNodeDoc, insNode, indoc,routerNodeDoc,assertFlag,true);
    }

    /**
     * 结单处理
     * @param engine 引擎
     * @param modelNodeDoc 模型定义
     * @param insNode 节点实例
     * @param indoc 输入数据
     * @throws Exception 异常
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag,boolean gotoNextNodeFlag)throws Exception{
        super.endNode(engine,modelNodeDoc, insNode,indoc,params,assertFlag,gotoNextNodeFlag);
        //保存运行日志信息
        saveInsNodes(engine, insNode);
        // When routing is not requested, the node reports "1" after saving.
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null,assertFlag);
        }
        return "1";
    }

    /**
     * 从返回数据中解析得到需要输出的参数并放入引擎变量中
     *
     * @param engine 引擎
     * @param modelNodeDoc 模型数据
     * @param responseBody 响应数据
     * @param indoc 输入数据
     * @throws Exception
     */
    private void parseExportParams(IETLBaseProcessEngine engine, Document modelNodeDoc, String responseBody, Document indoc) throws Exception {
        // exportParams is a JSON array of entries with paramsId and paramsValue; a blank string or
        // "[]" skips all work.
        String exportParams = modelNodeDoc.getString("exportParams"); //要得到的数据信息和生成对应的字段名称，
        if (StringUtils.isNotBlank(exportParams) && !exportParams.equals("[]")) {
            List<Document> paramDocs = JsonUtil.jsonArray2docs(exportParams);  //要得到的返回变量信息
            List<Document> dataDocs = engine.getData(indoc);
            // Guarantees at least one record in indoc's data even when the response produced none.
            if (dataDocs.size() == 0) { //确保数据集中有数据，如果没有数据为数据集增加一条
                dataDocs.add(new Document());
                indoc.put(ETLConstantUtil.DATAKEY, dataDocs);
            }
            for (Document paramDoc : paramDocs) {
                String paramsId = paramDoc.getString("paramsId");
                String paramsValue = paramDoc.getString("paramsValue");
                if (StringUtils.isNotBlank(paramsValue)) {
                    //解析参数值信息
                    if(paramsValue.startsWith("$.")){
                        Object v =  JsonPathUtil.readJsonPath(responseBody, paramsValue);
                        if(v!=null){
                            engine.put(paramsId, v);
                        }
                    }else{
                        engine.put(paramsId, paramsValue);
                    }
                }
            }
        }
    }

    /**
     * 执行断言判断，根据断言结果情况进行后续流程路由。断言判断是根据JS代码的执行情况进行判断，因此可以支持灵活的断言判断处理。
     * @param engine ETL引擎运行时实体
     * @param modelNodeDoc 节点模型数据
     * @param indoc 输入输出数据
     * @throws Exception
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc) throws Exception {
        // An empty or absent script means the node passes with result 1.
        String assertCode = DocumentUtil.getString(modelNodeDoc,"assertCode");
        if(StringUtils.isNotBlank(assertCode)){
            // The script's text result must parse as an integer, or NumberFormatException
            // propagates; startNode accepts 0, 1 and 2.
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
            return Integer.parseInt(result);
        }
        return 1;
    }

    /**
     * 调用启动API过程
     * @param engine 引擎
     * @param modelNodeDoc 模型节点数据
     * @param insNode 节点实例数据
     * @param indoc 输入数据
     * @return API调用结果
     * @throws Exception
     */
    private ClientResponseEntry callApi(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc) throws Exception{

        String nodeId = modelNodeDoc.getString("pNodeId");
        String redirectUrl = modelNodeDoc.getString("apiUrl"); //API接口路径
        // This value is applied as the read timeout and passed through even when 0, while the
        // connection timeout below defaults to 30000 ms when it is 0.
        int connectTimeout = DocumentUtil.getInteger(modelNodeDoc,"connectTimeout"); //读取超时设置
        int netConnectTimeout = DocumentUtil.getInteger(modelNodeDoc,"netConnectTimeout"); //网络连接超时设置
        if (netConnectTimeout == 0) {
            netConnectTimeout = 30000;
        }
        int retryNum = DocumentUtil.getInteger(modelNodeDoc,"retryNum");           //连接错误等情况重试次数
        int retrySleep = DocumentUtil.getInteger(modelNodeDoc,"retrySleep");         //连接错误等情况重试休眠时间（毫秒）。
        // The identity token is added only when this is "1", which is the default.
        String addIdentitytoken = DocumentUtil.getString(modelNodeDoc,"addIdentitytoken","1") ;   //是否增加认证令牌
        boolean isRequestBody = DocumentUtil.getString(modelNodeDoc,"requestBodyFlag").equalsIgnoreCase("true");  //以Body方式传入参数
        String method = modelNodeDoc.getString("methodType"); //调用方式
        String inParams = modelNodeDoc.getString("inParams");   //调用URL传入参数信息
        String inHeaders = modelNodeDoc.getString("inHeaders"); //调用URL传入头定义信息
        String requestBodyAuto = DocumentUtil.getString(modelNodeDoc,"requestBodyAuto","1"); //RequestBody数据传送方式

        HashMap<String,String> inParamsMap = new HashMap<String,String>();
        Map<String,String> urlParamsMap  = new HashMap<String,String>();
        Map<String,String> postParamsMap  = new HashMap<String,String>();
        /* 初始化客户端对象 */
        ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
        Document varDoc = getParamsVariantDoc(engine,indoc,true);
        // Variables in the URL template are replaced first. A result not starting with "http" (in
        // any case) is treated as a path on the current server, e.g. "/api/users" becomes the host
        // followed by "/api/users".
        redirectUrl = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,redirectUrl,varDoc,true);
        if(!redirectUrl.toLowerCase().startsWith("http")){
            redirectUrl = ServerContext.getCurrentServerHost() + redirectUrl;
        }
        // Configured headers are computed before the token is added, so a configured
        // "identitytoken" header is overwritten when token adding is on.
        HashMap<String,String> headersMap = getInHeader(inHeaders, engine, modelNodeDoc,indoc,varDoc);  //集成配置中自带Header信息
        if(addIdentitytoken.equals("1")){
            //加入调用者口令
            String token = JwtTokenService.getSystemToken();
            headersMap.put("identitytoken",token);
        }

        String requestBodyStr = "";
        if (isRequestBody) { //以Body方式传输数据
            // Only the exact lower-case key "content-type" with the exact value
            // "application/x-www-form-urlencoded" is rewritten to JSON; other spellings pass
            // through unchanged.
            if (headersMap.get("content-type") != null && headersMap.get("content-type").equals("application/x-www-form-urlencoded")) {
                headersMap.put("content-type", "application/json;charset=utf-8"); //Body方式不使用表单编码，改为JSON编码
            }
            //以Body方式传输数据的时候，生成requestBody内容
            requestBodyStr = getRequestbody(inParams,engine,modelNodeDoc,indoc);
        }else{
            inParamsMap =  getInParams(inParams,engine, modelNodeDoc,indoc);
        }
        // Outside body mode, parameters go into the query string for GET and into the form for
        // every other method; in body mode both maps stay empty.
        if(!isRequestBody){
            if(method.equalsIgnoreCase("GET")){
                urlParamsMap = inParamsMap;
            }else {
                postParamsMap = inParamsMap;
            }
        }
        clientRequestEntry.setUrl(redirectUrl);
        clientRequestEntry.setMethod(method);
        clientRequestEntry.setRequestBodyFlag(isRequestBody);
        clientRequestEntry.setHeadersMap(headersMap);
        clientRequestEntry.setReadTimeOut(connectTimeout);
        clientRequestEntry.setConntionTimeOut(netConnectTimeout);
        clientRequestEntry.setUrlParamsMap(urlParamsMap);
        clientRequestEntry.setPostParamsMap(postParamsMap);
        clientRequestEntry.setRequestBodyStr(requestBodyStr);
        clientRequestEntry.setAddTraceId(true);
        clientRequestEntry.setDebug(AppContext.getDebug());
        clientRequestEntry.setUserId("");
        clientRequestEntry.setPwd("");
        clientRequestEntry.setRedirectType(1);
        // Streaming of the request body is enabled only when requestBodyAuto is "3".
        clientRequestEntry.setRequestBodyStreamFlag(requestBodyAuto.equals("3"));

        ETLProcessDebugLogUtil.log(engine, "调试", nodeId+":准备调用API=>"+method+"=>"+redirectUrl + " GET参数="+urlParamsMap.toString()+" POST参数:"+postParamsMap.toString()+" Body("+isRequestBody+")参数:"+requestBodyStr);
        //连接数据,如果调用不成功，可以继续做重试
        ClientResponseEntry responseEntry = null;
        // The first attempt always happens; retryNum then allows that many extra attempts, each
        // preceded by a sleep of retrySleep ms when positive. For example, retryNum 2 with
        // retrySleep 1000 makes at most three calls, with one-second pauses between them.
        responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
        if (!responseEntry.getSuccessful()) {
            while (retryNum > 0 && !responseEntry.getSuccessful()) {
                if (retrySleep > 0) {
                    Thread.sleep(retrySleep); //休眠一会儿后继续做重试
                }
                ETLProcessDebugLogUtil.log(engine, "调试", nodeId+":API调用失败准备进行重试="+retryNum + " url="+clientRequestEntry.getUrl());
                responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
                retryNum--;
            }
        }
        ETLProcessDebugLogUtil.log(engine, "调试", nodeId+":API调用结果HTTP状态码:"+responseEntry.getResponseCode());
        if (!responseEntry.getSuccessful()) {
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId+":API调用失败,返回结果="+responseEntry.toJson());
        }
        // The last response is returned even when it is unsuccessful; startNode judges success by
        // the HTTP code.
        return responseEntry;
    }
    /**
     * 计算header数据
     * @param inHeaders Header配置信息(JSON数组)
     * @return Header名称与值的映射
     */
    private HashMap<String,String> getInHeader(String inHeaders,IETLBaseProcessEngine engine, Document modelNodeDoc,Document indoc, Document varDoc) throws Exception {
        // Headers are keyed by headerId in a HashMap, so a later entry with the same ID replaces
        // an earlier one.
        HashMap<String,String> headersMap = new HashMap<String,String>();
        if (StringUtils.isNotBlank(inHeaders)) {
            List<Document> headerDocs = JsonUtil.jsonArray2docs(inHeaders);
            for (Document headerDoc : headerDocs) {
                String headerId = headerDoc.getString("headerId");
                String headerValue = headerDoc.getString("headerValue");
                String headerRule = headerDoc.getString("headerRule"); //运行规则
                // A header rule takes precedence and its output becomes the value. Otherwise a
                // value starting with "$." is wrapped as "${...}" so the substitution step
                // evaluates it as a path, and any other value is substituted as written. A blank
                // value without a rule is stored unchanged.
                if (StringUtils.isNotBlank(headerRule)) {
                    headerValue = ETLProcessRuleUtil.runProcessRule(engine, modelNodeDoc, indoc, headerRule, "", "");
                } else if (StringUtils.isNotBlank(headerValue)) {
                    if (headerValue.startsWith("$.")) {  //路径表达式
                        headerValue = "${" + headerValue + "}"; //增加指定标记，进行表达式提取
                        headerValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, headerValue, varDoc,true);
                    } else {
                        headerValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, headerValue, varDoc,true);
                    }
                }
                headersMap.put(headerId, headerValue);
            }
        }
        return headersMap;
    }


    /**
     * 获取requestBody数据，设置了规则时使用规则的执行结果，否则对配置的requestBody进行变量替换
     * @param inParams 输入参数
     * @return requestBody字串
     */
    private String getRequestbody(String inParams,IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc) throws Exception {
        String requestBodyStr = "";
        String nodeId = modelNodeDoc.getString("pNodeId");
        String nodeAlias = modelNodeDoc.getString("pNodeAlias");
        if (StringUtils.isBlank(nodeAlias)) {
            nodeAlias = nodeId;
        }
        String ruleId = modelNodeDoc.getString("requestBodyRuleId");  //集成配置的运行规则信息
        // A configured rule produces the whole body; otherwise the model's "requestBody" template
        // is filled from the engine's variable document.
        if (StringUtils.isNotBlank(ruleId)) { //如果有执行规则，则使用规则处理结果
            requestBodyStr = ETLProcessRuleUtil.runProcessRule(engine, modelNodeDoc, indoc, ruleId, "", "");
        } else { //如果没有执行规则，则按照配置中的设置进行参数调用处理
            Document varDoc = getParamsVariantDoc(engine,indoc,true);   //准备的表达式计算的数据集
            requestBodyStr = modelNodeDoc.getString("requestBody");
            requestBodyStr = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, requestBodyStr,varDoc,false);
        }
        return requestBodyStr;
    }

    /**
     * 获取参数的文档格式
     * @param inParams 输入参数
     * @return 文档结构
     */
    private HashMap<String,String> getInParams(String inParams,IETLBaseProcessEngine engine, Document modelNodeDoc,Document indoc) throws Exception {
        HashMap<String,String> inParamsMap  = new HashMap<String,String>();
        if (StringUtils.isNotBlank(inParams)) {
            // Global variables are merged after indoc, so a global of the same name overrides a
            // field of the current data, including pageNo.
            Document varDoc = new Document();
            varDoc.putAll(indoc); //将输入文档合并到输出参数中
            varDoc.putAll(engine.getGlobalVariable());
            List<Document> inParamsDocs = JsonUtil.jsonArray2docs(inParams);
            for (Document paramDoc : inParamsDocs) {
                String paramsValue = "";
                String paramsId = paramDoc.getString("paramsId");
                String paramsDefaultValue = paramDoc.getString("paramsValue");
                // A "$." value reads a path from the merged document and gives "" when nothing is
                // found; e.g. "$.pageNo" yields "3" on the third page. A value containing "${" is
                // substituted, and anything else is sent literally.
                if(paramsDefaultValue.startsWith("$.")) {
                    Object pathValue = DocumentUtil.readPathValue(varDoc, paramsDefaultValue);
                    if(pathValue!=null){
                        paramsValue = pathValue.toString();
                    }
                } else if(paramsDefaultValue.contains("${")) { //处理包含${}的表达式
                    paramsValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, paramsDefaultValue, varDoc);
                }else{
                    paramsValue = paramsDefaultValue;
                }
                inParamsMap.put(paramsId, paramsValue);
            }
        }
        return inParamsMap;
    }


}
