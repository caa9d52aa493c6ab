/*
 * Encrypts or decrypts the request body or the response body in place. It follows the first
 * enabled type-3 rule whose direction equals the call's IN/OUT direction and whose URL scope
 * matches. The key comes from the rule, or from the current user context when the rule's key type
 * is "2". Request bodies are read from and written back to AppContext, while response bodies are
 * the ResponseBody string in the view's document. The method always returns null, and errors are
 * logged and swallowed.
 */
package cn.dornetec.gateway.security.service.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.algorithm.COREAESUtil;
import cn.dornetec.framework.core.util.algorithm.COREDESUtil;
import cn.dornetec.framework.core.util.algorithm.CORESM4Util;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;
import cn.dornetec.gateway.security.service.ISecurityCheckService;
import cn.dornetec.gateway.security.service.SecurityRuleConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * SecurityRuleConfigUtil looks up this bean id and calls it in both the IN phase and the OUT
 * phase.
 */
@BeanConfig(appId = "core", beanId = "DataEncrySecurityCheckRuleImpl", beanName = "数据加解密控制规则", beanType = "Event", autowired = false, singleton = true, hotMode = true)
public class DataEncrySecurityCheckRuleImpl implements ISecurityCheckService {

    @Override
    public DocAndView execute(int requestType, String requestUrl, DocAndView docAndView, HashMap<String, Object> paramsMap, String actionDirection) {
        try {
            /* 获取所有的启用的加解密规则信息 */
            List<GatewaySecurityConfigEntry> ipSecurityConfigEntrys = SecurityRuleConfigUtil
                    .getAllSecurityRuleConfig(3);
            /* 获得与请求地址URL相对应的安全检测规则配置信息 */
            List<GatewaySecurityConfigEntry> matchingSecurityRules = new ArrayList<GatewaySecurityConfigEntry>();
            matchingSecurityRules.addAll(ipSecurityConfigEntrys);
            /* 过滤掉与执行方向不匹配的规则 */
            Iterator<GatewaySecurityConfigEntry> it = matchingSecurityRules
                    .iterator();
            while (it.hasNext()) {
                GatewaySecurityConfigEntry securityConfigEntry = it.next();
                // The direction is compared case-insensitively and checked before URL matching, so
                // only rules of the current phase compete to be first.
                if (securityConfigEntry.getDirection().equalsIgnoreCase(actionDirection) == false) {
                    it.remove();
                }
            }
            /* 计算匹配的URL */
            SecurityRuleConfigUtil.computeMatchedSecurityRuleConfig(requestUrl,
                    matchingSecurityRules);
            if (AppContext.getDebug()) {
                if (matchingSecurityRules.size() > 0) {
                    String ruleNames = "";
                    for (GatewaySecurityConfigEntry obj : matchingSecurityRules) {
                        ruleNames += obj.getConfigName() + ",";
                    }
                    LogUtil.debug("本次请求匹配到的加解密规则" + matchingSecurityRules.size()
                            + ":[" + ruleNames + "]");
                } else {
                    LogUtil.debug("未匹配到任何加解密规则[0]");
                }
            }
            if (matchingSecurityRules.size() == 0) {
                return null;
            }
            /* 只取第一条匹配的规则 */
            GatewaySecurityConfigEntry securityConfigEntry = matchingSecurityRules.get(0);
            String direction = securityConfigEntry.getDirection();
            String action = securityConfigEntry.getAction();
            String algorithm = securityConfigEntry.getAlgorithm();
            String secretkey = securityConfigEntry.getSecretkey();
            String secretkeyType = securityConfigEntry.getSecretkeyType();
            // Key type "2" replaces the rule's key with the communication key from the user
            // context; any other value keeps the rule's own key.
            if (secretkeyType.equals("2")) {
                /* 采用用户通讯密钥 */
                secretkey = AppContext.getUserContext().getSecretkey();
            }
            /*
             * 参数过滤处理
             */
            if (direction.equals("OUT") && action.equals("encry")) {
                /* 对响应体进行加密 */
                encryResponseData(action, algorithm, secretkey, docAndView);
                return null;
            } else if (direction.equals("OUT") && action.equals("decry")) {
                /* 对响应体进行解密 */
                decryResponseData(action, algorithm, secretkey, docAndView);
                return null;
            } else if (direction.equals("IN") && action.equals("encry")) {
                /* 对请求数据进行加密 */
                encryRequestData(action, algorithm, secretkey);
                return null;
            } else if (direction.equals("IN") && action.equals("decry")) {
                /* 对请求数据进行解密 */
                decryRequestData(action, algorithm, secretkey);
                return null;
            }
            return null;
        } catch (Exception e) {
            /* 打印输出,但是本身不能影响业务逻辑 */
            ExceptionUtil.log(e);
        }
        return null;
    }

