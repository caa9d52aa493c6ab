/*
 * Applies the same configurable data-filter rules to a gateway response. It keeps the rules whose
 * direction is OUT and whose user list is blank or includes the current user, and hands them with
 * the URL to SecurityRuleConfigUtil. Each rule then rewrites the ResponseBody string in the view's
 * document, in list order. Streamed responses are first read into a string, unless their content
 * type names neither text/html nor text/plain. Unlike the request side, delete and write rules
 * leave non-JSON bodies alone, and the filtered body is stored only in docAndView's document.
 */
package cn.dornetec.gateway.security.service.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicJavaCodeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.gateway.base.IGatewayDataFilters;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;
import cn.dornetec.gateway.security.service.ISecurityCheckService;
import cn.dornetec.gateway.security.service.SecurityRuleConfigUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ResponseDataFiltersSecurityCheckRuleImpl",
        beanName = "输出数据过滤控制规则", beanType = "Event",
        autowired = false, singleton = true, hotMode = true)
public class ResponseDataFiltersSecurityCheckRuleImpl implements ISecurityCheckService {
    @Override
    public DocAndView execute(int requestType, String requestUrl,
                              DocAndView docAndView,
                              HashMap<String, Object> paramsMap, String actionDirection) {
        try {
            if (docAndView == null) {
                return null;
            }
            // With no header map the type stays empty, so a stream view is skipped by the check
            // below. If the header lookup returns null, the null check lets the stream through to
            // filtering.
            String responseContentType = "";
            if (docAndView.getResponseHeader() != null) {
                responseContentType = docAndView.getResponseHeader().get("Content-Type");
            }
            String viewId = docAndView.getViewId();

            //非文本类型的流式输出不做过滤
            if (viewId.equals("GatewayStreamView") && responseContentType != null
                    && responseContentType.indexOf("text/html") == -1 && responseContentType.indexOf("text/plain") == -1) {
                return null;
            }

            List<GatewaySecurityConfigEntry> ipSecurityConfigEntrys = SecurityRuleConfigUtil.getAllSecurityRuleConfig(5);
            //判断数据方向是否为OUT，如果不是，则从匹配列表里移除
            //判断当前请求用户是否匹配，如果不匹配，则从匹配列表移除，如果为空则适用所有用户
            List<GatewaySecurityConfigEntry> matchingSecurityRules = new ArrayList<>();
            // Copying first keeps the iterator removals off the list that getAllSecurityRuleConfig
            // returned.
            matchingSecurityRules.addAll(ipSecurityConfigEntrys);
            Iterator<GatewaySecurityConfigEntry> iterator = matchingSecurityRules.iterator();

            while (iterator.hasNext()) {
                GatewaySecurityConfigEntry securityConfigEntry = iterator.next();
                // The direction is compared with a case-sensitive equals, so a rule stored as
                // "out" is dropped. The user list is compared entry by entry with
                // AppContext.getUserId().
                if (!(securityConfigEntry.getDataDirection().equals("OUT")
                        && (!StringUtils.isNotBlank(securityConfigEntry.getDataUserId()) || CommonUtil.splitAsList(securityConfigEntry.getDataUserId(), ",").contains(AppContext.getUserId())))) {
                    iterator.remove();
                }
            }

            SecurityRuleConfigUtil.computeMatchedSecurityRuleConfig(requestUrl, matchingSecurityRules);

            if (AppContext.getDebug()) {
                if (matchingSecurityRules.size() > 0) {
                    String rulesName = "";
                    for (GatewaySecurityConfigEntry obj : matchingSecurityRules) {
                        rulesName += obj.getConfigName() + ",";
                    }
                    LogUtil.debug("本次请求匹配到的数据过滤规则" + matchingSecurityRules.size() + ":[" + rulesName + "]");
                } else {
                    LogUtil.debug("未匹配到任何数据过滤规则[0]");
                }
            }
            //无规则，则直接返回
            if (matchingSecurityRules.size() == 0) {
                return null;
            }

            // Trimming matters because the JSON checks further down look only at the first and
            // last characters. Without it, a body ending in "}" plus a newline would be treated as
            // plain text.
            String responseBody = DocumentUtil.getString(docAndView.getDoc(), "ResponseBody").trim();
            // A stream's text is read once and stored as ResponseBody, and the view is switched to
            // GatewayView, so the content now lives in the document.
            if (docAndView.getViewId().equals("GatewayStreamView")) {
                responseBody = IOUtils.toString(docAndView.getStream(), StandardCharsets.UTF_8).trim();
                docAndView.setViewId("GatewayView");
                docAndView.getDoc().put("ResponseBody", responseBody);
            }

            // Rules run in list order, and each one sees the previous rule's output.
            for (GatewaySecurityConfigEntry securityConfigEntry : matchingSecurityRules) {
                int filtersType = securityConfigEntry.getFiltersType();
                String fieldIdConfig = securityConfigEntry.getFieldId();
                String[] fieldIdArray = fieldIdConfig.split(",");
                String sourceFieldValue = securityConfigEntry.getSourceFieldValue();
                String targetFieldValue = securityConfigEntry.getTargetFieldValue();
                String filtersCode = securityConfigEntry.getFiltersCode();
                // Each comma-separated entry runs the rule once for types 0 and 1; types 2 and 3
                // ignore the entry and run only once.
                for (String fieldId : fieldIdArray) {
                    if (filtersType == 0 && StringUtils.isNotBlank(fieldId)) {
                        responseBody = deleteField(responseBody, fieldId, docAndView);
                    } else if (filtersType == 2 && StringUtils.isNotBlank(sourceFieldValue)) {
                        responseBody = replaceFieldValue(responseBody, sourceFieldValue, targetFieldValue, docAndView);
                        break;
                    } else if (filtersType == 1 && StringUtils.isNotBlank(fieldId)) {
                        responseBody = appendFieldValue(responseBody, fieldId, targetFieldValue, docAndView);
                    } else if (filtersType == 3) {
                        // Unlike the request filter, an error that custom code flags on docAndView
                        // does not stop the loop here.
                        responseBody = runFiltersCode(securityConfigEntry, filtersCode, responseBody, docAndView);
                        break;
                    }
                }
            }
            // The filtered body is written back only if every rule finished without an exception.
            docAndView.getDoc().put("ResponseBody", responseBody);
        } catch (Exception e) {
            // On any exception the document keeps whatever ResponseBody it already had; after a
            // stream read, that is the unfiltered text.
            ExceptionUtil.log(e);
        }
        return null;
    }

