/*
 * Runs an ETL process node that POSTs a Velocity-rendered body to a WebService URL, then stores
 * the reply in the node's input document and instance record before moving on. startNode drives
 * the node: it marks the node as started, then callWebService builds the URL, headers
 * (getInHeader) and body (getRequestbody), sends the request and retries on failure. The reply is
 * optionally converted from XML to JSON and normalized under the data key. executeAssertion then
 * decides whether the process stops, waits or continues through endNode. The Velocity engine field
 * is shared by all calls and is built lazily on first use.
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
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.bson.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * ETL webService接口调用驱动
 *
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.webServiceNode", beanName = "WebService接口驱动", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLWebServiceNode extends AbsETLBaseNodeDrive {
    /**
     * Velocity engine shared by every call on this singleton bean; it stays null until
     * getRequestbody first builds and initializes it under a lock.
     */
    @NotAutowired
    private VelocityEngine ve = null;

    /**
     * Returns "0" when a failed assertion stops the process, "2" when the assertion asks to wait,
     * and otherwise the result of endNode, which routes to the next node.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document routerNodeDoc, int assertFlag, boolean returnResultFlag) throws Exception {

        super.startNode(engine, modelNodeDoc, indoc, routerNodeDoc, assertFlag, returnResultFlag);
        HashMap<String, String> returnHeader = new HashMap<String, String>();
        String nodeId = modelNodeDoc.getString("pNodeId");                   //节点ID
        // Flags default to "1" (keep the full response body, stop on a failed assertion) and "0"
        // (no XML to JSON conversion) when the model does not set them.
        String saveResponseBody = DocumentUtil.getString(modelNodeDoc, "saveResponseBody", "1");
        String webServiceResponseXmlFlag = DocumentUtil.getString(modelNodeDoc, "xmltojson", "0");
        String xmlSubNode = DocumentUtil.getString(modelNodeDoc, "webServiceXmlSubNode");
        String assertAction = DocumentUtil.getString(modelNodeDoc, "assertAction", "1");
        String jsonDataKey = modelNodeDoc.getString("jsonDataKey");
        // Reuses the instance record already stored for this transaction and node if there is one,
        // so repeated runs update the same record.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) insNode = new ETLProcessNodeInstanceEntry();
        //设置节点运行状态，这个时候不需要等WebService输出结果返回事务ID
        this.setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

        // The body stays empty when the reply has no body, so the length text written later reads
        // "内容长度:0".
        String responseXmlBody = "";
        boolean exceptionFlag = false;
        try {
            // Any exception from building or sending the request jumps to the outer catch, which
            // marks the node as failed with code 500.
            ClientResponseEntry clientResponseEntry = this.callWebService(engine, modelNodeDoc, insNode, indoc);
            if (clientResponseEntry.getBody() != null) {
                responseXmlBody = clientResponseEntry.getBody().trim();
                List<Document> docs = new ArrayList<Document>();
                if (webServiceResponseXmlFlag.equals("1")) {
                    //需要把返回的XML转成JSON
                    try {
                        // xmlSubNode selects which part of the XML becomes the JSON document;
                        // every key of the result is merged into indoc at the end of this block.
                        Document newdoc = JsonUtil.json2doc(JsonUtil.xml2json(responseXmlBody, xmlSubNode)); //xml转成json
                        if (StringUtils.isNotBlank(jsonDataKey)) {
                            //如果配置了这个，需要把这个json的key值作为数据节点，否则就取系统默认的数据节点
                            Object jsonPathValue = null;
                            String jsonStr = "";
                            // A value starting with "$." is read as a path into the converted
                            // document; any other value is a top-level key, which is removed from
                            // the document after it is read.
                            if (jsonDataKey.startsWith("$.")) {

                                jsonPathValue = DocumentUtil.readPathValue(newdoc, jsonDataKey);
                                if (jsonPathValue != null) jsonStr = jsonPathValue.toString().trim();
                            } else {
                                jsonPathValue = newdoc.get(jsonDataKey);
                                if (jsonPathValue instanceof Document) {
                                    jsonStr = JsonUtil.doc2Json((Document) jsonPathValue);
                                } else if (jsonPathValue instanceof List) {
                                    jsonStr = JsonUtil.docs2Json((List<Document>) jsonPathValue);
                                } else if (jsonPathValue == null) {
                                    // A missing top-level key is treated as an empty object, so
                                    // the data key ends up holding one empty document.
                                    jsonStr = "{}";
                                } else {
                                    jsonStr = jsonPathValue.toString().trim();
                                }
                                newdoc.remove(jsonDataKey);
                            }
                            // The text form of the selected value decides its shape. For example,
                            // with jsonDataKey "rows" and {"rows":[{"a":1}]}, jsonStr is
                            // "[{"a":1}]", so the data key holds that list and "rows" is dropped.
                            if (jsonStr.startsWith("[") && jsonStr.endsWith("]")) {
                                //是数组
                                newdoc.put(ETLConstantUtil.DATAKEY, JsonUtil.jsonArray2docs(jsonStr));
                            } else if (jsonStr.startsWith("{") && jsonStr.endsWith("}")) {
                                //是JSON
                                docs.add(JsonUtil.json2doc(jsonStr));
                                // A single object is wrapped in a one-item list, so later nodes
                                // always find a list under the data key.
                                newdoc.put(ETLConstantUtil.DATAKEY, docs);
                            } else {
                                //是字符串
                                Document tmpdoc = new Document();
                                tmpdoc.put("responseBody", responseXmlBody);
                                docs.add(tmpdoc);
                                // For plain text, the whole raw XML reply, not the selected value,
                                // is placed under the data key of indoc as a single responseBody
                                // document.
                                indoc.put(ETLConstantUtil.DATAKEY, docs);
                            }

                        } else {
                            // Without jsonDataKey, an existing data key is made into a list. A
                            // document becomes a one-item list, and a scalar such as 5 becomes
                            // [{data key: "5"}]. A value that is already a list is left as is.
                            if (newdoc.containsKey(ETLConstantUtil.DATAKEY)) {
                                //已经存在数据节点时，不是数组的要包装成数组
                                Object dataObj = newdoc.get(ETLConstantUtil.DATAKEY);
                                      if(!( dataObj instanceof  List)){
                                          if(dataObj instanceof  Document){
                                              docs.add((Document)dataObj);
                                              newdoc.put(ETLConstantUtil.DATAKEY, docs);
                                          }else{
                                              //基础类型
                                              Document newSubData=new Document();
                                              newSubData.put(ETLConstantUtil.DATAKEY, dataObj.toString());
                                              docs.add(newSubData);
                                              newdoc.put(ETLConstantUtil.DATAKEY, docs);
                                          }
                                      }
                            }
                        }
                        // Keys from the converted reply overwrite same-named keys already in
                        // indoc.
                        indoc.putAll(newdoc);
                    } catch (Throwable e) {
                        // Conversion errors are caught here and do not reach the outer catch. The
                        // node still records the HTTP status below, and indoc carries state false,
                        // the raw body and a message naming the process, the node and the sub
                        // node.
                        indoc.put("state", false);
                        indoc.put("responseBody", responseXmlBody);
                        indoc.put("msg", "错误:ETL流程节点(" + engine.getProcessNodeConfig().getConfigName() + "=>" + nodeId + ")WebService返回结果为JSON时报错要转换的节点" + xmlSubNode + ",返回的XML数据为:" + responseXmlBody);
                        LogUtil.info("返回XML为:" + responseXmlBody);
                        ExceptionUtil.log(e);

                    }
                } else {
                    // Without conversion, later nodes get the raw reply text and the HTTP status
                    // code.
                    indoc.append("responseCode", clientResponseEntry.getResponseCode());
                    indoc.put("responseBody", responseXmlBody);
                }

            }
            returnHeader.putAll(clientResponseEntry.getHeaders());
            // Only status 200 counts as a successful result; a 500 or a 302, for example, gives
            // result code 0.
            if (clientResponseEntry.getResponseCode() != 200) {
                insNode.setResultCode(0);
            } else {
                insNode.setResultCode(1);
            }
            insNode.setResponseCode(String.valueOf(clientResponseEntry.getResponseCode()));
            // With saveResponseBody set to anything other than "1", only the size is kept. A
            // 2048-character reply is stored as "内容长度:2048".
            if (saveResponseBody.equals("1"))
                insNode.setResponseBody(responseXmlBody);
            else
                insNode.setResponseBody("内容长度:" + responseXmlBody.length());


        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // The error state, code 500 and message are written into indoc, so compensation and
            // later logic can see why the call failed.
            indoc.put("state", false);
            indoc.put("errcode", 500);
            indoc.put("msg", e.getMessage());
            insNode.setResponseCode("500");
            insNode.setResponseBody(e.getMessage());
            insNode.setResultCode(0);
        } finally {
            //无论是否调用成功都需要执行断言，在异常的时候不执行断言
            int assertRunResult = 0;
            // After an exception the assertion is skipped and its result stays 0, so a failed call
            // counts as a failed assertion. With the default assertAction "1" it stops the
            // process.
            if (exceptionFlag == false) assertRunResult = this.executeAssertion(engine, modelNodeDoc, indoc);
            insNode.setAssertResult(assertRunResult);
            if (assertRunResult == 0) {
                engine.addNodeAssertResult(nodeId, "0");
                if (assertAction.equals("1")) {
                    //终止流程运行 直接返回就可以了
                    engine.setCompensateIndoc(indoc);
                    // The instance record is saved here because the early return skips endNode,
                    // which would otherwise save it.
                    this.saveInsNodes(engine, insNode);
                    ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":断言失败，终止流程运行!");
                    return "0";
                }
            } else if (assertRunResult == 2) {
                //这个就是永远等待，肯定是引擎中断了
                insNode.setRuningNodeIdQueue(engine.getRuningNodeIdQueue());
                this.saveInsNodes(engine, insNode);
                //不管是否需要执行补偿了，来了这个永远等待，直接反回
                return "2";
            } else if (assertRunResult == 1) {
                engine.addNodeAssertResult(nodeId, "1");
                insNode.setCompensateFlag(0);
            } else {
                throw new Exception("返回了一个不能识别的断言结果assertRunResult=" + assertRunResult);
            }
            if (engine.getDebug()) ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + "断言结果为:" + assertRunResult);
            // The assertion result replaces the caller's assertFlag and is passed to endNode for
            // routing.
            assertFlag = assertRunResult;
        }
        // Tags indoc with this node as its data source before routing; the two source fields are
        // left empty.
        ETLDataTagsUtil.addDataSourceTags(nodeId, "", "", indoc);
        // Always asks endNode to go to the next router, so a normal run returns the routing
        // result.
        return this.endNode(engine, modelNodeDoc, insNode, indoc, routerNodeDoc, assertFlag, true);
    }

    /**
     * 解析XML到参数变量中去
     *
     * @param engine
     * @param modelNodeDoc
     * @param responseXmlBody
     * @throws DocumentException
     */
    public void parseExportXmlParams(IETLBaseProcessEngine engine, Document modelNodeDoc, String responseXmlBody) throws DocumentException {
        //不解析外部实体
        SAXReader reader = new SAXReader();
        // Turns off external general and parameter entities and external DTD loading, so the reply
        // is parsed only from its own text. A parser that refuses a feature makes the method throw
        // a DocumentException.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        org.dom4j.Document xmldoc = reader.read(new StringReader(responseXmlBody));
        // exportParams is a JSON array of {paramsId, paramsValue} pairs. A blank value or "[]"
        // sets no variables.
        String exportParams = modelNodeDoc.getString("exportParams");
        Node node;
        if (StringUtils.isNotBlank(exportParams) && !exportParams.equals("[]")) {
            List<Document> paramDocs = JsonUtil.jsonArray2docs(exportParams);
            for (Document paramDoc : paramDocs) {
                String paramsId = paramDoc.getString("paramsId");
                String paramsValue = paramDoc.getString("paramsValue");
                // paramsValue is used as an XPath into the reply. The string value of the first
                // matching node becomes the engine variable named by paramsId.
                node = xmldoc.selectSingleNode(paramsValue);//xml节点映射
                if (node != null) {
                    String v = node.getStringValue();
                    engine.put(paramsId, v);

                } else {
                    // A path that matches nothing still defines the variable as an empty string,
                    // so later references do not stay unresolved.
                    engine.put(paramsId, "");
                }
            }
        }

    }

    /**
     * 节点正常运行后结束的时候走这个方法，
     *
     * @param engine
     * @param modelNodeDoc
     * @param insNode
     * @param indoc
     * @param params
     * @param assertFlag
     * @return
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {

        // The base class finishes the node first, then the instance record is saved. Routing runs
        // last, so the next node sees this node already saved.
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        this.saveInsNodes(engine, insNode);
        // With gotoNextNodeFlag false the process does not move on and the method just reports
        // "1".
        if (gotoNextNodeFlag) return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        else return "1";

    }

    /**
     * 由JavaScript语言执行返回一个结果表示执行是否成功
     * 断言运行成功返回1，不成功返回0
     *
     * @param engine
     * @param modelNodeDoc
     * @param indoc
     * @return 返回1表示成功，返回0表示失败，返回2表示等待
     * @throws Exception
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc) throws Exception {
        // A node without assertion code always passes.
        int runAssertResult = 1;   //断言默认是成功的
        String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");//断言语句对应的js脚本
        if (StringUtils.isNotBlank(assertCode)) {
            //格式检查运行JS，返回0表示失败
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
            // The script result must be numeric text such as "0", "1" or "2". Any other text makes
            // Integer.parseInt throw, which propagates out of startNode's finally block.
            return Integer.parseInt(result);
        }
        return runAssertResult;


    }

    /**
     * 调用WebService接口
     *
     * @param engine
     * @param modelNodeDoc
     * @param insNode
     * @param indoc
     * @throws Exception
     */
    private ClientResponseEntry callWebService(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc) throws Exception {
        String nodeId = modelNodeDoc.getString("pNodeId");                               //节点ID
        String redirectUrl = modelNodeDoc.getString("apiUrl");                           //API地址
        // Read timeout comes from connectTimeout and connection timeout from netConnectTimeout;
        // both are passed as given to the request entry.
        int connectReadTimeout = DocumentUtil.getInteger(modelNodeDoc, "connectTimeout");         //超时
        int netConnectTimeout = DocumentUtil.getInteger(modelNodeDoc, "netConnectTimeout");         //连接超时
        // retryNum counts extra attempts after the first call, and retrySleep is the pause in
        // milliseconds before each retry.
        int retryNum = DocumentUtil.getInteger(modelNodeDoc, "retryNum");                    //重试次数
        int retrySleep = DocumentUtil.getInteger(modelNodeDoc, "retrySleep");              //重试时间
        String inHeaders = modelNodeDoc.getString("inHeaders");                  //Header参数
        String saveRequestBody = DocumentUtil.getString(modelNodeDoc, "saveRequestBody", "1");
        String saveResponseBody = DocumentUtil.getString(modelNodeDoc, "saveResponseBody", "1");
        String requestBodyStr = "";
        HashMap<String, String> headersMap = null;
        ClientResponseEntry responseEntry;

        ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();   //调用Http库的网关控制实体
        //只需要解析参数变量就可以了，不要xml字符串
        Document varDoc = this.getParamsVariantDoc(engine, indoc, true);
        //替换所有的参数变量
        redirectUrl = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, redirectUrl, varDoc);
        // URLs without an http or https scheme are made relative to this server. For example,
        // "/api/order" becomes the current server host followed by "/api/order".
        if (!redirectUrl.toLowerCase().startsWith("http")) {
            redirectUrl = ServerContext.getCurrentServerHost() + redirectUrl;
        }
        //合并所有参数属性值
        Document allInputParamsDoc = new Document();
        // Global variables are added first and indoc second, so an input value overrides a global
        // with the same name in headers and body.
        allInputParamsDoc.putAll(engine.getGlobalVariable());
        allInputParamsDoc.putAll(indoc);

        if (engine.getDebug()) {
            LogUtil.info("============================" + nodeId + "的所有传入参数==========================================");
            LogUtil.info(JsonUtil.doc2Json(allInputParamsDoc));
            LogUtil.info("============================end" + nodeId + "入参end=================================================");
        }

        //获取头信息
        headersMap = this.getInHeader(inHeaders, engine, modelNodeDoc, indoc, allInputParamsDoc);
        //body请求内容
        requestBodyStr = this.getRequestbody(engine, modelNodeDoc, allInputParamsDoc);
        //把所有参数都封装到对象中，由具体的实现类进行发送使用
        clientRequestEntry.setUrl(redirectUrl);                //发送的URL地址
        // The request is always sent as a POST with a body, and a trace id header is added.
        clientRequestEntry.setMethod("POST");            //设置请求方法
        clientRequestEntry.setRequestBodyFlag(true);
        clientRequestEntry.setHeadersMap(headersMap);
        clientRequestEntry.setConntionTimeOut(netConnectTimeout);
        clientRequestEntry.setReadTimeOut(connectReadTimeout);
        clientRequestEntry.setRequestBodyStr(requestBodyStr);    //设置传入的Body文体内容
        clientRequestEntry.setAddTraceId(true);                  //设置HTTP头加入TRACE-ID值
        clientRequestEntry.setDebug(AppContext.getDebug());     //设置在调试中
        clientRequestEntry.setUserId("");                      //没有授权ID
        clientRequestEntry.setPwd("");                      //密码
        clientRequestEntry.setRedirectType(1);
        // A snapshot of the request is kept on the instance record. If request bodies are not
        // saved, only the body length is kept in that snapshot.
        Document requestDoc = DocumentUtil.bean2Doc(clientRequestEntry);
        if (!saveRequestBody.equals("1")) {
            requestDoc.put("requestBodyStr", "内容长度:" + requestBodyStr.length());
        }
        insNode.setClientRequestDocument(requestDoc);
        if (engine.getDebug()) {
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":准备调用API:" + clientRequestEntry.getUrl());
            if (saveRequestBody.equals("1")) {
                ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":XML参数:" + clientRequestEntry.getRequestBodyStr());
            } else {
                ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":XML参数长度为:" + clientRequestEntry.getRequestBodyStr().length());

            }
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":Header参数:" + clientRequestEntry.getHeadersMap());

        }
        //统一由ClientUtil类来处理
        responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
        // The first failure starts the retry loop, which stops at the first success or when
        // retries run out. For example, retryNum 3 allows at most four calls in total.
        if (responseEntry.getSuccessful() == false) {
            //重试，成功后不再继续
            while (retryNum > 0 && !responseEntry.getSuccessful()) {
                if (retrySleep > 0) {
                    Thread.sleep(retrySleep);
                }
                ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":WebService调用失败准备进行重试=" + (retryNum) + " url=" + clientRequestEntry.getUrl());
                responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
                retryNum--;
            }

        }

        if (engine.getDebug()) {
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":WebService调用结果HTTP状态码:" + responseEntry.getResponseCode());
            if (responseEntry.getSuccessful()) {
                if (saveResponseBody.equals("1")) {
                    ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "WebService调用结成功Body返回结果=" + responseEntry.getBody());
                } else {
                    // The length branch is reached only on a successful call, when the body is
                    // logged only by size.
                    ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "WebService调用结成功Body返回长度=" + responseEntry.getBody().length());
                }
                ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "WebService调用成功,Header返回结果=" + responseEntry.getHeaders());

            } else {
                ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "WebService调用失败,返回结果=" + responseEntry.toJson());
            }
        }
        // The last response is returned even if every attempt failed; startNode then judges it by
        // its status code.
        return responseEntry;

    }

    /**
     * 获取头信息
     *
     * @param inHeaders
     * @param engine
     * @param modelNodeDoc
     * @param indoc
     * @return
     */
    private HashMap<String, String> getInHeader(String inHeaders, IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document varDoc) throws Exception {
        //获取header中的参数
        HashMap<String, String> headersMap = new HashMap<String, String>();
        // inHeaders is a JSON array of {headerId, headerValue, headerRule}. A blank value gives an
        // empty header map.
        if (StringUtils.isNotBlank(inHeaders)) {
            List<Document> headerDocs = JsonUtil.jsonArray2docs(inHeaders);
            for (Document headerDoc : headerDocs) {
                String headerId = headerDoc.getString("headerId");
                String headerValue = headerDoc.getString("headerValue");
                String headerRule = headerDoc.getString("headerRule");
                // A rule, when present, wins over the configured value. Otherwise a value such as
                // "$.token" is wrapped as "${$.token}" and resolved against the merged inputs, and
                // any other non-blank value has its placeholders replaced.
                if (StringUtils.isNotBlank(headerRule)) {
                    //有自定义规则要传入当前参数变量解析
                    headerValue = ETLProcessRuleUtil.runProcessRule(engine, modelNodeDoc, indoc, headerRule, "", "");
                } else if (StringUtils.startsWith(headerValue, "$.")) {
                    //重所有入参中取值
                    headerValue = "${" + headerValue + "}";
                    headerValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, headerValue, varDoc, true);
                } else if (StringUtils.isNotBlank(headerValue)) {
                    //有固定值需要替换所有的参数变量
                    headerValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, headerValue, varDoc, true);
                }
                // A blank value without a rule is stored unchanged. A repeated headerId keeps the
                // last entry.
                headersMap.put(headerId, headerValue);
            }
        }
        return headersMap;


    }

    /**
     * 获取bodyt体内容
     *
     * @param engine
     * @param modelNodeDoc
     * @param varDoc
     * @return
     */
    private String getRequestbody(IETLBaseProcessEngine engine, Document modelNodeDoc, Document varDoc) throws Exception {
        String requestBodyStr = modelNodeDoc.getString("requestBody");
        //使用Velocity去转换
        synchronized (this) {
            // The engine is created and initialized before it is published to the field, and the
            // lock makes concurrent first calls share a single instance.
            if (ve == null) {
                VelocityEngine newVe = new VelocityEngine();
                newVe.init();
                ve = newVe;
            }
        }

        StringWriter writer = new StringWriter();
        VelocityContext context = new VelocityContext();
        // Every merged input key becomes a Velocity variable. With orderId=42, a template
        // "<id>$orderId</id>" renders as "<id>42</id>".
        for (String key : varDoc.keySet()) {
            context.put(key, varDoc.get(key));
        }
        ve.evaluate(context, writer, "", requestBodyStr);
        return writer.toString();

    }

}
