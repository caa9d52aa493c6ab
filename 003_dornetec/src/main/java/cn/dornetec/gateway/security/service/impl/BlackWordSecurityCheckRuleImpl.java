/*
 * Rejects a request when a configured sensitive word appears in a context field value or in the
 * raw request body. It loads enabled type-2 rules through SecurityRuleConfigUtil and keeps those
 * whose URL scope matches. It then checks each rule's comma-separated words in order, and the
 * first hit returns an error view that carries that rule's message and response code. If nothing
 * matches, or any exception occurs, it returns null and the request continues.
 */
package cn.dornetec.gateway.security.service.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;
import cn.dornetec.gateway.security.service.ISecurityCheckService;
import cn.dornetec.gateway.security.service.SecurityRuleConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 黑词汇安全性检测输出
 */
@BeanConfig(appId = "core", beanId = "BlackWordSecurityCheckRuleImpl", beanName = "敏感字符安全性检测规则", beanType = "Event", autowired = false, singleton = true, hotMode = true)
public class BlackWordSecurityCheckRuleImpl implements
        ISecurityCheckService {

    @Override
    public DocAndView execute(int requestType, String requestUrl,
                              DocAndView docAndView, HashMap<String, Object> paramsMap,
                              String actionDirection) {
        try {
            /* 获取所有的启用的敏感字符规则信息 */
            List<GatewaySecurityConfigEntry> ipSecurityConfigEntrys = SecurityRuleConfigUtil
                    .getAllSecurityRuleConfig(2);
            /* 获得与请求地址URL相对应的安全检测规则配置信息 */
            List<GatewaySecurityConfigEntry> matchingSecurityRules = new ArrayList<GatewaySecurityConfigEntry>();
            // The list is copied so that URL matching does not remove entries from the shared
            // cached list.
            matchingSecurityRules.addAll(ipSecurityConfigEntrys);
            SecurityRuleConfigUtil.computeMatchedSecurityRuleConfig(requestUrl,
                    matchingSecurityRules);
            if (AppContext.getDebug()) {
                if (matchingSecurityRules.size() > 0) {
                    String ruleNames = "";
                    for (GatewaySecurityConfigEntry obj : matchingSecurityRules) {
                        ruleNames += obj.getConfigName() + ",";
                    }
                    LogUtil.debug("本次请求匹配到的敏感字符规则" + matchingSecurityRules.size()
                            + ":[" + ruleNames + "]");
                } else {
                    LogUtil.debug("未匹配到任何敏感字符规则[0]");
                }
            }
            if (matchingSecurityRules.size() == 0) {
                return null;
            }
            /* 获取敏感字符规则 */
            for (GatewaySecurityConfigEntry securityConfigEntry : matchingSecurityRules) {
                String keyWord = securityConfigEntry.getBlackWord();
                // The word list is split on commas; for example, "drop,select" becomes
                // ["drop","select"]. Each word is then looked for as a case-sensitive substring.
                String[] keyWordArray = StringUtils.split(keyWord, ",");
                /* 检测系统全局变量 */
                for (String fieldId : AppContext.getContextDocument().keySet()) {
                    String fieldValue = DocumentUtil.getString(
                            AppContext.getContextDocument(), fieldId);
                    if (StringUtils.isNotBlank(fieldValue)) {
                        for (String keyItem : keyWordArray) {
                            if (fieldValue.indexOf(keyItem) != -1) {
                                docAndView = ViewUtil.getErrorView(securityConfigEntry.getMessage());
                                docAndView.setResponseCode(securityConfigEntry.getResponseCode());
                                return docAndView;
                            }
                        }
                    }
                }
                /* 检测RequestBody */
                if (StringUtils.isNotBlank(AppContext.getRequestBody())) {
                    // The raw body text is searched, so a word also matches inside keys or longer
                    // words; for example, "select" matches within "selection".
                    for (String keyItem : keyWordArray) {
                        if (AppContext.getRequestBody().indexOf(keyItem) != -1) {
                            docAndView = ViewUtil.getErrorView(securityConfigEntry.getMessage());
                            docAndView.setResponseCode(securityConfigEntry.getResponseCode());
                            return docAndView;
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            /* 打印输出,但是本身不能影响业务逻辑 */
            ExceptionUtil.log(e);
        }
        // Exceptions are logged and swallowed, and the method returns null, so a failure inside
        // this check never blocks the request.
        return null;
    }

}
