/*
 * Turns an incoming REST call into a WebService call to a backend and maps the backend's reply
 * back to the client. callWebService delegates to forward and, if forward throws, falls back to a
 * configured mock body or an error view. forward answers GET `?wsdl` queries with the stored WSDL
 * text. Otherwise it builds the request body by `${...}` marker replacement (replaceXmlPathNode)
 * or by a Velocity template, then resolves the target URL. redirectToWebService sends the request
 * with retries. The JSON reply is rendered into the configured response template the same two
 * ways. One lazily created VelocityEngine is shared by every request on this singleton bean.
 */
package cn.dornetec.gateway.dispatcher.forward;

import cn.dornetec.framework.blance.service.LocalServiceNameUtil;
import cn.dornetec.framework.client.RedirectAPIClient;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SystemVarintUtil;
import cn.dornetec.framework.mock.dao.IMockResponseConfigDao;
import cn.dornetec.framework.mock.model.P_MockResponseConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.config.model.P_GatewayServicesEntry;
import cn.dornetec.gateway.config.service.GatewayServicesCacheUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.bson.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
* 功能：Rest转WebService Rest API转发
*/
@BeanConfig(appId="base", beanId="RestToWebServiceRest",
        beanName="Rest转WebService服务转发",beanType="Controller",
        autowired=true,singleton=true,hotMode=true)
public class	RestToWebServiceRest {
    /**
     * Not initialized here; callWebService dereferences it only when the API config carries a mock
     * response id.
     */
    private IMockResponseConfigDao responseConfigDao;

    //用于WebService参数填充配置为2时
    @NotAutowired
    private volatile VelocityEngine ve = null;

    /**
     * 功能：根据配置访问对应的Restfull WEB接口
     * @return DocAndView
     * @throws Exception
     */
    @RestHelp("RestAPI转WebService")
    public DocAndView callWebService() throws Exception {
        DocAndView dv = null;
        //预防万一,加上异常
        try{
            // On success forward's view is returned directly; dv is only filled by the catch
            // branch below.
            return forward(AppContext.getServiceConfig());
        }catch(Exception ex){
            ExceptionUtil.log(ex);
            // The fallback is chosen only when the current API config has a non-blank mock
            // response id. The mock body is returned as a JSON view.
            String mockConfigId = AppContext.getServiceConfig().getMockResponseConfigId();
            if(StringUtils.isNotBlank(mockConfigId)){
                String mockResponseConfigId = AppContext.getServiceConfig().getMockResponseConfigId();
                P_MockResponseConfigEntry mockResponseConfigObj = responseConfigDao.getById(mockResponseConfigId);
                if(mockResponseConfigObj == null){
                    dv = ViewUtil.getErrorView("本接口指定的模拟响应配置不存在,请在API配置中重新选择!");
                }else{
                    String responseBody = mockResponseConfigObj.getResponseBody();
                    dv = ViewUtil.getJsonView(responseBody);
                }
            }else{
                // Without a mock id the caller gets an error view carrying the exception message,
                // with 500 passed for both codes.
                dv = ViewUtil.getErrorView("调用后端API时出错:"+ex.getMessage(),500,500);
            }
        }
        return dv;
    }

