/*
 * Runs process rules for the ETL engine. Java rules are looked up by rule id, compiled once into
 * an IETLBaseEvent and cached. Script rule code is run through DynamicCodeUtil by calling its
 * assert function. Both paths return the result as a string.
 */
package cn.dornetec.etl.rule.service;

import cn.dornetec.etl.base.IETLBaseEvent;
import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.rule.dao.IETLProcessRuleDao;
import cn.dornetec.etl.rule.model.P_ETLProcessRuleEntry;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.LogUtil;

import com.aliyun.openservices.shade.org.apache.commons.lang3.StringUtils;

import org.bson.Document;

/**
 * 流程定义中的规则运行工具定义，支持java代码运行规则和js运行规则
 */
public class ETLProcessRuleUtil {

    /**
     * Resolved once when the class is initialised and shared by all calls.
     */
    private static IETLProcessRuleDao processRuleDao = BeanFactory.getBean(IETLProcessRuleDao.class);

    public static String runProcessRule(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, String ruleId, String fieldId, String params) throws Exception {
        // Returned unchanged when the rule id has neither a cached event nor a stored entry.
        Object condResult = "0";
        IETLBaseEvent scrpitNodeEvent = (IETLBaseEvent) BeanCacheUtil.getBeanFromCache(ruleId);
        if (scrpitNodeEvent != null) {
            condResult = scrpitNodeEvent.execute(engine, modelNodeDoc, indoc, fieldId, params);
        } else {
            P_ETLProcessRuleEntry processRuleEntry = processRuleDao.getByRuleId(ruleId);
            if (processRuleEntry != null) {
                String code = processRuleEntry.getRuleCode();
                String classPath = processRuleEntry.getClassPath();
                // A missing class path is parsed from the source and saved back below, so later
                // cache misses skip the parsing; that save also passes through the DAO's
                // commit-history call.
                if (StringUtils.isBlank(classPath))
                    classPath = getClassPath(code);
                scrpitNodeEvent = (IETLBaseEvent) ClassLoaderUtil.javaCodeToObject(classPath, code, false);
                BeanCacheUtil.putBeanToCache(ruleId, scrpitNodeEvent);
                processRuleEntry.setClassPath(classPath);
                processRuleDao.save(processRuleEntry);
                condResult = scrpitNodeEvent.execute(engine, modelNodeDoc, indoc, fieldId, params);
            } else {
                LogUtil.info("错误:规则不存在" + ruleId);
            }
        }
        // execute must yield a String or null; any other type fails this cast.
        return (String) condResult;
    }

    /**
     * 根据规则脚本，动态构建并执行脚本的assert方法
     */
    public static String runProcessNodeJSRuleCode(String code, IETLBaseProcessEngine processEngine, Document curModelNodeDoc, Document indoc) throws Exception {
        String nodeId = curModelNodeDoc.getString("pNodeId");
        // Keys the dynamic code by process and node, e.g. process "p1" and node "n3" give "p1_n3".
        String engineId = processEngine.getProcessId() + "_" + nodeId;
        // The assert result is unboxed to int, so a null or non-Integer return throws.
        int result = (Integer) DynamicCodeUtil.invoke(engineId, code, "assert", new Object[]{processEngine, curModelNodeDoc, nodeId, indoc});
        return String.valueOf(result);
    }

    /**
     * 将json转换成doc，非json参数放入params字段
     */
    public static Document paramsToDocument(String params) {
        Document doc = new Document();
        // Only text starting with "{" and ending with "}" is parsed as JSON; anything else,
        // including null or a leading space, goes under "params", e.g. "a=1" gives {params:
        // "a=1"}.
        if (StringUtils.isNotBlank(params) && params.startsWith("{") && params.endsWith("}")) {
            doc = DocumentUtil.json2doc(params);
        } else {
            doc.put("params", params);
        }
        return doc;
    }

    public static String getClassPath(String code) throws Exception {
        // Needs "package x;" and "public class Y implements" in the source, else substringBetween
        // yields null and trim throws; e.g. "package a.b;" with "public class R implements ..."
        // gives "a.b.R".
        String packageName = StringUtils.substringBetween(code, "package ", ";").trim();
        String className = StringUtils.substringBetween(code, "public class ", " implements").trim();
        return packageName + "." + className;
    }

}
