/*
 * Serves one web-service endpoint that answers GET with a configurable WSDL template and treats
 * every other request method as a SOAP-style call. The XML body is parsed for actionUrl, jsonBody
 * and token elements. The API behind actionUrl is found, the thread context is filled from its
 * configuration, and before-execution and after-execution service strategies run around the
 * controller. Each outcome, including error messages, is rendered to a string and wrapped in the
 * response envelope by formatDocAndView.
 */
package cn.dornetec.gateway.dispatcher.forward;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.config.service.ApplicationConfigCacheUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestAuthType;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.AppThreadManager;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.dispatcher.ControllerDispatcher;
import cn.dornetec.framework.login.service.JwtTokenService;
import cn.dornetec.framework.scsplugs.service.ServiceControlStrategy;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.aliyun.openservices.shade.org.apache.commons.lang3.StringUtils;

import java.io.StringReader;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * WebService统一入口：
 * GET请求返回配置的wsdl模板；
 * POST请求从XML中取出actionUrl、jsonBody、token，转发到对应的API执行，并把结果包装成SOAP格式返回。
 */
@BeanConfig(appId = "base", beanId = "WebServiceEnterRest", beanName = "WebService统一入口", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class WebServiceEnterRest {

    @RestAuthType("0")
    @RestRequestBody(type = "STRING")
    @RestConfig(configName = "统一WebService转发调度", method = "*", url = "/webservices")
    public DocAndView runWebService() throws Exception {

        // This empty redirect view is returned as-is for GET and is the wrapper for the two early
        // error replies below.
        DocAndView dv = ViewUtil.getApiRedirectView("");
        dv.setContentType("text/xml;charset=utf-8");
        // Only GET returns the WSDL, unwrapped; because the route accepts any method, PUT or
        // DELETE also reach the POST path.
        if (RequestUtil.getRequestMethod().equals("GET")) {
            dv.getDoc().put("ResponseBody", getWsdlTemplage());
            return dv;
        }
        // The lookup always uses POST, whatever HTTP method the caller sent.
        String method = "POST";
        String xmlRequestBody = RequestUtil.getRequestBody();
        // A cheap shape check that rejects bodies not wrapped in angle brackets before they reach
        // the XML parser.
        if (!xmlRequestBody.trim().startsWith("<") || !xmlRequestBody.trim().endsWith(">")) {
            dv = formatDocAndView(dv, "请传入XML字符串");
            return dv;
        }
        // 禁止DOCTYPE声明，防止外部实体注入
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document xmldoc = reader.read(new StringReader(xmlRequestBody));
        // The XPath expressions "//..." match the first element of that name at any depth, so the
        // envelope layout does not matter; missing elements become empty strings.
        Node actionNode = xmldoc.selectSingleNode("//actionUrl");
        Node bodyNode = xmldoc.selectSingleNode("//jsonBody");
        Node tokenNode = xmldoc.selectSingleNode("//token");
        String actionUrl = (actionNode == null ? "" : actionNode.getStringValue());
        String requestBody = (bodyNode == null ? "" : bodyNode.getStringValue());
        String tokenStr = (tokenNode == null ? "" : tokenNode.getStringValue());
        //解析token内容
        if (StringUtils.isNotBlank(tokenStr)) {
            // The user context is opened only when the token yields a non-blank userId; otherwise
            // the call proceeds without a user.
            HashMap<String, String> userMap = JwtTokenService.checkTokenValid(tokenStr, "");
            String userId = userMap.get("userId");
            if (StringUtils.isNotBlank(userId)) {
                AppThreadManager.open(AppContext.getRequest(), AppContext.getResponse(), userMap.get("userId"));
            }
        }

        AppContext.setRequestBody(requestBody);
        // The extracted JSON, not the original XML, becomes the request body seen by the target
        // controller.
        AppContext.setRequestBodyByte(requestBody.getBytes("utf-8"));
        org.bson.Document contextDocument = JsonUtil.json2doc(requestBody);
        String responseBody = "";
        P_ActionUrlConfigEntry actionConfigEntry = ControllerDispatcher.getServiceConfigByRequestUrl(actionUrl, method);
        if (actionConfigEntry == null) {
            //定位失败
            dv = formatDocAndView(dv, "404 actionUrl不存在");
            return dv;
        }
        AppContext.setContextDocument(contextDocument);
        AppContext.setServiceConfig(actionConfigEntry);
        AppContext.setAppId(actionConfigEntry.getAppId());
        P_ApplicationConfigEntry applicationConfigEntry = ApplicationConfigCacheUtil.getApplicationConfig(actionConfigEntry.getAppId());
        if (applicationConfigEntry != null) {
            AppContext.setResponseDataKey(applicationConfigEntry.getDataKey());
        }
        AppContext.setTransaction(actionConfigEntry.getTransaction());
        // A state of "2" switches on debug mode for this call and logs the matched mapping and
        // version.
        if (actionConfigEntry.getState().equals("2")) {
            AppContext.setDebug(true);
            LogUtil.debug("匹配到的API配置为:" + actionConfigEntry.getMapUrl() + " version:" + actionConfigEntry.getVersion());
        }
        // The same map is passed to both strategy phases, so the before phase can leave values for
        // the after phase.
        HashMap<String, Object> extParams = new HashMap<>();
        // The before phase gets a null view; if it fails, its own view is rendered and wrapped,
        // and the controller never runs.
        dv = ServiceControlStrategy.checkServiceStrategy(actionUrl, actionConfigEntry, "BeforeServiceExecution", null, extParams);
        if (!dv.getIsSuccess()) {
            dv = formatDocAndView(dv, goToViewDispatcher(dv, true));
            return dv;
        }
        dv = ControllerDispatcher.executeControllerBean(actionConfigEntry, actionUrl);
        // A failing after phase replaces the controller's rendered output, but the envelope is
        // still written onto the controller's view.
        DocAndView strategyDocAndView = ServiceControlStrategy.checkServiceStrategy(actionUrl, actionConfigEntry, "AfterServiceExecution", dv, extParams);
        if (!strategyDocAndView.getIsSuccess()) {
            responseBody = goToViewDispatcher(strategyDocAndView, true);
        } else {
            responseBody = goToViewDispatcher(dv, true);
        }
        dv = formatDocAndView(dv, responseBody);

        return dv;
    }

    private DocAndView formatDocAndView(DocAndView dv, String body) throws Exception {
        // The body is embedded inside CDATA, so its markup reaches the client unparsed.
        String defautlBody = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n" +
                "   <soap:Body>\r\n" +
                "<![CDATA[\n" + body + "\n]]>\r\n" +
                "</soap:Body>\r\n" +
                "</soap:Envelope>";
        // A configured template replaces the default and should contain "{body}"; the default has
        // no placeholder, so the replace below leaves it unchanged.
        String bodyTemplate = ConfigUtil.getConfig("webservice.responseBody.default.template", defautlBody);
        dv.getDoc().put("ResponseBody", bodyTemplate.replace("{body}", body));
        dv.setContentType("text/xml;charset=utf-8");
        // View id and content type are reset here because dv may be a strategy or controller view
        // with other settings.
        dv.setViewId("APIRedirectView");
        return dv;
    }

    private String getWsdlTemplage() throws Exception {
        return ConfigUtil.getConfig("webservice.wsdl.default.template", "<xml><msg>可以在平台中通过配置webservice.wsdl.default.template来指定wsdl模板</msg></xml>");
    }

    /**
     * The return-string flag makes executeView hand back the rendered text, which formatDocAndView
     * then wraps.
     */
    private String goToViewDispatcher(DocAndView docAndView, boolean returnStringFlag) throws Exception {
        docAndView.setReturnString(returnStringFlag);
        return docAndView.executeView();
    }


}
