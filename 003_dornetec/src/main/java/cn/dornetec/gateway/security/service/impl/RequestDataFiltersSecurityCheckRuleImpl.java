/*
 * Applies configured data-filter rules to an incoming request body. It loads the rule list and
 * keeps the rules whose direction is IN and whose user list is blank or contains the current user,
 * and hands those to SecurityRuleConfigUtil together with the URL. It then runs each remaining
 * rule over the request body in turn. Type 0 deletes a field path, type 1 writes the target value
 * at a path, type 2 does a regex replace, and type 3 passes the body to a named bean or to inline
 * Java code. JSON bodies are edited as BSON documents; other bodies fall back to editing the GET
 * or POST parameter maps in AppContext. The result is stored back in AppContext.
 */
package cn.dornetec.gateway.security.service.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DynamicJavaCodeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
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
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "RequestDataFiltersSecurityCheckRuleImpl",
        beanName = "请求数据过滤控制规则", beanType = "Event",
        autowired = false, singleton = true, hotMode = true)
public class RequestDataFiltersSecurityCheckRuleImpl implements ISecurityCheckService {
    @Override
    public DocAndView execute(int requestType, String requestUrl,
                              DocAndView docAndView,
                              HashMap<String, Object> paramsMap, String actionDirection) {
        // Any exception from loading, filtering or writing back is logged and swallowed, which
        // leaves the AppContext body as it was. The method then returns null, as it does on every
        // path except the type-3 error.
        try {
            List<GatewaySecurityConfigEntry> ipSecurityConfigEntrys = SecurityRuleConfigUtil.getAllSecurityRuleConfig(5);
            //判断数据方向是否为IN，如果不是，则从匹配列表里移除
            //判断当前请求用户是否匹配，如果不匹配，则从匹配列表移除，如果为空则表示所有用户都适用
            List<GatewaySecurityConfigEntry> matchingSecurityRules = new ArrayList<>();
            // Rules are copied into a new list so that the iterator removals below do not change
            // the list returned by getAllSecurityRuleConfig.
            matchingSecurityRules.addAll(ipSecurityConfigEntrys);
            Iterator<GatewaySecurityConfigEntry> iterator = matchingSecurityRules.iterator();

            while (iterator.hasNext()) {
                GatewaySecurityConfigEntry securityConfigEntry = iterator.next();
                // A rule is kept only if its direction is "IN" and its user list is blank or
                // lists the current user id among its comma-separated entries.
                if (!(securityConfigEntry.getDataDirection().equals("IN")
                        && (!StringUtils.isNotBlank(securityConfigEntry.getDataUserId()) || CommonUtil.splitAsList(securityConfigEntry.getDataUserId(), ",").contains(AppContext.getUserId())))) {
                    iterator.remove();
                }
            }
            SecurityRuleConfigUtil.computeMatchedSecurityRuleConfig(requestUrl, matchingSecurityRules);

            // In debug mode the matched rule names are logged joined with trailing commas; for
            // example, rules A and B log as [A,B,].
            if (AppContext.getDebug()) {
                if (matchingSecurityRules.size() > 0) {
                    String rulesName = "";
                    for (GatewaySecurityConfigEntry obj : matchingSecurityRules) {
                        rulesName += obj.getConfigName() + ",";
                    }
                    LogUtil.debug("本次请求匹配到的请求数据过滤规则" + matchingSecurityRules.size() + ":[" + rulesName + "]");
                } else {
                    LogUtil.debug("未匹配到任何请求数据过滤规则[0]");
                }
            }
            //无规则，则直接返回
            if (matchingSecurityRules.size() == 0) {
                return null;
            }

            // bodyStr is passed through every rule in list order, so each rule sees the previous
            // rule's output. For example, a replace that runs after a delete of field x sees a
            // body that no longer has x.
            String bodyStr = AppContext.getRequestBody();

            for (GatewaySecurityConfigEntry securityConfigEntry : matchingSecurityRules) {
                int filtersType = securityConfigEntry.getFiltersType();
                String fieldIdConfig = securityConfigEntry.getFieldId();
                // fieldId holds comma-separated entries and the rule runs once per entry. Types 2
                // and 3 ignore the entry, so they run only once.
                String[] fieldIdArray = fieldIdConfig.split(",");
                String sourceFieldValue = securityConfigEntry.getSourceFieldValue();
                String targetFieldValue = securityConfigEntry.getTargetFieldValue();
                String filtersCode = securityConfigEntry.getFiltersCode();

                for (String fieldId : fieldIdArray) {
                    // Types 0 and 1 skip blank entries, so a fieldId of "a,,b" runs for a and b
                    // only. A type 2 rule with a blank source value matches no branch and does
                    // nothing.
                    if (filtersType == 0 && StringUtils.isNotBlank(fieldId)) {
                        bodyStr = deleteField(bodyStr, fieldId, docAndView);
                    } else if (filtersType == 2 && StringUtils.isNotBlank(sourceFieldValue)) {
                        bodyStr = replaceFieldValue(bodyStr, sourceFieldValue, targetFieldValue, docAndView);
                        break;
                    } else if (filtersType == 1 && StringUtils.isNotBlank(fieldId)) {
                        bodyStr = appendFieldValue(bodyStr, fieldId, targetFieldValue, docAndView);
                    } else if (filtersType == 3) {
                        // Custom filter code can flag docAndView as an error. The request then
                        // stops here with ErrorView, and the body is not written back to
                        // AppContext.
                        bodyStr = runFiltersCode(securityConfigEntry, filtersCode, bodyStr, docAndView);
                        if (docAndView.getIsError()) {
                            docAndView.setViewId("ErrorView");
                            return docAndView;
                        }
                        break;
                    }
                }
            }

            // Both the byte form and the string form are replaced, so later readers of either one
            // see the filtered body.
            AppContext.setRequestBodyByte(bodyStr.getBytes(StandardCharsets.UTF_8));
            AppContext.setRequestBody(bodyStr);

        } catch (Exception e) {
            ExceptionUtil.log(e);
        }
        return null;
    }

