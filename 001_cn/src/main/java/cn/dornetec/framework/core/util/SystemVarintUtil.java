/*
 * Fills ${name} placeholders in text from a Document and from request and user context. The
 * private replaceDocumentParams scans left to right. Names starting with $ or # go to
 * prarserFieldValue; any other name is looked up directly in the document. The public methods
 * differ only in doubling single quotes for SQL and in hiding the data field. Missing values
 * become empty strings.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.context.AppContext;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 字符串中${变量}的替换: 以$或#开头的为系统变量,其它为文档中的字段
 */
public class SystemVarintUtil {

	/**
	 * 替换${字段名}: 文档的值(Document与List为JSON),系统变量见prarserFieldValue;没有的值为空串
	 */
	public static String replaceDocumentParams(String str, Document doc) throws Exception {
		return replaceDocumentParams(str, doc, false);
	}

	/**
	 * 替换SQL中的${字段名}(见replaceDocumentParams),值中的单引号写为两个单引号
	 */
	public static String replaceSqlParams(String sql, Document doc) throws Exception {
		return replaceDocumentParams(sql, doc, true);
	}

	@SuppressWarnings("unchecked")
	private static String replaceDocumentParams(String str, Document doc, boolean isSql) throws Exception {
		// Null or blank input gives an empty string, and text without ${ comes back unchanged.
		if (StringUtils.isBlank(str)) {
			return "";
		}
		int spos = str.indexOf("${");
		if (spos == -1) {
			return str;
		}
		StringBuilder result = new StringBuilder(str.length());
		while (spos != -1) {
			// A ${ with no closing } ends the scan, and the remainder, including that ${, is
			// appended literally.
			int epos = str.indexOf("}", spos);
			if (epos == -1) {
				break;
			}
			// The name runs to the next }, so braces do not nest: ${a${b}} takes a${b as the name
			// and leaves a literal }.
			String fdName = str.substring(spos + 2, epos);
			String fdValue = "";
			if (fdName.startsWith("$") || fdName.startsWith("#")) {
				fdValue = prarserFieldValue(doc, fdName);
			} else {
				Object v = doc.get(fdName);
				// Embedded documents become BSON JSON text and lists go through fastjson as a JSON
				// array; other values use toString.
				if (v instanceof Document) {
					fdValue = ((Document) v).toJson();
				} else if (v instanceof List) {
					fdValue = JsonUtil.docs2Json((List<Document>) v);
				} else if (v != null) {
					fdValue = v.toString();
				}
			}
			if (isSql) {
				// Only the substituted value is escaped, never the template: it's becomes it''s,
				// so the value stays inside a SQL string literal.
				fdValue = StringUtils.replace(fdValue, "'", "''");
			}
			// Scanning continues on the text after }, so substituted values are never rescanned; a
			// value containing ${x} stays literal.
			result.append(str, 0, spos).append(fdValue);
			str = str.substring(epos + 1);
			spos = str.indexOf("${");
		}
		return result.append(str).toString();
	}

	/**
	 * 系统变量的值: $config.配置项(先取请求参数)、$id、$date、$dateTime、$userId、$userName、$roleCode、$deptCode、
	 * $permissionId、$header.请求头、$.JsonPath(在doc中取值);其它取doc中同名(含$)的值
	 */
	public static String prarserFieldValue(Document doc, String fdName) throws Exception {
		String fdValue = "";
		// The key is everything after the first dot. A request parameter with that name overrides
		// the configured value.
		if (fdName.startsWith("$config.") || fdName.startsWith("#config.")) {
			String key = StringUtils.substringAfter(fdName, ".");
			Document httpReqDoc = AppContext.getContextDocument();
			fdValue = httpReqDoc.containsKey(key) ? DocumentUtil.getString(httpReqDoc, key) : ConfigUtil.getConfig(key);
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
			// Role codes and permission ids are joined with commas; without a user context these
			// give empty strings.
			fdValue = AppContext.getUserContext() == null ? "" : StringUtils.join(AppContext.getUserContext().getRolesCode(), ",");
		} else if (fdName.equalsIgnoreCase("$deptCode") || fdName.equalsIgnoreCase("#deptCode")) {
			fdValue = AppContext.getUserContext() == null ? "" : AppContext.getUserContext().getDepartmentCode();
		} else if (fdName.equalsIgnoreCase("$permissionId") || fdName.equalsIgnoreCase("#permissionId")) {
			fdValue = AppContext.getUserContext() == null ? "" : StringUtils.join(AppContext.getUserContext().getPermissionId(), ",");
		} else if (fdName.startsWith("$header.") || fdName.startsWith("#header.")) {
			// A missing header yields null here, which defaultString at the end turns into an
			// empty string.
			fdValue = RequestUtil.getHeaders().get(StringUtils.substringAfter(fdName, "."));
		} else if (fdName.startsWith("$.")) {
			Object pathValue = JsonPathUtil.readJsonPath(JsonUtil.doc2Json(doc), fdName);
			fdValue = pathValue == null ? "" : pathValue.toString();
		} else if (doc.get(fdName) != null) {
			fdValue = doc.get(fdName).toString();
		}
		return StringUtils.defaultString(fdValue);
	}

	/**
	 * 替换${字段名}(见replaceDocumentParams);removeDataDocs时文档中的数据集合(data)不作为变量
	 */
	public static String replaceStringParams(String str, Document doc, boolean removeDataDocs) throws Exception {
		Document varDoc = doc;
		if (removeDataDocs) {
			// The copy keeps the caller's document intact; it is a shallow copy, so nested values
			// are shared.
			varDoc = new Document(doc);
			varDoc.remove("data");
		}
		return replaceDocumentParams(str, varDoc);
	}
}
