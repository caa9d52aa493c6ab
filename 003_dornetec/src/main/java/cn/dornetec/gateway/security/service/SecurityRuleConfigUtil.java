/*
 * Runs the gateway's security checks in a fixed order around a backend call, and loads, caches and
 * URL-matches the rule configurations those checks read. Before the call, each rule bean gets the
 * "IN" direction, and the first non-null view it returns ends the chain. After the call, response
 * filtering, response encryption and result caching run with "OUT", and their results are not
 * used. Rule lists are read from the DAO per security type, cut down to rules bound to the current
 * server, and kept in one shared cache region. Callers copy a list and prune it with
 * computeMatchedSecurityRuleConfig. After a rule changes, one of the remove methods must be called
 * so the cached list is reloaded.
 */
package cn.dornetec.gateway.security.service;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.gateway.security.dao.IGatewaySecurityConfigDao;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 接口安全检测配置工具类
 */
public class SecurityRuleConfigUtil {

    /**
     * Resolved once, when the class is first loaded, like every static bean below, so BeanFactory
     * must already be able to supply these beans at that point.
     */
    private static IGatewaySecurityConfigDao gatewaySecurityConfigDao = BeanFactory
            .getBean(IGatewaySecurityConfigDao.class);

    /* 用于缓存接口安全检测规则,当监控规则发生变化的时候需要将缓存对应的key删除,重新装载 */
    private static String IPSecurityCheckRuleCacheKey = "IPSecurityCheckRuleCacheKey";

    /* IP地址安全检测服务 */
    private static ISecurityCheckService securityCheckService = (ISecurityCheckService) BeanFactory
            .getBean("IPSecurityCheckRuleImpl");

    /* 敏感字符安全检测服务 */
    private static ISecurityCheckService blackWordCheckService = (ISecurityCheckService) BeanFactory
            .getBean("BlackWordSecurityCheckRuleImpl");

    /* 加解密服务 */
    private static ISecurityCheckService dataEncrySecurityCheckService = (ISecurityCheckService) BeanFactory
            .getBean("DataEncrySecurityCheckRuleImpl");

    /* 最大QPS检测服务 */
    private static ISecurityCheckService mxQpsSecurityCheckRuleService = (ISecurityCheckService) BeanFactory
            .getBean("MaxQpsSecurityCheckRuleImpl");

    /* 响应数据过滤器执行 */
    private static ISecurityCheckService responseDataFiltersSecurityCheckRule = (ISecurityCheckService) BeanFactory
            .getBean("ResponseDataFiltersSecurityCheckRuleImpl");

    /* 接口安全性权限服务检测 */
    private static ISecurityCheckService permissionCheckRule = (ISecurityCheckService) BeanFactory
            .getBean("PermissionCheckRuleImpl");

    /* API数据缓存保存服务 */
    private static ISecurityCheckService saveAPIDataCacheRule = (ISecurityCheckService) BeanFactory
            .getBean("SaveAPIDataCacheRuleImpl");

    /**
     * Used only in the IN chain, where it runs after the permission check.
     */
    private static ISecurityCheckService readAPIDataCacheRule = (ISecurityCheckService) BeanFactory
            .getBean("ReadAPIDataCacheRuleImpl");

    /**
     * 运行接口外部调用之前的安全性规则
     */
    public static DocAndView runBeforeApiExceuteRule(int requestType,
                                                     String requestUrl, String appId, DocAndView docAndView,
                                                     HashMap<String, Object> paramsMap) throws Exception {
        // Each check returns null to let the request pass, or a view that answers the client in
        // place of the backend call.
        DocAndView dv = null;
        /* IP过滤检测 */
        dv = securityCheckService.execute(requestType, requestUrl, docAndView,
                paramsMap, "IN");
        // Returning here means none of the later checks run for this request, including
        // request-body decryption.
        if (dv != null) {
            return dv;
        }

        /* 敏感字符安全性检测 */
        dv = blackWordCheckService.execute(requestType, requestUrl, docAndView,
                paramsMap, "IN");
        if (dv != null) {
            return dv;
        }

        /* QPS流量控制 */
        dv = mxQpsSecurityCheckRuleService.execute(requestType, requestUrl,
                docAndView, paramsMap, "IN");
        // Rate limiting runs before the permission check, so a request refused by QPS never
        // reaches the permission rule.
        if (dv != null) {
            return dv;
        }

        /* 接口权限检查 */
        dv =
                permissionCheckRule.execute(requestType, requestUrl, docAndView, paramsMap, "IN");
        if (dv != null) {
            return dv;
        }

        /* API数据缓存读取检测 */
        dv = readAPIDataCacheRule.execute(requestType, requestUrl, docAndView, paramsMap, "IN");
        // A non-null result from the cache-read rule ends the chain in the same way, so request
        // filters and decryption are skipped.
        if (dv != null) {
            return dv;
        }

        /* 请求数据过滤器执行 */
        ISecurityCheckService requestDataFiltersSecurityCheckRule = (ISecurityCheckService) BeanFactory
                .getBean("RequestDataFiltersSecurityCheckRuleImpl");
        // This bean is looked up on every call instead of being held in a static field, so each
        // request uses whatever BeanFactory currently returns for that id.
        dv = requestDataFiltersSecurityCheckRule.execute(requestType, requestUrl, docAndView, paramsMap, "IN");
        if (dv != null) {
            return dv;
        }

        /* 数据加解密安全性检测 在请求进入后端之前对参数体的解密 */
        dataEncrySecurityCheckService.execute(requestType, requestUrl,
                docAndView, paramsMap, "IN");

        // The decryption call's return value is ignored, and reaching this line means every check
        // passed, so null tells the caller to go ahead.
        return null;
    }

