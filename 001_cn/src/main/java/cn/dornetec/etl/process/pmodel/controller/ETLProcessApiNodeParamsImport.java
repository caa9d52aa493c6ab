/*
 * Turns a sample response body into a list of output parameters, one per JSON path found in it.
 * XML bodies are first converted to JSON and their paths rendered slash-separated, while JSON
 * bodies get paths prefixed with "$.".
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonPathUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.XmlUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "ETLProcessApiNodeParamsImport", beanName = "分析API节点的输出参数", beanType = "Controller")
public class ETLProcessApiNodeParamsImport {

	@RestConfig(configName = "自动分析JSON或XML获取输出参数", method = "POST", url = "/rest/etl/process/parseparams")
	public DocAndView parseExportParams() throws Exception {
		List<Document> returnDocs = new ArrayList<Document>();
		String jsonBody = RequestUtil.getString("body").trim();
		// A body wrapped in angle brackets is treated as XML; anything else is treated as JSON.
		if (jsonBody.startsWith("<") && jsonBody.endsWith(">")) {//XML
			jsonBody = XmlUtil.XmlToJson(jsonBody);
			List<String> jsonPaths = JsonPathUtil.getJsonPath(jsonBody);
			for (String path : jsonPaths) {
				Document doc = new Document();
				doc.put("id", DocumentUtil.getNewDocumentId());
				// The parameter id is the last dotted segment, falling back to the whole path when
				// it has no dot: "a.b.c" gives "c", while "name" stays "name".
				String paramsId = StringUtils.substringAfterLast(path, ".");
				if (StringUtils.isBlank(paramsId)) {
					paramsId = path;
				}
				//含有@符号的参数不放到返回列表里
				if(!path.contains("@")) {					
					doc.put("paramsId", paramsId);
					// Path "a.b.c" becomes "/a/b/c".
					doc.put("paramsValue", '/' + path.replace(".", "/"));
					returnDocs.add(doc);
				}
			}
		} else {//JSON
			// Only the JSON branch catches failures: the error becomes a single entry with
			// paramsId "error", appended after any entries already built, whereas XML failures
			// propagate.
			try {
				List<String> jsonPaths = JsonPathUtil.getJsonPath(jsonBody);
				for (String path : jsonPaths) {
					Document doc = new Document();
					returnDocs.add(doc);
					doc.put("id", DocumentUtil.getNewDocumentId());
					String paramsId = StringUtils.substringAfterLast(path, ".");
					if (StringUtils.isBlank(paramsId)) {
						paramsId = path;
					}
					doc.put("paramsId", paramsId);
					doc.put("paramsValue", '$' + "." + path);
				}
			} catch (Exception e) {
				Document doc = new Document();
				returnDocs.add(doc);
				doc.put("paramsId", "error");
				doc.put("paramsValue", e.getMessage());
				ExceptionUtil.log(e);
			}
		}
		return ViewUtil.getJsonView(returnDocs);
	}
}