    /**
     * 对返回数据进行加密
     *
     * @param algorithm 同 AES,DES,BASE64,SM4
     */
    private void encryResponseData(String action, String algorithm, String secretkey, DocAndView docAndView) {
        // With no response document there is nothing to encrypt.
        if (docAndView == null || docAndView.getDoc() == null) {
            return;
        }
        String body = docAndView.getDoc().getString("ResponseBody");
        // A blank body is left untouched. An algorithm name other than the four listed leaves the
        // body unchanged, but the body is still written back.
        if (StringUtils.isNotBlank(body)) {
            if (algorithm.equalsIgnoreCase("DES")) {
                body = COREDESUtil.encrypt(body, secretkey);
            } else if (algorithm.equals("AES")) {
                body = COREAESUtil.encryptAES(body, secretkey);
            } else if (algorithm.equals("BASE64")) {
                body = CommonUtil.enBase64(body);
            } else if (algorithm.equals("SM4")) {
                body = CORESM4Util.encode(body, secretkey);
            }
            // Replaces the plaintext in the same document the caller goes on to use.
            docAndView.getDoc().put("ResponseBody", body);
        }
    }

    /**
     * 对返回数据进行解密
     *
     * @param algorithm 同 AES,DES,BASE64,SM4
     */
    private void decryResponseData(String action, String algorithm, String secretkey, DocAndView docAndView) {
        if (docAndView == null || docAndView.getDoc() == null) {
            return;
        }
        String body = docAndView.getDoc().getString("ResponseBody");
        if (StringUtils.isNotBlank(body)) {
            if (algorithm.equalsIgnoreCase("DES")) {
                // If DES decryption fails, the error is logged and the unchanged body is written
                // back. Exceptions from the other algorithms go up to execute's catch before the
                // put, so ResponseBody keeps its old value.
                try {
                    body = COREDESUtil.decryptor(body, secretkey);
                } catch (Exception e) {
                    LogUtil.info("DES解密错误:" + e.getMessage());
                }
            } else if (algorithm.equals("AES")) {
                body = COREAESUtil.decryptAES(body, secretkey);
            } else if (algorithm.equals("BASE64")) {
                body = CommonUtil.unBase64(body);
            } else if (algorithm.equals("SM4")) {
                body = CORESM4Util.decode(body, secretkey);
            }
            docAndView.getDoc().put("ResponseBody", body);
        }
    }

    /**
     * 对请求数据进行加密
     *
     * @param algorithm 同 AES,DES,BASE64
     */
    private void encryRequestData(String action, String algorithm, String secretkey) {
        // The body is read from AppContext and written back there, so anything that later reads
        // the request body sees the transformed text.
        String body = AppContext.getRequestBody();
        if (StringUtils.isNotBlank(body)) {
            if (algorithm.equalsIgnoreCase("DES")) {
                body = COREDESUtil.encrypt(body, secretkey);
            } else if (algorithm.equals("AES")) {
                body = COREAESUtil.encryptAES(body, secretkey);
            } else if (algorithm.equals("BASE64")) {
                // Only DES, AES and BASE64 are handled on the request side; a rule naming any
                // other algorithm leaves the body as it was.
                body = CommonUtil.enBase64(body);
            }
            AppContext.setRequestBody(body);
        }
    }

    /**
     * 对请求数据进行解密
     *
     * @param algorithm 同 AES,DES,BASE64
     */
    private void decryRequestData(String action, String algorithm, String secretkey) {
        String body = AppContext.getRequestBody();
        if (StringUtils.isNotBlank(body)) {
            if (algorithm.equalsIgnoreCase("DES")) {
                try {
                    // As on the response side, a failed DES decryption is logged and the original
                    // request body is stored back unchanged.
                    body = COREDESUtil.decryptor(body, secretkey);
                } catch (Exception e) {
                    LogUtil.info("DES解密错误:" + e.getMessage());
                }
            } else if (algorithm.equals("AES")) {
                body = COREAESUtil.decryptAES(body, secretkey);
            } else if (algorithm.equals("BASE64")) {
                body = CommonUtil.unBase64(body);
            }
            // The decrypted text replaces the body in AppContext, so later processing of the
            // request reads the plaintext.
            AppContext.setRequestBody(body);
        }
    }

}