    /**
     * 运行接口外部调用完成后的安全性规则
     */
    public static DocAndView runAfterApiExceuteRule(int requestType,
                                                    String requestUrl, String appId, DocAndView docAndView,
                                                    HashMap<String, Object> paramsMap) throws Exception {
        /* 响应数据过滤器执行 */
        responseDataFiltersSecurityCheckRule.execute(requestType, requestUrl, docAndView, paramsMap, "OUT");

        /* 数据加解密 对响应体的加密处理 */
        if (docAndView != null && docAndView.getDoc() != null) {
            // The OUT direction makes the encryption rule consider only rules configured as OUT,
            // and it overwrites ResponseBody in this same document.
            dataEncrySecurityCheckService.execute(requestType, requestUrl, docAndView, paramsMap, "OUT");
        }

        /* 缓存API接口调用返回结果数据 */
        saveAPIDataCacheRule.execute(requestType, requestUrl, docAndView, paramsMap, "OUT");

        // The results of all three OUT rules are discarded, so none of them can replace the
        // response through its return value; this method always returns null.
        return null;
    }

    /**
     * 通过请求路径获取安全配置类型
     *
     * @param requestUrl   请求URL或者服务名称
     * @param securityType 安全性验证类型
     * @throws Exception
     */
    public static GatewaySecurityConfigEntry getSecurityRuleConfigByUrl(
            String requestUrl, int securityType) throws Exception {
        /* 获得所有的安全验证规则配置信息 */
        List<GatewaySecurityConfigEntry> securityConfigEntrys = getAllSecurityRuleConfig(securityType);
        // If no rule of this type is enabled for this server, the list is empty and the method
        // falls through to return null.
        if (securityConfigEntrys.size() > 0) {
            /* 获得与请求地址URL相对应的安全检测规则配置信息 */
            List<GatewaySecurityConfigEntry> matchingSecurityRules = new ArrayList<GatewaySecurityConfigEntry>();
            // The list is copied because the cached list is shared by all requests and the matcher
            // removes entries from it in place.
            matchingSecurityRules.addAll(securityConfigEntrys);
            computeMatchedSecurityRuleConfig(requestUrl, matchingSecurityRules);
            /* 取第一条匹配的规则 */
            if (matchingSecurityRules.size() > 0) {
                if (AppContext.getDebug()) {
                    LogUtil.debug("本次请求匹配到的的熔断规则"
                            + matchingSecurityRules.get(0).getConfigName());
                }
                // The first rule left after matching wins, so the order the DAO returns decides
                // between rules that overlap. For example, if rules A and B both contain "/api", a
                // request to "/api/user" gets A.
                return matchingSecurityRules.get(0);
            }
        }
        return null;
    }

    /**
     * 获取所有的安全配置信息
     *
     * @throws Exception
     */
    public static List<GatewaySecurityConfigEntry> getAllSecurityRuleConfig(
            int securityType) throws Exception {
        // There is one cache entry per type; for example, securityType 3 is stored under "all_3"
        // in the IPSecurityCheckRuleCacheKey region.
        String key = "all_" + securityType;
        List<GatewaySecurityConfigEntry> allSecurityConfigEntrys = (List<GatewaySecurityConfigEntry>) CacheFactory
                .get(IPSecurityCheckRuleCacheKey, key);
        if (allSecurityConfigEntrys == null) {
            // Double-checked loading: on a cache miss only one thread queries the DAO, while the
            // others wait and then read the list that thread stored.
            synchronized (SecurityRuleConfigUtil.class) {
                /* 双重校验 */
                allSecurityConfigEntrys = (List<GatewaySecurityConfigEntry>) CacheFactory
                        .get(IPSecurityCheckRuleCacheKey, key);
                if (allSecurityConfigEntrys == null) {
                    /* 获取所有的启用的安全验证规则信息 */
                    Bson filters = Filters.and(Filters.eq("securityType",
                            securityType), Filters.eq("state", "Y"));
                    // Only rules of the requested type whose state is "Y" are loaded.
                    allSecurityConfigEntrys = gatewaySecurityConfigDao
                            .listByFilters(filters);
                    Iterator<GatewaySecurityConfigEntry> it = allSecurityConfigEntrys
                            .iterator();
                    while (it.hasNext()) {
                        GatewaySecurityConfigEntry obj = it.next();
                        // A blank binding id keeps the rule on every server. Otherwise the rule is
                        // kept only when the current server id occurs anywhere in the binding
                        // string, as a plain substring test. For example, binding "s1,s2" keeps
                        // the rule on server "s1".
                        if (StringUtils.isNotBlank(obj.getBindingServerId())) {
                            if (obj.getBindingServerId().indexOf(
                                    ServerContext.getCurrentServerId()) == -1) {
                                it.remove();
                            }
                        }
                    }
                    // The list is stored even when it is empty, so a type with no rules does not
                    // query the DAO on every request until its key is removed.
                    CacheFactory.put(IPSecurityCheckRuleCacheKey, "all_"
                            + securityType, allSecurityConfigEntrys);
                }
            }
        }
        // The returned list is the cached instance itself, so callers must copy it before removing
        // entries, as the methods in this document do.
        return allSecurityConfigEntrys;
    }

