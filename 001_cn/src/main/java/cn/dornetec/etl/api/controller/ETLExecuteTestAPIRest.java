/*
 * Runs a single test call to an arbitrary REST URL on behalf of the flow editor and returns what
 * happened as JSON. Request fields for the URL, method, parameters, headers and debug flag are
 * parsed first. Parameters whose ids match a {name} placeholder are substituted into the URL, and
 * the rest become query or form parameters. The request then goes out through ClientUtil with a 60
 * second read timeout. The response headers, status, size-limited body, the effective URL and the
 * sent headers are collected into one document. Any exception becomes a document holding only a
 * body message.
 */
package cn.dornetec.etl.api.controller;

import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.login.service.JwtTokenService;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * Singleton controller bean with a single POST endpoint and no state of its own.
 */
@BeanConfig(appId = "etl", beanId = "ETLExecuteTestAPIRest", beanName = "\u6267\u884c\u6d4b\u8bd5API\u670d\u52a1", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class ETLExecuteTestAPIRest {
    /**
     * 流程中执行测试API
     *
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "\u6267\u884cAPI\u8282\u70b9\u4e2d\u7684API", method = "POST", url = "/rest/etl/apitest/execute")
    public DocAndView executeTestService() throws Exception {
        // Every failure is caught below, including a missing request field that throws here, and
        // the caller still receives a JSON view.
        try {
            //获取传入的参数
            String restUrl = RequestUtil.getString("url"),
                    method = RequestUtil.getString("methodType"),
                    inParamsJson = RequestUtil.getString("inParams"),
                    headersJson = RequestUtil.getString("headerParams"),
                    debugService = RequestUtil.getString("testDebugService");
            //1标识params的json，2标识是requestBody的jsonStr
            boolean isRequestBody = RequestUtil.getString("inParamsType").equals("2");
            // trim() runs before any check, so a missing requestBody field ends in the catch
            // block.
            String requestBody = RequestUtil.getString("requestBody").trim();
            //转换的请求的参数
            HashMap<String, String> headersMap = new HashMap<String, String>();
            List<Document> headersDocs = JsonUtil.jsonArray2docs(headersJson);
            for (Document hdoc : headersDocs) {
                String value = hdoc.getString("paramsValue");
                //如果是identityToken则获取当前用户的identityToken
                if (hdoc.getString("paramsId").equalsIgnoreCase("identitytoken")) {
                    value = JwtTokenService.getCurrentUserIdToken();
                }
                // If a paramsId is repeated, the later row overwrites the earlier one.
                headersMap.put(hdoc.getString("paramsId"), value);
            }
            //判断URL是否为空
            if (StringUtils.isBlank(restUrl)) {
                return ViewUtil.getErrorView("\u6d4b\u8bd5\u7684URL\u4e0d\u80fd\u4e3a\u7a7a!");
            }
            //解析inParams，替换url上的参数
            List<Document> paramsDocs = null;
            HashMap<String, String> inParamsMap = new HashMap<String, String>();
            // Empty arrays and objects are skipped, which leaves paramsDocs null and inParamsMap
            // empty.
            if (StringUtils.isNotBlank(inParamsJson)
                    && !inParamsJson.equalsIgnoreCase("[]")
                    && !inParamsJson.equalsIgnoreCase("{}")) {
                paramsDocs = JsonUtil.jsonArray2docs(inParamsJson);
                for (Document doc : paramsDocs) {
                    String paramsName = doc.getString("paramsId").trim(), paramsValue = doc.getString("paramsValue");
                    //REST参数放到URL上,当前获取没有处理#号
                    if (restUrl.indexOf("{" + paramsName + "}") != -1) {
                        //将URL上面的{var}替换为具体的值
                        restUrl = restUrl.replace("{" + paramsName + "}", paramsValue);
                    } else {
                        //查询参数
                        if (method.equalsIgnoreCase("get") && paramsValue.indexOf("{") != -1) {
                            inParamsMap.put(paramsName, CommonUtil.encodeUtf8(paramsValue));
                        } else {
                            inParamsMap.put(paramsName, paramsValue);
                        }
                    }
                }
            }
            //判断是否是调试API的测试，需要在URL上传入debug=true参数
            if (StringUtils.isNotBlank(debugService) && debugService.equals("true")) {
                if (method.equalsIgnoreCase("GET")) {
                    inParamsMap.put("debugService", "true");
                } else {
                    if (restUrl.indexOf("?") != -1) {
                        restUrl = restUrl + "&debugService=true";
                    } else {
                        restUrl = restUrl + "?debugService=true";
                    }
                }
            }
            //构建返回数据
            Document returnDoc = new Document();
            //2表示是requestBody的JsonString
            ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
            clientRequestEntry.setUrl(restUrl);
            clientRequestEntry.setMethod(method);
            clientRequestEntry.setRequestBodyFlag(isRequestBody);
            clientRequestEntry.setHeadersMap(headersMap);
            clientRequestEntry.setRequestBodyStr(requestBody);
            //默认不加trace
            clientRequestEntry.setAddTraceId(false);
            //设置超时时间毫秒
            clientRequestEntry.setReadTimeOut(60000);
            //判断POST还是GET请求
            if (method.equalsIgnoreCase("get")) {
                clientRequestEntry.setUrlParamsMap(inParamsMap);
            } else {
                clientRequestEntry.setPostParamsMap(inParamsMap);
            }
            if (StringUtils.isNotBlank(debugService) && debugService.equals("true")) {
                clientRequestEntry.setDebug(true);
            }
            ClientResponseEntry responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
            //组织请求的header
            String requestHeaderStr = "";
            // The sent headers are written one "key: value" per line, with Accept-Charset left
            // out.
            for (String key : headersMap.keySet()) {
                if (!key.equalsIgnoreCase("Accept-Charset")) {
                    requestHeaderStr += key + ": " + headersMap.get(key) + "\n";
                }
            }
            String headerStr = "";
            HashMap<String, String> responseHeaders = responseEntry.getHeaders();
            // Null response headers are shown as the connection-failure text in place of the
            // header list.
            if (responseHeaders != null) {
                //组织返回header
                for (String key : responseHeaders.keySet()) {
                    if (!key.equalsIgnoreCase("Accept-Charset")) {
                        headerStr += key + ": " + responseHeaders.get(key) + "\n";
                    }
                }
            } else {
                headerStr = "\u94fe\u63a5\u5931\u8d25,header:null";
            }
            returnDoc.put("header", headerStr);
            returnDoc.put("state", responseEntry.getState());
            //获取返回的Body，如果超过16M，则返回大小。避免导致浏览器的渲染卡死
            String responseBody = responseEntry.getBody();
            // getBytes uses the platform default charset, so the 16000000 byte limit depends on
            // it. A larger body is replaced by a message carrying its byte length.
            if (StringUtils.isNotBlank(responseBody) && responseBody.getBytes().length > 16000000) {
                responseBody = "Body\u957f\u5ea6\u4e3a:" + responseBody.getBytes().length + ",\u8bf7\u7528\u5176\u4ed6\u6d4b\u8bd5\u5de5\u5177\u6216\u8005\u6539\u4e3a\u4e0b\u8f7d\u6a21\u5f0f\u7684API";
            }
            returnDoc.put("body", responseBody);
            //获取URL
            String requestUrl = responseEntry.getRequestUrl();
            // For GET the displayed URL is rebuilt from the map after the call. HashMap order
            // decides the parameter order, and the first entry gets "?" while the rest get "&".
            if (method.equalsIgnoreCase("get")) {
                int i = 0;
                for (String key : inParamsMap.keySet()) {
                    if (i == 0) {
                        requestUrl += "?" + key + "=" + inParamsMap.get(key);
                        i++;
                    } else {
                        requestUrl += "&" + key + "=" + inParamsMap.get(key);
                    }
                }
            }
            //获取请求的URL，以及Header
            returnDoc.put("requestUrl", requestUrl);
            returnDoc.put("requestHeader", requestHeaderStr);
            //如果返回的Body未关闭，则关闭响应
            if (!responseEntry.getBodyClosed()) {
                responseEntry.getResponse().close();
            }
            return ViewUtil.getJsonView(returnDoc);
        } catch (Exception e) {
            // The exception message is returned as the body, with no header or state fields.
            ExceptionUtil.log(e);
            Document returnDoc = new Document();
            returnDoc.put("body", "\u6d4b\u8bd5\u7a0b\u5e8f\u8fd0\u884c\u5f02\u5e38:" + e.getMessage());
            return ViewUtil.getJsonView(returnDoc);
        }
    }
}
