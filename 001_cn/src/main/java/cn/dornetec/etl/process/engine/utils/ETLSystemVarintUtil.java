/*
 * Expands ${...} placeholders inside configured strings such as event URLs and bodies. The shorter
 * overloads set removeDataDocs to true and isSql to false and forward to the seven-argument
 * version. That version scans the text left to right: names starting with $ or # go to
 * prarserFieldValue, and other names are looked up directly in the variable document.
 * prarserFieldValue supplies config values, new ids, dates, user-context fields, request headers,
 * rule results, JsonPath reads, or a plain lookup.
 */
package cn.dornetec.etl.process.engine.utils;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SystemVarintUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * @Package: cn.dornetec.etl.process.engine.utils
 * @Description: ETL流程字符串变量替换工具类
 */
public class ETLSystemVarintUtil extends SystemVarintUtil {
    /**
     * 函数说明: 替换字符串变量
     * @param engine  参数说明: 当前执行引擎
     * @param modelNodeDoc  参数说明: 当前模型节点信息
     * @param indoc  参数说明:  传入到当前节点数据
     * @param pvalue  参数说明: 需要处理的字符串
     * @param vardoc  参数说明: 流程全部变量集合
     * @return string  处理后的字符串
     * @throws Exception
     */
    public static String replaceStringParams(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, String pvalue,
                                             Document vardoc) throws Exception {
        return replaceStringParams(engine, modelNodeDoc, indoc, pvalue, vardoc, true, false);
    }
    /**
     * 函数说明: 替换字符串变量
     * @param engine  参数说明: 当前执行引擎
     * @param modelNodeDoc  参数说明: 当前模型节点信息
     * @param indoc  参数说明:  传入到当前节点数据
     * @param pvalue  参数说明: 需要处理的字符串
     * @param vardoc  参数说明: 流程全部变量集合
     * @param removeDataDocs  参数说明: 是否删除数据Documents
     * @return string  处理后的字符串
     * @throws Exception
     */
    public static String replaceStringParams(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,String pvalue, Document vardoc, boolean removeDataDocs) throws Exception {
        return replaceStringParams(engine, modelNodeDoc, indoc,pvalue, vardoc, removeDataDocs, false);
    }