    /**
     * 功能：实际转发后端URL处理
     * @param actionUrlConfigEntry
     * @return
     * @throws Exception
     */
    private DocAndView forward(P_ActionUrlConfigEntry actionUrlConfigEntry) throws Exception {
        String regUrl = "";
        String loadBalanceId = actionUrlConfigEntry.getLoadBalanceId();
        // Overwritten below from the config; redirectToWebService uses it as the read timeout in
        // milliseconds.
        int connectionTimeOut = 0;
        HashMap<String,String> headersMap = RequestUtil.getHeaders();
        regUrl = actionUrlConfigEntry.getBackendUrl().trim();
        //POST Body参数填充模式
        boolean webServiceRequestBodyFlag = actionUrlConfigEntry.getWebServiceRequestBodyFlag();
        //WSDL原始文档
        String webServiceWsdlDocument = actionUrlConfigEntry.getWebServiceWsdlDocument();
        //软件节约自行组装的请求Body参数
        String webServiceRequestBody = actionUrlConfigEntry.getWebServiceRequestBody();
        //WebService请求XML的填充方式,1为${path}标签替换,2为Velocity模板
        int webServiceRequestXmlFillType = actionUrlConfigEntry.getWebServiceRequestXmlFillType();
        //WebService返回XML的填充方式,1为${}标签替换,其他为Velocity模板
        int webServiceResponseXmlFillType = actionUrlConfigEntry.getWebServiceResponseXmlFillType();
        //软件节约自行组装的请求返回参数客户端XML模板参数
        String webServiceResponseBody = actionUrlConfigEntry.getWebServiceResponseBody();
        //转发超时
            connectionTimeOut=actionUrlConfigEntry.getBackendConnectTimeout();
        //转发类型,POST,GET,PUT,DELETE
        String backendMethod = actionUrlConfigEntry.getBackendMethod();
        //客户端请求方法
        String requestMethod = RequestUtil.getRequestMethod();
        //对于GET请求获取WSDL参数处理
        String requestUrl = RequestUtil.getRequestFullUrl();
        // Matching is case-insensitive and needs `?wsdl` at the end or followed by `&`. For
        // example `.../svc?WSDL` matches, but `.../svc?a=1&wsdl` does not.
        boolean isWsdlQuery = requestUrl.toLowerCase().endsWith("?wsdl") || requestUrl.toLowerCase().contains("?wsdl&");
        // Only GET is answered locally; a POST to a `?wsdl` URL goes through the normal forwarding
        // path.
        if(isWsdlQuery && requestMethod.equalsIgnoreCase("get")){
            // The stored WSDL text is returned as is, without contacting the backend.
            DocAndView dv =  ViewUtil.getApiRedirectView(webServiceWsdlDocument);
            dv.setContentType("text/xml;charset=utf-8");
            return dv;
        }

        //开始将Rest请求参数转换为WebService参数
        String inRequestXmlBody = AppContext.getRequestBody().trim();
        // Fill type 1 replaces markers; type 2 renders Velocity. Any other value sends the
        // configured body unchanged.
        if (webServiceRequestXmlFillType == 1) {
            //JsonPath标签填充
            Document varDoc = RequestUtil.getContextDocument();
            // In debug mode, logs every JsonPath available in the context document to help write
            // marker names.
            if(AppContext.getDebug()){
                String jsonStr = JsonUtil.doc2Json(varDoc);
                List<String> jsonPaths = JsonPathUtil.getJsonPath(jsonStr);
                LogUtil.info("调试:可用的JsonPath取值路径为:"+jsonPaths);
            }
            // `${requestBody}` is replaced first with the raw, untrimmed request body, without XML
            // escaping. The inserted text is then scanned for markers like the rest of the
            // template.
            webServiceRequestBody = webServiceRequestBody.replace("${requestBody}",AppContext.getRequestBody());
            // The request XML is only parsed when markers remain, so a template without markers
            // never needs an XML request body.
            if (webServiceRequestBody.indexOf("${") != -1) {
                webServiceRequestBody = this.replaceXmlPathNode(inRequestXmlBody,webServiceRequestBody, varDoc);
            }
        } else if (webServiceRequestXmlFillType == 2) {
            //输入参数需要增加Velocity模板标签
            inRequestXmlBody = inRequestXmlBody.replaceAll("&","&amp;");
            //Velocity处理
            if (ve == null) {
                // Double-checked locking: the engine is published to the volatile field only after
                // init(), so other threads never see a half-initialized engine.
                synchronized (this) {
                    if (ve == null) {
                        VelocityEngine engine = new VelocityEngine();
                        engine.init();
                        ve = engine;
                    }
                }
            }
            StringWriter writer = new StringWriter();
            VelocityContext context = new VelocityContext();
            // request, response and xmldoc are put first. A top-level context key with the same
            // name overwrites them, because the loop below puts later.
            context.put("request", AppContext.getRequest());
            context.put("response", AppContext.getResponse());
            // A request body that is not well-formed XML, or that has a DOCTYPE, makes parseXml
            // throw, which ends in callWebService's fallback.
            org.dom4j.Document xmldoc = parseXml(inRequestXmlBody);
            context.put("xmldoc",xmldoc);
            Document dataDoc = AppContext.getContextDocument();
            for(String key :dataDoc.keySet()){
                context.put(key,dataDoc.get(key));
            }
            // The configured request body is the template; its rendered output replaces it as the
            // body to send.
            ve.evaluate(context, writer, "", webServiceRequestBody);
            webServiceRequestBody = writer.toString();
        }

        // Adds the headers defined in the API config to the headers copied from the client
        // request.
        RedirectAPIClient.addHttpHeader(actionUrlConfigEntry, headersMap);
        // Placeholders in the backend URL are filled from the request's context document before a
        // base URL is prepended.
        regUrl = DocumentUtil.replaceParams(regUrl,RequestUtil.getContextDocument());
        /**
         * 微服务原生wbeService API处理
         */
        String bindServicesConfigId = actionUrlConfigEntry.getBindServicesConfigId();
        if (StringUtils.isNotBlank(bindServicesConfigId)) {
            // For example `serviceName#orders` yields service name `orders`. Its base URL, chosen
            // with the load balance id, is prepended to the relative backend URL.
            if(bindServicesConfigId.startsWith("serviceName#")){
                String serviceName = StringUtils.substringAfter(bindServicesConfigId, "#");
                String servicesBaseUrl = LocalServiceNameUtil.getBaseUrlByBalanceConfigId(serviceName, regUrl, loadBalanceId);
                regUrl = new StringBuilder(String.valueOf(servicesBaseUrl)).append(regUrl).toString();
            }else {
                /**
                 * 网关服务转发处理
                 */
                P_GatewayServicesEntry servicesConfig = GatewayServicesCacheUtil.getServicesConfigFromCache(bindServicesConfigId);
                // An unknown gateway service id ends the call with an error view, without
                // contacting any backend.
                if (servicesConfig == null) {
                    String errMsg = RedirectAPIClient.getNotFoundSerivcesConfig();
                    return ViewUtil.getErrorView(errMsg);
                }
                // Status 0 marks the service as stopped; its configured stop message is returned
                // instead of forwarding.
                if (servicesConfig.getStatus() == 0) {
                    return ViewUtil.getErrorView(servicesConfig.getStopmsg());
                }
                String servicesBaseUrl = RedirectAPIClient.getServicesUrlByBalanceId(servicesConfig, loadBalanceId);
                regUrl = new StringBuilder(String.valueOf(servicesBaseUrl)).append(regUrl).toString();
            }
        } else {
            /**
             * 直连Rest URL处理
             */
            regUrl = RedirectAPIClient.getUrlByBalanceId(regUrl, loadBalanceId);
        }

        /**
         *  自定义转发参数处理结束
         */
        ClientResponseEntry responseEntry = redirectToWebService(regUrl,webServiceRequestBody, headersMap, connectionTimeOut, backendMethod,webServiceRequestBodyFlag);
        DocAndView dv = null;
        // A state of false means the call did not succeed; that branch passes the backend body
        // through untouched.
        if (responseEntry.getState()) {
            if(AppContext.getDebug()) {
                LogUtil.debug("注册RestToWebService-转发结果状态码="+responseEntry.getResponseCode());
                LogUtil.debug("注册RestToWebService-转发成功返回Header结果="+responseEntry.getHeaders());
                LogUtil.debug("注册RestToWebService-转发成功返回Body结果="+responseEntry.getBody());
            }
            //解析返回参数
            String responseJsonBody = responseEntry.getBody();
            // The backend reply is read as JSON; its top-level keys become the variables for the
            // response template.
            Document varDoc = JsonUtil.json2doc(responseJsonBody);
            //Velocity渲染WebService返回的JSON结果到客户端XML内容
            if(webServiceResponseXmlFillType != 1){
                //Velocity处理
                if (ve == null) {
                    // Same lazy, thread-shared engine creation as for the request template;
                    // whichever path runs first creates it.
                    synchronized (this) {
                        if (ve == null) {
                            VelocityEngine engine = new VelocityEngine();
                            engine.init();
                            ve = engine;
                        }
                    }
                }
                StringWriter writer = new StringWriter();
                VelocityContext context = new VelocityContext();
                context.put("request", AppContext.getRequest());
                context.put("response", AppContext.getResponse());
                // Every top-level key of the backend JSON becomes a Velocity variable and can
                // shadow request or response.
                for(String key :varDoc.keySet()){
                    context.put(key,varDoc.get(key));
                }
                ve.evaluate(context, writer, "", webServiceResponseBody);
                webServiceResponseBody = writer.toString();
            }else{
                // Fill type 1 replaces `${}` markers in the response template with values from the
                // backend JSON.
                webServiceResponseBody = SystemVarintUtil.replaceDocumentParams(webServiceResponseBody, varDoc);
            }
            // The rendered template, not the backend's JSON, becomes the client response body.
            dv = ViewUtil.getApiRedirectView(webServiceResponseBody);
        } else {
            // 转发返回出错
            if(AppContext.getDebug()) {
                LogUtil.debug("注册RestToWebService-转发结果状态码="+responseEntry.getResponseCode());
                LogUtil.debug("注册RestToWebService-转发失败返回Header结果="+responseEntry.getHeaders());
                LogUtil.debug("注册RestToWebService-服务转发失败返回结果="+responseEntry.toJson());
            }
            // On failure the backend body is passed through unchanged, so the client sees the
            // backend's own error output.
            dv = ViewUtil.getApiRedirectView(responseEntry.getBody());
        }
        // The config's consumes value is the content type on both the success and failure paths;
        // only the WSDL path sets its own.
        dv.setContentType(actionUrlConfigEntry.getConsumes());
        return dv;
    }