    /**
     * A configured bean id takes precedence over inline code. The bean's run method, or the
     * compiled code, receives the current body and docAndView, and its result (converted with
     * toString for inline code) becomes the new body. If neither is set, the body passes through
     * unchanged.
     */
    private String runFiltersCode(GatewaySecurityConfigEntry securityConfigEntry, String code, String requestBody, DocAndView docAndView) throws Exception {
        String filtersBeanId = securityConfigEntry.getFiltersBeanId();
        if (StringUtils.isNotBlank(filtersBeanId)) {
            IGatewayDataFilters gatewayDataFilters = (IGatewayDataFilters) BeanFactory.getBean(filtersBeanId);
            return gatewayDataFilters.run(requestBody, docAndView);
        } else if (StringUtils.isNotBlank(code)) {
            Object resulet = DynamicJavaCodeUtil.runJavaCodeReturnObject(SecurityRuleConfigUtil.getFiltersBeanId(securityConfigEntry), code, requestBody, docAndView);
            return resulet.toString();
        }
        return requestBody;
    }

    private String replaceFieldValue(String bodyStr, String sourceFieldValue, String targetFieldValue, DocAndView docAndView) throws Exception {
        // sourceFieldValue is used as a regular expression and targetFieldValue as a replacement
        // string in which $ and \ are special. For example, a source of "a.c" also matches "abc".
        if (StringUtils.isNotBlank(bodyStr)) {
            return bodyStr.replaceAll(sourceFieldValue, targetFieldValue);
        } else {
            // With a blank body, the replacement is applied to each value of the GET or POST
            // parameter map instead, chosen by request method, and the map is edited in place.
            // Entries with a blank key are skipped, other methods change nothing, and the blank
            // body is returned.
            Map<String, String> urlParamsMap = AppContext.getInGetParamsMap();
            Map<String, String> postParamsMap = AppContext.getInPostParamsMap();
            if (RequestUtil.getRequestMethod().equalsIgnoreCase("GET")) {
                for (String fielId : urlParamsMap.keySet()) {
                    String fdValue = urlParamsMap.get(fielId);
                    if (StringUtils.isNotBlank(fielId)) {
                        fdValue = fdValue.replaceAll(sourceFieldValue, targetFieldValue);
                        urlParamsMap.put(fielId, fdValue);
                    }
                }
                return bodyStr;
            } else if (RequestUtil.getRequestMethod().equalsIgnoreCase("POST")) {
                for (String fielId : postParamsMap.keySet()) {
                    String fdValue = postParamsMap.get(fielId);
                    if (StringUtils.isNotBlank(fielId)) {
                        fdValue = fdValue.replaceAll(sourceFieldValue, targetFieldValue);
                        postParamsMap.put(fielId, fdValue);
                    }
                }
                return bodyStr;
            }
        }
        return bodyStr;
    }

