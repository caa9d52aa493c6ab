/*
 * Renders an API document's parameters as HTML tables. Each public method starts with a header
 * row, adds one row per parameter through row, and wraps the rows with table. Output parameters
 * are walked recursively through their children lists, depth first, so each child row follows its
 * parent and shows a dotted path. Input parameters are a flat list. A document without the list
 * gives a table that holds only the header.
 */
package cn.dornetec.apiportal.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.springframework.web.util.HtmlUtils;

/**
 * API文档中API的输入参数和输出参数,显示为视图APIPORTAL_VIEW_APIDOC中的HTML表格
 */
@BeanConfig(appId = "core", beanId = "ApiPortalApiConfigRest", beanName = "API门户的API文档", beanType = "Controller")
public class ApiPortalApiConfigRest {

	/** API的输出参数(outputParamsDocs)的表格,子字段(children)列在其字段之后,字段写为上级字段.字段 */
	public String getOutParamsHtmlCode(Document apidoc) {
		StringBuilder html = new StringBuilder(row("th", "字段", "名称", "类型", "必须", "示例值"));
		addOutParamRows(html, apidoc.getList("outputParamsDocs", Document.class, new ArrayList<Document>()), "");
		return table(html);
	}

	/**
	 * Depth-first walk. A param with fieldId b under prefix a. gives the row a.b, and its own
	 * children get the prefix a.b.; for example, top-level a with child b and grandchild c yields
	 * the rows a, a.b, a.b.c in that order.
	 */
	private static void addOutParamRows(StringBuilder html, List<Document> params, String parentFieldId) {
		for (Document param : params) {
			String fieldId = parentFieldId + DocumentUtil.getString(param, "fieldId");
			html.append(row("td", fieldId, DocumentUtil.getString(param, "fieldName"), DocumentUtil.getString(param, "fieldType"),
					DocumentUtil.getString(param, "must"), DocumentUtil.getString(param, "fieldValue")));
			// A param without children gets an empty list, so the recursion stops there.
			addOutParamRows(html, param.getList("children", Document.class, new ArrayList<Document>()), fieldId + ".");
		}
	}

	/** API的输入参数(paramsDocs)的表格 */
	public String getInParamsHtmlCode(Document apidoc) {
		StringBuilder html = new StringBuilder(row("th", "参数", "名称", "类型", "位置", "必须", "默认值", "示例值", "说明"));
		for (Document param : apidoc.getList("paramsDocs", Document.class, new ArrayList<Document>())) {
			html.append(row("td", DocumentUtil.getString(param, "fieldId"), DocumentUtil.getString(param, "fieldName"), DocumentUtil.getString(param, "fieldType"),
					DocumentUtil.getString(param, "in"), DocumentUtil.getString(param, "required"), DocumentUtil.getString(param, "defaultValue"),
					DocumentUtil.getString(param, "sampleValue"), DocumentUtil.getString(param, "tip")));
		}
		return table(html);
	}

	/**
	 * Every cell passes through HtmlUtils.htmlEscape, so a value such as List<String> shows as
	 * text instead of being read as markup.
	 */
	private static String row(String cellTag, String... cells) {
		StringBuilder row = new StringBuilder("<tr>");
		for (String cell : cells) {
			row.append('<').append(cellTag).append('>').append(HtmlUtils.htmlEscape(cell)).append("</").append(cellTag).append('>');
		}
		return row.append("</tr>\n").toString();
	}

	/**
	 * Each row already ends with a newline, so the rows are joined between the opening and closing
	 * tags as they are.
	 */
	private static String table(StringBuilder rows) {
		return "<table class=\"apiparams\">\n" + rows + "</table>\n";
	}
}