    /**
     * 函数说明: 替换字符串变量
     * @param engine  参数说明: 当前执行引擎
     * @param modelNodeDoc  参数说明: 当前模型节点信息
     * @param indoc  参数说明:  传入到当前节点数据
     * @param pvalue  参数说明: 需要处理的字符串
     * @param vardoc  参数说明: 流程全部变量集合
     * @param removeDataDocs  参数说明: 是否删除数据Documents
     * @param isSql  参数说明: 是否是sql
     * @return string  处理后的字符串
     * @throws Exception
     */
    public static String replaceStringParams(IETLBaseProcessEngine engine,Document modelNodeDoc, Document indoc,String pvalue, Document vardoc, boolean removeDataDocs, boolean isSql) throws Exception {
        // Blank input, null included, returns "" rather than the original text.
        if (StringUtils.isBlank(pvalue))
            return "";
        // Works on a copy without the DATAKEY entry, so data sets cannot be inserted into the
        // text; the caller's document is left unchanged.
        if (removeDataDocs)
            vardoc = getVarDoc(vardoc);
        String startCode = "${";
        String endCode = "}";
        //处理系统变量
        int spos = pvalue.indexOf(startCode);
        int epos;

        // Text with no "${" is returned as it is, without building a new string.
        if (spos == -1)
            return pvalue;

        StringBuilder reString = new StringBuilder(pvalue.length());
        while (spos != -1) {
            // The closing brace is the first "}" after the start, so nesting is not supported:
            // "${a${b}}" yields the name "a${b" and a trailing "}". An unclosed "${" ends the loop
            // and the rest is appended unchanged.
            epos = pvalue.indexOf(endCode, spos);
            if (epos == -1)
                break;
            // e.g. "id=${$id}" yields the name "$id", which prarserFieldValue resolves to a new
            // document id.
            String fdName = pvalue.substring(spos + 2, epos);
            String fdValue = "";
            if (fdName.startsWith("$") || fdName.startsWith("#")) {
                fdValue = prarserFieldValue(engine,modelNodeDoc,indoc,vardoc,fdName);
            } else {
                //直接取全局参数
                Object v = vardoc.get(fdName);
                // Documents become JSON, any List is serialised as a list of Documents, and other
                // values use toString; a missing key gives "".
                if (v != null) {
                    if (v instanceof Document)
                        fdValue = ((Document)v).toJson();
                    else if (v instanceof List)
                        fdValue = JsonUtil.docs2Json((List<Document>)v);
                    else
                        fdValue = v.toString();
                }
            }
            // For SQL, single quotes are doubled so the value stays inside a quoted literal, e.g.
            // it's becomes it''s.
            if (isSql)
                fdValue = StringUtils.replace(fdValue, "'", "''");
            //处理字段变量
            String lStr = pvalue.substring(0, spos);
            // The scan restarts on the text after the closing brace, so a substituted value is
            // never scanned again for placeholders.
            pvalue = pvalue.substring(epos + 1, pvalue.length());
            reString.append(lStr);
            reString.append(fdValue);
            spos = pvalue.indexOf(startCode);
        }
        reString.append(pvalue);
        return reString.toString();
    }
    private static String prarserFieldValue(IETLBaseProcessEngine engine,Document modelNodeDoc, Document indoc,Document vardoc,String fdName)throws Exception{
            // The whole variable document is serialised on every call, but only the "$." JsonPath
            // branch reads it.
            String jsonStr = JsonUtil.doc2Json(vardoc);
        String fdValue = "";
            // After the prefix is cut, a key in the current context document is used before static
            // configuration.
            if ((fdName.startsWith("$config.") || fdName.startsWith("#config."))) {
                int tempspos = fdName.indexOf(".");
                fdName = fdName.substring(tempspos + 1, fdName.length());
                Document httpReqDoc = AppContext.getContextDocument();
                if (httpReqDoc != null && httpReqDoc.containsKey(fdName))
                    fdValue = DocumentUtil.getString(httpReqDoc, fdName);//优先从上下文中取
                else
                    fdValue = ConfigUtil.getConfig(fdName);
            } else if (fdName.equalsIgnoreCase("$id") || fdName.equalsIgnoreCase("#id")) {
                fdValue = DocumentUtil.getNewDocumentId();
            } else if (fdName.equalsIgnoreCase("$date") || fdName.equalsIgnoreCase("#date")) {
                fdValue = DateTimeUtil.getNow("yyyy-MM-dd");
            } else if (fdName.equalsIgnoreCase("$dateTime") || fdName.equalsIgnoreCase("#dateTime")) {
                fdValue = DateTimeUtil.getNow();
            } else if (fdName.equalsIgnoreCase("$userId") || fdName.equalsIgnoreCase("#userId")) {
                fdValue = AppContext.getUserId();
            } else if (fdName.equalsIgnoreCase("$userName") || fdName.equalsIgnoreCase("#userName")) {
                fdValue = AppContext.getUserName();
            } else if (fdName.equalsIgnoreCase("$roleCode") || fdName.equalsIgnoreCase("#roleCode")) {
                // Role codes and permission ids are joined into one comma-separated string.
                fdValue = StringUtils.join(AppContext.getUserContext().getRolesCode(), ",");
            } else if (fdName.equalsIgnoreCase("$deptCode") || fdName.equalsIgnoreCase("#deptCode")) {
                fdValue = AppContext.getUserContext().getDepartmentCode();
            } else if (fdName.equalsIgnoreCase("$permissionId") || fdName.equalsIgnoreCase("#permissionId")) {
                fdValue = StringUtils.join(AppContext.getUserContext().getPermissionId(), ",");
            } else if ((fdName.startsWith("$header.") || fdName.startsWith("#header."))) {
                //表达式为$header.xxxxxx取其中xxxxxx属性值
                fdName = StringUtils.substringAfter(fdName, ".");
                // "$header.name" reads the request header with that name.
                fdValue = RequestUtil.getHeaders().get(fdName);
            } else if (fdName.toLowerCase().startsWith("$rule.") || fdName.startsWith("#rule.")){
                //调用规则
                int tempspos = fdName.indexOf(".");
                // "$rule." is matched without regard to case but "#rule." only exactly; the text
                // after the first dot is the rule id, and the rule's output becomes the value.
                String ruleId = fdName.substring(tempspos + 1, fdName.length());
                fdValue = ETLProcessRuleUtil.runProcessRule(engine, modelNodeDoc, indoc, ruleId, "", "");
            }else if (fdName.startsWith("$.")) {//按JsonPath解析变量
                // Only the "$." prefix goes through JsonPath; "#." falls through to the plain
                // lookup.
                Object pathValue = JsonPathUtil.readJsonPath(jsonStr, fdName);
                if (pathValue != null)
                    fdValue = pathValue.toString();
            } else { //直接取变量值
                // Other $/# names are looked up with their prefix kept, e.g. "$abc" reads key
                // "$abc"; a missing key gives "".
                Object v = vardoc.get(fdName);
                if (v != null)
                    fdValue = v.toString();
            }
        return fdValue;
    }

    /**
     * 函数说明: 复制变量集合并去除其中的数据集合
     * @param vardoc  参数说明: 流程全部变量集合
     * @return 去除数据集合后的变量集合
     */
    private static Document getVarDoc(Document vardoc){
        Document newdoc = new Document();
        // Keys are compared with DATAKEY without regard to case, and every other entry is copied
        // by reference.
        for(String key : vardoc.keySet()){
            if (!key.equalsIgnoreCase(ETLConstantUtil.DATAKEY))
                newdoc.put(key,vardoc.get(key));
        }
        return newdoc;
    }

}