    /**
     * The precedence matches the request side: a bean id wins over inline code, and with neither
     * set the body is returned as is.
     */
    private String runFiltersCode(GatewaySecurityConfigEntry securityConfigEntry, String code, String responseBody, DocAndView docAndView) throws Exception {
        String filtersBeanId = securityConfigEntry.getFiltersBeanId();
        if (StringUtils.isNotBlank(filtersBeanId)) {
            IGatewayDataFilters gatewayDataFilters = (IGatewayDataFilters) BeanFactory.getBean(filtersBeanId);
            return gatewayDataFilters.run(responseBody, docAndView);
        } else if (StringUtils.isNotBlank(code)) {
            Object resulet = DynamicJavaCodeUtil.runJavaCodeReturnObject(SecurityRuleConfigUtil.getFiltersBeanId(securityConfigEntry), code, responseBody, docAndView);
            return resulet.toString();
        }
        return responseBody;
    }

    /**
     * The whole body is matched against the regular expression, with $ and \ special in the
     * replacement; an empty body just returns empty.
     */
    private String replaceFieldValue(String responseBody, String sourceFieldValue, String targetFieldValue, DocAndView docAndView) throws Exception {
        return responseBody.replaceAll(sourceFieldValue, targetFieldValue);
    }


    /**
     * fieldId is a dot path, so "data.token" becomes [data, token]. Bodies not wrapped in braces
     * are returned unchanged.
     */
    private String deleteField(String responseBody, String fieldId, DocAndView docAndView) throws Exception {
        if (responseBody.startsWith("{") && responseBody.endsWith("}")) {
            Document doc = JsonUtil.json2doc(responseBody);
            JsonSetFieldValueUtil.deleteJsonLastNodeValue(doc, CommonUtil.splitAsList(fieldId, "."));
            return JsonUtil.doc2Json(doc);
        }
        return responseBody;
    }

    /**
     * Only JSON bodies are touched. The last dot segment of targetFieldValue (for example, "name"
     * from "user.name") goes to setJsonLastNodeValue together with the full value and fieldId's
     * path.
     */
    private String appendFieldValue(String responseBody, String fieldId, String targetFieldValue, DocAndView docAndView) throws Exception {
        if (responseBody.startsWith("{") && responseBody.endsWith("}")) {
            Document doc = JsonUtil.json2doc(responseBody);
            List<String> sourceFieldLists = CommonUtil.splitAsList(targetFieldValue, ".");
            if (sourceFieldLists.size() == 0) {
                return responseBody;
            }
            String lastSourceFieldId = sourceFieldLists.get(sourceFieldLists.size() - 1);
            JsonSetFieldValueUtil.setJsonLastNodeValue(doc, targetFieldValue, CommonUtil.splitAsList(fieldId, "."), lastSourceFieldId);
            responseBody = JsonUtil.doc2Json(doc);
        }
        return responseBody;
    }
}