    /**
     * 功能：解析XML文本,不允许DOCTYPE与外部实体
     */
    private org.dom4j.Document parseXml(String xml) throws Exception {
        SAXReader reader = new SAXReader();
        // With DOCTYPE declarations disallowed, any input carrying one makes read() throw instead
        // of being parsed.
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return reader.read(new StringReader(xml));
    }

    /**
     * 功能：使用XML文档对象来填充WebService的内容
     *
     * @param requestXmlBody 客户端传入的XML请求内容
     * @param body      请求body
     * @param doc       上下文变量文档
     * @return
     */
    private String replaceXmlPathNode(String requestXmlBody,String body, Document doc) throws Exception{
        // A blank template yields an empty string, not the original value.
        if (StringUtils.isBlank(body)) {
            return "";
        }
        String startCode = "${";
        String endCode = "}";
        // Example: template `<a>${name}</a><b>${/r/x}</b>`, context {name:"A&B"}, request
        // `<r><x>1</x></r>`. The first pass appends `<a>A&amp;B`, the second resolves XPath /r/x
        // to 1, and the tail gives `<a>A&amp;B</a><b>1</b>`.
        int spos = body.indexOf(startCode);
        if (spos == -1) {//不存在宏替换标志
            return body;
        }
        StringBuilder reString = new StringBuilder(body.length());
        // The request XML is parsed once before the loop even if no marker uses XPath, so a
        // non-XML request body with any marker throws here.
        org.dom4j.Document xmldoc = parseXml(requestXmlBody);
        while (spos != -1) {//存在宏替换标志
            // If no `}` follows the marker, epos is -1 and the substring call below throws.
            int epos = body.indexOf(endCode, spos);
            String fdName = body.substring(spos + 2, epos);
            String fdValue = "";
            // Names starting with `$` or `#` are resolved as system variables, and their values
            // are inserted without XML escaping.
            if(fdName.startsWith("$") || fdName.startsWith("#")) {
                //使用系统变量生成,这类不能再走XML解析了
                fdValue = SystemVarintUtil.prarserFieldValue(doc, fdName);
            }else{
                // Bare names read a top-level context key: a Document becomes JSON, a List a JSON
                // array, anything else toString(). The value is XML-escaped, and a missing key
                // gives an empty string.
                if (!fdName.startsWith("/")) {//从上下文变量中按字段名取值
                    Object v = doc.get(fdName);
                    if(v != null){
                        if(v instanceof Document){
                            fdValue = ((Document)v).toJson();
                        }else if(v instanceof List){
                            fdValue = JsonUtil.docs2Json((List)v);
                        }else{
                            fdValue = v.toString();
                        }
                        fdValue = StringEscapeUtils.escapeXml10(fdValue);
                    }
                } else {
                    //XPath路径取值
                    Node node =  xmldoc.selectSingleNode(fdName);
                    if(node != null) {
                        fdValue = StringEscapeUtils.escapeXml10(node.getStringValue());
                    }
                }
            }
            // The text before the marker plus its value is appended, then the consumed part is
            // dropped, so the next search starts in the remainder.
            String lStr = body.substring(0, spos);
            body = body.substring(epos + 1, body.length());
            reString.append(lStr);
            reString.append(fdValue);
            spos = body.indexOf(startCode);
        }
        // Whatever follows the last marker is appended unchanged.
        reString.append(body);
        return reString.toString();
    }