    /**
     * 计算与请求URL匹配的安全性配置规则
     *
     * @throws Exception
     */
    public static void computeMatchedSecurityRuleConfig(String requestUrl,
                                                        List<GatewaySecurityConfigEntry> securityConfigEntrys) throws Exception {
        /*
         * 过滤与请求url不匹配的规则
         */
        Iterator<GatewaySecurityConfigEntry> it = securityConfigEntrys
                .iterator();
        // A rule survives only if no exclude prefix matches and at least one contain prefix
        // matches, so exclude wins. For example, with scope [contain "/api", exclude
        // "/api/admin"], "/api/user" is kept, while "/api/admin/x" and "/web" are removed.
        while (it.hasNext()) {
            GatewaySecurityConfigEntry securityConfigEntry = it.next();
            /* 过滤URL的规则条件 */
            List<Document> scopeItems = securityConfigEntry.getScopeItems();
            boolean excludeUrlFlag = false;
            for (Document scopeDoc : scopeItems) {
                // A scope item without an action counts as contain, and matching is a prefix test
                // with startsWith, not an equality test.
                String action = DocumentUtil.getString(scopeDoc, "action",
                        "contain");
                String url = scopeDoc.getString("url");
                if (action.equals("exclude")) {
                    if (requestUrl.startsWith(url)) {
                        excludeUrlFlag = true;
                        break;
                    }
                }
            }
            if (excludeUrlFlag) {
                it.remove();
                continue;
            }
            /* 查找配置是否在匹配的URL之中 */
            if (excludeUrlFlag == false) {
                boolean containUrlFlag = false;
                for (Document scopeDoc : scopeItems) {
                    String action = DocumentUtil.getString(scopeDoc, "action",
                            "contain");
                    String url = scopeDoc.getString("url");
                    if (action.equals("contain")) {
                        if (requestUrl.startsWith(url)) {
                            containUrlFlag = true;
                            break;
                        }
                    }
                }
                // A rule whose scope list is empty reaches this point with no contain match and is
                // removed.
                if (containUrlFlag == false) {
                    it.remove();
                }
            }
        }
    }

    /**
     * 获取过滤器处理BeanID的指定的规则
     */
    public static String getFiltersBeanId(
            GatewaySecurityConfigEntry securityConfigEntry) {
        // Builds the handler bean id for a rule; for example, rule id 42 gives "SecurityRule_42".
        // This is the id that removeAllSecurityRuleConfig evicts from BeanContainer.
        return "SecurityRule_" + securityConfigEntry.getId();
    }

    /**
     * 删除命中缓存的所有的安全规则
     */
    public static void removeAllSecurityRuleConfig(
            GatewaySecurityConfigEntry securityConfigEntry) throws Exception {
        // Evicts only the list for this rule's type; the next getAllSecurityRuleConfig call for
        // that type reloads it from the DAO.
        CacheFactory.remove(IPSecurityCheckRuleCacheKey, "all_"
                + securityConfigEntry.getSecurityType());
        /* 删除时顺便删除缓存中的执行处理 */
        if (securityConfigEntry.getSecurityType() == 5) {
            // Rules of type 5 also have a bean in BeanContainer under getFiltersBeanId, and that
            // bean is removed together with the cached list.
            BeanContainer.remove(getFiltersBeanId(securityConfigEntry));
        }
    }

    /**
     * 删除命中缓存的所有的安全规则
     */
    public static void removeAllSecurityRuleConfig() throws Exception {
        // Clears the whole region, dropping the cached lists of every security type at once.
        CacheFactory.remove(IPSecurityCheckRuleCacheKey);
    }


}
