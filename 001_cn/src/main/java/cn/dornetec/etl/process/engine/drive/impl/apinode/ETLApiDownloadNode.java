/*
 * Downloads a file from an HTTP API as one step of an ETL process, then passes the outcome on to
 * the next router. startNode works out the target folder and file name from node settings and
 * process variables. callApi builds the request from the configured URL, headers and query
 * parameters, and retries failed calls. getHeaderFileName supplies the name from the
 * Content-Disposition header when none is configured, and writeFile streams the body to disk. The
 * file details and HTTP status go into the in-flight document, an optional script assertion
 * decides whether the run stops, suspends or continues, and endNode saves the node instance record
 * before routing.
 */
package cn.dornetec.etl.process.engine.drive.impl.apinode;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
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
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.login.service.JwtTokenService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Registered as a singleton bean, so one instance serves every run; the class has no fields, and
 * all per-run state lives in method parameters and locals.
 */
@BeanConfig(appId="etl", beanId = "etl.drive.apiDownloadNode", beanName ="API文件下载节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLApiDownloadNode extends AbsETLBaseNodeDrive {

    /**
     * Returns "0" when a failed assertion must stop the flow and "2" when the assertion suspends
     * it. In every other case it returns whatever endNode yields, which is normally the result of
     * routing on to the next node.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document routerNodeDoc,int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine,  modelNodeDoc,  indoc, routerNodeDoc,assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String nodeAlias = modelNodeDoc.getString("pNodeAlias");
        if (StringUtils.isBlank(nodeAlias)) nodeAlias = nodeId;
        String assertAction = modelNodeDoc.getString("assertAction");
        // The folder and name may contain variable placeholders; they are resolved against the
        // same variable document that callApi builds.
        String downloadFolder = DocumentUtil.getString(modelNodeDoc, "downloadFolder");
        String downloadFileName = DocumentUtil.getString(modelNodeDoc, "downloadFileName");
        Document varDoc = getParamsVariantDoc(engine, indoc, true);
        downloadFolder = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, downloadFolder, varDoc);
        downloadFileName = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, downloadFileName, varDoc);
        // Reuses the instance record already stored for this node in the current transaction, and
        // starts a new one only when none exists.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),  nodeId);
        if (insNode==null){
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);

        // Set only by the catch block, so the finally block can skip the assertion for a failed
        // download and treat it as an assertion failure.
        boolean exceptionFlag=false;
        String apiUrl = modelNodeDoc.getString("apiUrl");
        if (StringUtils.isNotBlank(apiUrl)) {
            try {
                ClientResponseEntry clientResponseEntry = callApi(engine, modelNodeDoc, insNode, indoc);
                //创建文件下载目录
                String fullFilePath = downloadFolder;
                File folder = new File(downloadFolder);
                // File.mkdir creates only the last directory level, so the parent of the download
                // folder must already exist.
                if (!folder.exists()) folder.mkdir();
                String fileName = downloadFileName;
                if(StringUtils.isBlank(fileName)){
                    //从response的header中提取文件名称
                    fileName = getHeaderFileName(clientResponseEntry.getHeaders());
                }
                // A configured name takes priority over the header. When neither yields a name,
                // the open response is closed before throwing, so the connection is not left
                // holding an unread body.
                if(StringUtils.isBlank(fileName)){
                    if (clientResponseEntry.getResponse() != null) clientResponseEntry.getResponse().close();
                    throw new Exception("未找到文件名,请在目录中手动指定文件名称!");
                }
                // Joins folder and name with exactly one slash, e.g. "/data/in/" or "/data/in"
                // plus "r.csv" both give "/data/in/r.csv".
                if(downloadFolder.endsWith("/")){
                    fullFilePath = downloadFolder+fileName;
                }else{
                    fullFilePath = downloadFolder+"/"+fileName;
                }
                File file = new File(fullFilePath);
                // The body is written whatever the status code, so a non-200 reply still produces
                // a file, containing the error body.
                long fileSize  = writeFile(clientResponseEntry.getResponse(), clientResponseEntry.getBodyStream(), file);
                // These keys are how later nodes and the assertion script see the download result.
                indoc.put("downloadFileName",file.getName());
                indoc.put("downloadFileSize",fileSize);
                indoc.put("downloadFilePath",file.getPath());
                indoc.put("header", clientResponseEntry.getHeaders());
                indoc.put("responseStatus", clientResponseEntry.getResponseCode());
                ETLDataTagsUtil.addDataSourceTags(nodeId, "", "", indoc);
                // Only an exact 200 counts as success here; 201, 204 or any other code gives
                // result code 0, even though the file was written.
                if (clientResponseEntry.getResponseCode() != 200) {
                    insNode.setResultCode(0);
                } else {
                    insNode.setResultCode(1);
                }
                // Published as a process parameter named "<nodeId>#StatusCode", so later steps can
                // read the status without access to this node's document.
                engine.addProcessParam(nodeId + "#StatusCode", String.valueOf(clientResponseEntry.getResponseCode()));
                insNode.setResponseCode(String.valueOf(clientResponseEntry.getResponseCode()));

            }catch (Exception e){
                ExceptionUtil.log(e);
                exceptionFlag=true;
                //发生异常需要终止流程处理，构建一个最终输出的Doc对象
                indoc = new Document();
                indoc.put("state", false);
                indoc.put("errcode", 500);
                indoc.put("msg", e.getMessage());
                insNode.setResponseCode("500");
                insNode.setResponseBody(e.getMessage());
                insNode.setResultCode(0);
                engine.addProcessParam(nodeId + "#StatusCode", "500");
            }finally {
                // Stays 0 on exception, which takes the failure branch below just as a failed
                // assertion would.
                int  assertRunResult = 0;
                if(!exceptionFlag) {
                    assertRunResult = executeAssertion(engine, modelNodeDoc, indoc);
                }
                insNode.setAssertResult(assertRunResult);
                if (assertRunResult == 0) {
                    //返回了0表示断言发生一个错误，流程终止调用
                    engine.addNodeAssertResult(nodeId, "0");
                    // With assertAction "1" the run ends here. With any other value the failure is
                    // only recorded, and the flow still goes to endNode with assertFlag 0, so
                    // routing can pick a failure path.
                    if ("1".equals(assertAction)) {
                        //直接返回错误
                        saveInsNodes(engine, insNode);
                        ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":断言失败，终止流程运行!");
                        return "0";
                    }
                } else {
                    if (assertRunResult == 2) {
                        //返回了2表示断言挂起
                        insNode.setRuningNodeIdQueue(engine.getRuningNodeIdQueue());
                        saveInsNodes(engine, insNode);
                        return "2";
                    }else {
                        if (assertRunResult != 1) {
                            throw new Exception("返回了一个不能识别的断言结果assertRunResult=" + assertRunResult);
                        }
                        engine.addNodeAssertResult(nodeId, "1");
                        // A passed assertion clears the compensation flag on the instance record.
                        insNode.setCompensateFlag(0);
                    }
                }
                if (engine.getDebug()) {
                    ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + "断言结果为:" + assertRunResult);
                }

                assertFlag=assertRunResult;
            }
        }else{
            // A node without an API URL does nothing and is treated as passed, so the flow
            // continues normally.
            assertFlag=1;
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + "没有指定API接口!");
        }
        if (engine.getDebug()) {
            ETLProcessDebugLogUtil.log(engine, "调试", "API节点:" + nodeId + "调用结果数据为:" + indoc.toJson());
        }
        return endNode(engine, modelNodeDoc, insNode, indoc, routerNodeDoc,assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag,boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params,assertFlag,gotoNextNodeFlag);
        saveInsNodes(engine,insNode);
        if(gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }else{
            return "1";
        }
    }

    /**
     * The script must return the text of 0, 1 or 2. Non-numeric text makes Integer.parseInt throw,
     * and because this is called from startNode's finally block, that exception leaves startNode.
     * A node with no script passes with 1.
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document nodeDoc, Document indoc) throws Exception {
        String assertCode = DocumentUtil.getString(nodeDoc, "assertCode");
        if (StringUtils.isNotBlank(assertCode)) {
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, nodeDoc, indoc);
            return Integer.parseInt(result);
        } else {
            return 1;
        }
    }

    private ClientResponseEntry callApi(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc) throws Exception {
        String nodeId = modelNodeDoc.getString("pNodeId");
        String redirectUrl = modelNodeDoc.getString("apiUrl");
        // connectTimeout is used as the read timeout, while netConnectTimeout is the connection
        // timeout, falling back to 30000 when it is 0.
        int connectTimeout = DocumentUtil.getInteger(modelNodeDoc,"connectTimeout");
        int netConnectTimeout = DocumentUtil.getInteger(modelNodeDoc,"netConnectTimeout");
        if(netConnectTimeout==0){
            //默认连接超时时间
            netConnectTimeout=30000;
        }
        // retryNum counts extra attempts after the first call, e.g. retryNum 3 allows up to 4
        // calls; retrySleep is the pause in milliseconds before each retry.
        int retryNum = DocumentUtil.getInteger(modelNodeDoc,"retryNum");
        int retrySleep = DocumentUtil.getInteger(modelNodeDoc,"retrySleep");
        // "1" is passed as the fallback, so a system JWT is sent in the identitytoken header
        // unless the node sets another value.
        String  addIdentitytoken = DocumentUtil.getString(modelNodeDoc,"addIdentitytoken","1");
        String method=modelNodeDoc.getString("methodType");
        String inHeaders = modelNodeDoc.getString("inHeaders");
        String inParams = modelNodeDoc.getString("inParams");
        Map<String, String> urlParamsMap = new HashMap<String, String>();
        Map<String, String> postParamsMap = new HashMap<String, String>();
        ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
        Document varDoc = getParamsVariantDoc(engine, indoc, true);
        redirectUrl = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, redirectUrl, varDoc);
        //不以http开头时该url是一个相对路径,在前面加上本服务的地址
        if (!redirectUrl.toLowerCase().startsWith("http")) {
            redirectUrl = ServerContext.getCurrentServerHost() + redirectUrl;
        }
        urlParamsMap = getInParams(inParams, engine, modelNodeDoc, indoc, varDoc);
        HashMap<String, String> headersMap = getInHeader(inHeaders, engine, modelNodeDoc, indoc, varDoc);
        if(addIdentitytoken.equals("1")) {
            String token = JwtTokenService.getSystemToken();
            headersMap.put("identitytoken", token);
        }
        clientRequestEntry.setUrl(redirectUrl);
        clientRequestEntry.setMethod(method);
        // No request body is sent and postParamsMap stays empty, so configured parameters travel
        // only in the URL query.
        clientRequestEntry.setRequestBodyFlag(false);
        clientRequestEntry.setHeadersMap(headersMap);
        clientRequestEntry.setReadTimeOut(connectTimeout);
        clientRequestEntry.setConntionTimeOut(netConnectTimeout);
        clientRequestEntry.setUrlParamsMap(urlParamsMap);
        clientRequestEntry.setPostParamsMap(postParamsMap);
        clientRequestEntry.setRequestBodyStr("");
        clientRequestEntry.setAddTraceId(false);
        clientRequestEntry.setDebug(AppContext.getDebug());
        clientRequestEntry.setUserId("");
        clientRequestEntry.setPwd("");
        clientRequestEntry.setRedirectType(1);
        clientRequestEntry.setRequestBodyStreamFlag(false);
        // The response body is kept as a stream rather than read into memory, which is what lets
        // writeFile copy large files to disk.
        clientRequestEntry.setResponseBodyStreamFlag(true);
        // The request is stored on the instance record only during a normal run; a compensation
        // run keeps the record captured the first time.
        if (!engine.getCompensateRuningStatus()) {
            insNode.setClientRequestDocument(DocumentUtil.bean2Doc(clientRequestEntry));
        }
        ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":准备调用API="+redirectUrl);

        ClientResponseEntry responseEntry=null;
        responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
        if(!responseEntry.getSuccessful()) {
            // Stops at the first successful reply or when retries run out. The last response is
            // returned either way, so the caller gets the failed response when every attempt
            // fails.
            while (retryNum > 0 && !responseEntry.getSuccessful()) {
                if (retrySleep > 0) {
                    //暂停N毫秒
                    Thread.sleep(retrySleep);
                }
                ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":API调用失败准备进行重试=" + retryNum+" url="+clientRequestEntry.getUrl());
                responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
                retryNum--;
            }
        }
        ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":API调用结果HTTP状态码:"+responseEntry.getResponseCode());
        if (responseEntry.getSuccessful()) {
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":API调用成功,Header返回结果="+responseEntry.getHeaders());
        } else {
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId + ":API调用失败,返回结果="+responseEntry.toJson());
        }
        return responseEntry;
    }

    private static String getHeaderFileName(HashMap<String,String>header) {
        //如果没有指定文件名称,尝试从header的Content-Disposition中提取
        String dispositionHeader = header.get("Content-Disposition");
        if (StringUtils.isNotBlank(dispositionHeader)) {
            // Takes the part after the first ";" (space optional), e.g. attachment; filename="r.csv" gives r.csv.
            String[] strings = dispositionHeader.split(";\\s*");
            if (strings.length > 1) {
                // Only the second segment is read. With "attachment; filename*=UTF-8''a%20b+c.csv"
                // the segment is already the extended form, since "filename=" does not match
                // "filename*=".
                dispositionHeader = strings[1].replace("filename=", "");
                dispositionHeader = dispositionHeader.replace("\"", "");
                if (StringUtils.startsWithIgnoreCase(dispositionHeader, "filename*=utf-8''")) {
                    // 17 is the length of the prefix "filename*=utf-8''". Literal "+" is turned
                    // into "%2B" first so URLDecoder keeps it instead of making it a space, e.g.
                    // "a%20b+c.csv" becomes "a b+c.csv".
                    dispositionHeader = URLDecoder.decode(dispositionHeader.substring(17).replace("+", "%2B"), StandardCharsets.UTF_8);
                }
                //只保留文件名部分,不带目录
                dispositionHeader = new File(dispositionHeader).getName();
                // A bare "." or ".." is no file name, so an empty string is returned and startNode
                // then throws its missing-name error.
                if (dispositionHeader.equals(".") || dispositionHeader.equals("..")) {
                    return "";
                }
                return dispositionHeader;
            }
        }
        return "";
    }


    //把response的输入流写入文件
    private long writeFile(Response response, InputStream is, File file) throws Exception{
        // With no response there is nothing to write: no file is created and the size returned is
        // 0.
        if (response==null)return 0;
        FileOutputStream fos  = null;
        try {
            //响应体声明的内容长度
            long total = response.body().contentLength();
            byte[] buf = new byte[2048];
            int len = 0;
            long written = 0;
            is = response.body().byteStream();
            fos = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                // The returned size is the count of bytes actually copied, which is what startNode
                // reports as downloadFileSize.
                written += len;
            }
            fos.flush();
            return written;
        } catch (Exception e) {
            throw e;
        }finally {
            // Both streams are closed on success and on failure, so the file handle and the HTTP
            // body are released even when the copy breaks off.
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * 提取并解析请求头
     *
     * @param inHeaders 请求头配置
     * @return 处理后的请求头
     * @throws Exception 异常
     */
    private HashMap<String, String> getInHeader(String inHeaders,IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,Document varDoc)
            throws Exception {
        HashMap<String, String> headersMap = new HashMap<String, String>();
        if (StringUtils.isNotBlank(inHeaders)) {
            // inHeaders is a JSON array of objects with headerId, headerValue and headerRule.
            List<Document> headerDocs = JsonUtil.jsonArray2docs(inHeaders);
            for (Document headerDoc : headerDocs) {
                String headerId = headerDoc.getString("headerId");
                String headerValue = headerDoc.getString("headerValue");
                String headerRule = headerDoc.getString("headerRule");
                // A rule takes priority over a literal value. A blank value with no rule is stored
                // unchanged, and a repeated headerId keeps the last entry.
                if(StringUtils.isNotBlank(headerRule)) {
                    headerValue = ETLProcessRuleUtil.runProcessRule(engine, modelNodeDoc, indoc, headerRule, "", "");
                }else if(StringUtils.isNotBlank(headerValue)){
                    headerValue=ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc,indoc,headerValue,varDoc);
                }
                headersMap.put(headerId, headerValue);
            }
        }
        return headersMap;
    }

    /**
     * Builds the URL query parameters from a JSON array of paramsId/paramsValue objects; the value
     * decides how the parameter is filled.
     */
    private HashMap<String, String> getInParams(String inParams,IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,Document varDoc) throws Exception {
        HashMap<String, String> inParamsMap = new HashMap<String, String>();
        if (StringUtils.isNotBlank(inParams)) {
            String paramsJsonStr = "";
            List<Document> inParamsDocs = JsonUtil.jsonArray2docs(inParams);
            for (Document paramDoc : inParamsDocs) {
                String paramsValue = "";
                String paramsId = paramDoc.getString("paramsId");
                String paramsDefaultValue = paramDoc.getString("paramsValue");
                // A value starting with "$." is a JSONPath into the in-flight document, e.g.
                // "$.orderId" with {"orderId":42} gives "42"; a path that finds nothing gives an
                // empty string.
                if (paramsDefaultValue.startsWith("$.")){
                    // The document is serialised once, on the first JSONPath parameter, and reused
                    // for the rest.
                    if(StringUtils.isBlank(paramsJsonStr)) {
                        paramsJsonStr = JsonUtil.doc2Json(indoc);
                    }
                    Object pathValue = JsonPathUtil.readJsonPath(paramsJsonStr,paramsDefaultValue);
                    if (pathValue != null){
                        paramsValue = pathValue.toString();
                    }
                }else if(paramsDefaultValue.contains("${")) {
                    paramsValue = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc,indoc,paramsDefaultValue,varDoc);
                }else{
                    paramsValue = paramsDefaultValue;
                }
                inParamsMap.put(paramsId, paramsValue);
            }
        }
        return inParamsMap;
    }
}