    /**
     * Only a body that begins with { and ends with } is parsed as JSON. fieldId is a dot path, so
     * "user.password" becomes [user, password] for deleteJsonLastNodeValue, and the re-serialised
     * document is returned.
     */
    private String deleteField(String requestBody, String fieldId, DocAndView docAndView) throws Exception {
        if (StringUtils.isNotBlank(requestBody) && requestBody.startsWith("{") && requestBody.endsWith("}")) {
            Document doc = JsonUtil.json2doc(requestBody);
            JsonSetFieldValueUtil.deleteJsonLastNodeValue(doc, CommonUtil.splitAsList(fieldId, "."));
            return JsonUtil.doc2Json(doc);
        } else {
            //如果不符合json格式
            Map<String, String> urlParamsMap = AppContext.getInGetParamsMap();
            Map<String, String> postParamsMap = AppContext.getInPostParamsMap();
            // A non-JSON body is returned untouched. Instead, each comma-separated name is removed
            // from the GET or POST parameter map in AppContext, chosen by request method; other
            // methods change nothing.
            List<String> fieldIds = CommonUtil.splitAsList(fieldId, ",");
            for (String fieldIdItem : fieldIds) {
                if (RequestUtil.getRequestMethod().equalsIgnoreCase("GET")) {
                    urlParamsMap.remove(fieldIdItem);
                } else if (RequestUtil.getRequestMethod().equalsIgnoreCase("POST")) {
                    postParamsMap.remove(fieldIdItem);
                }
            }
        }
        return requestBody;
    }

    private String appendFieldValue(String requestBody, String fieldId, String targetFieldValue, DocAndView docAndView) throws Exception {
        // targetFieldValue is split on dots and its last segment is passed on; for example,
        // "order.owner.name" gives "name". If the split yields no segment, both the body and the
        // parameter maps are left as they are.
        List<String> sourceFieldLists = CommonUtil.splitAsList(targetFieldValue, ".");
        if (sourceFieldLists.size() == 0) {
            return requestBody;
        }
        String lastSourceFieldId = sourceFieldLists.get(sourceFieldLists.size() - 1);
        // For a JSON body, the full targetFieldValue and the dot path of fieldId go to
        // setJsonLastNodeValue. Otherwise targetFieldValue is stored under fieldId in the GET or
        // POST parameter map.
        if (StringUtils.isNotBlank(requestBody) && requestBody.startsWith("{") && requestBody.endsWith("}")) {
            Document doc = JsonUtil.json2doc(requestBody);
            JsonSetFieldValueUtil.setJsonLastNodeValue(doc, targetFieldValue, CommonUtil.splitAsList(fieldId, "."), lastSourceFieldId);
            requestBody = JsonUtil.doc2Json(doc);
        } else {
            Map<String, String> urlParamsMap = AppContext.getInGetParamsMap();
            Map<String, String> postParamsMap = AppContext.getInPostParamsMap();
            if (RequestUtil.getRequestMethod().equalsIgnoreCase("GET")) {
                urlParamsMap.put(fieldId, targetFieldValue);
            } else if (RequestUtil.getRequestMethod().equalsIgnoreCase("POST")) {
                postParamsMap.put(fieldId, targetFieldValue);
            }
        }
        return requestBody;
    }
}