    /**
     * 功能:向后端WebService发送请求,失败时按配置重试
     * @param url 请求URL链接
     * @param requestBody 请求内容
     * @param headersMap 请求headers Map
     * @param connectionTimeOut 超时控制,单位毫秒
     * @param method 请求类型,post,get
     * @param webServiceRequestBodyFlag 是否以Body方式提交请求内容
     * @return 返回响应对象
     * @throws Exception
     */
    private ClientResponseEntry redirectToWebService(String url, String requestBody, Map<String,String> headersMap, int connectionTimeOut,String method, boolean webServiceRequestBodyFlag) throws Exception {
        ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
        clientRequestEntry.setUrl(url);
        clientRequestEntry.setMethod(method);
        // In form mode the body is parsed as a JSON object into a map. It is stored in AppContext
        // as the GET or POST parameter map rather than set on the request entry; for other methods
        // it is not stored here.
        if(!webServiceRequestBodyFlag){
            //使用表单参数模式
            HashMap<String,String> inGetParamsMap =  JsonUtil.json2map(requestBody);
            clientRequestEntry.setRequestBodyFlag(false);
            if(method.equalsIgnoreCase("get")){
                AppContext.setInGetParamsMap(inGetParamsMap);
            }else if(method.equalsIgnoreCase("post")){
                AppContext.setInPostParamsMap(inGetParamsMap);
            }
        }else{
            // 使用Body模式
            clientRequestEntry.setRequestBodyFlag(true);
            // In body mode the filled template is sent verbatim as the request body.
            clientRequestEntry.setRequestBodyStr(requestBody);
        }
        clientRequestEntry.setHeadersMap(headersMap);
        // The configured connect timeout value is applied as the read timeout.
        clientRequestEntry.setReadTimeOut(connectionTimeOut);
        clientRequestEntry.setAddTraceId(true);
        clientRequestEntry.setDebug(AppContext.getDebug());
        clientRequestEntry.setUserId("");
        clientRequestEntry.setPwd("");
        clientRequestEntry.setRedirectType(1);
        if (AppContext.getDebug()) {
            LogUtil.debug("调试",new StringBuilder("准备调用Rest API:").append(method).append("=>").append(url).toString());
            LogUtil.debug("调试","请求参数:"+ requestBody);
            LogUtil.debug("调试","Header参数:"+ headersMap);
        }
        // Retry settings come from the current service config, not from the arguments.
        int retryNum = AppContext.getServiceConfig().getRetryNum();
        int retrySleep = AppContext.getServiceConfig().getRetrySleep();
        boolean connectionSuccessFlag = true;
        ClientResponseEntry responseEntry = null;
        // First attempt. With retryNum 0 an exception is rethrown, and a response with state false
        // is returned as is, because the loop below does not run.
        try {
            responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
            if (!responseEntry.getState()) {
                connectionSuccessFlag = false;
            }
        } catch (Exception ex) {
            if (retryNum == 0) {
                throw ex;
            } else {
                connectionSuccessFlag = false;
                ExceptionUtil.log(ex);
            }
        }
        //重试后端接口
        for (int r = 0; !connectionSuccessFlag && retryNum > 0 && r < retryNum; r++) {
            // retrySleep milliseconds are slept before each retry.
            if (retrySleep > 0) {
                Thread.sleep(retrySleep);
            }
            // The flag is reset before each retry, so one successful attempt ends the loop.
            connectionSuccessFlag = true;
            try {
                LogUtil.info("准备重试Rest2WebService链接:" + clientRequestEntry.getUrl() + ",当前第(" + (r + 1) + ")次重试!");
                responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
                if (!responseEntry.getState()) {
                    connectionSuccessFlag = false;
                }
            } catch (Exception ex) {
                // Only an exception on the last retry is rethrown; a false state on the last retry
                // is returned instead. With retryNum 2 there are at most three attempts.
                if (r == retryNum - 1) {
                    LogUtil.info(clientRequestEntry.getUrl() + "重试Rest2WebService链接失败,已达最大重试次数!");
                    throw ex;
                } else {
                    connectionSuccessFlag = false;
                    ExceptionUtil.log(ex);
                }
            }
        }
        // This is the response of the last attempt made, whether or not its state is true.
        return responseEntry;
    }
}
