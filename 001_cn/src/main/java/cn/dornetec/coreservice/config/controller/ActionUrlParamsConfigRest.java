package cn.dornetec.coreservice.config.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceResponseConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * Rest输入参数类定义
 */
@BeanConfig(appId = "core", beanId = "ActionUrlParamsConfigRest", beanName = "Rest输入参数服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class ActionUrlParamsConfigRest {

	/**
	 * DAO that every endpoint in this class uses to load and save an API configuration and to list
	 * its parameter and response settings.
	 */
	private IActionUrlConfigDao serviceDao;

	@RestConfig(configName = "分析JSON数据到API输出参数中", method = "POST", url = "/rest/core/services/outparams/parser")
	public DocAndView parserJsonToOutParamsDocs() throws Exception {
		String id = RequestUtil.getString("id");
		String jsonStr = RequestUtil.getString("jsonBody");
		P_ActionUrlConfigEntry actionConfig = serviceDao.getRestById(id);
		Document paramsDoc = DocumentUtil.json2doc(jsonStr);
		List<Document> outParamsDocs = parserParamsDoc(paramsDoc);
		// Replaces the whole output list, so earlier entries and any field names typed in for them
		// are dropped. Each re-import also gets fresh ids.
		actionConfig.setOutputParamsDocs(outParamsDocs);
		serviceDao.save(actionConfig, "手动修改", "从JSON中导入输出参数");
		return ViewUtil.getSuccessView("导入成功");
	}

	@RestConfig(configName = "分析JSON数据到API输入参数中", method = "POST", url = "/rest/core/services/inparams/parser")
	public DocAndView parserJsonToInParamsDocs() throws Exception {
		String id = RequestUtil.getString("id");
		String jsonStr = RequestUtil.getString("jsonBody");
		// Only a JSON object is imported. Anything else gets a success view that carries the error
		// text.
		if (!jsonStr.startsWith("{") || !jsonStr.endsWith("}")) {
			return ViewUtil.getSuccessView("JSON格式错误");
		}
		P_ActionUrlConfigEntry actionConfig = serviceDao.getRestById(id);
		Document paramsDoc = DocumentUtil.json2doc(jsonStr);
		List<Document> inParamsDocs = parserParamsDoc(paramsDoc);
		// Input parameters are stored as typed beans, while the output import above keeps plain
		// documents.
		List<P_ActionUrlParamsConfigEntry> paramBeans = DocumentUtil
				.docs2Beans(inParamsDocs, P_ActionUrlParamsConfigEntry.class);
		actionConfig.setParamsBeans(paramBeans);
		serviceDao.save(actionConfig, "手动修改", "从JSON中导入输入参数");
		return ViewUtil.getSuccessView("导入成功");
	}

	/**
	 * Recursively maps a JSON object to a list of field descriptors, one per key in key order.
	 * Each descriptor gets a new id, an empty fieldName and must=true. Nested objects recurse into
	 * "children". For example, {"user":{"age":3},"ok":true} yields user (Object) with child age
	 * (Number), then ok (Boolean) with a fieldValue.
	 */
	private List<Document> parserParamsDoc(Document paramsDoc) {
		List<Document> outParamsDocs = new ArrayList<Document>();
		for (String key : paramsDoc.keySet()) {
			Document fieldDoc = new Document();
			fieldDoc.put("fieldId", key);
			fieldDoc.put("fieldName", "");
			// A new id is made on every call, so parsing the same JSON twice never gives matching
			// ids.
			fieldDoc.put("id", DocumentUtil.getNewDocumentId());
			fieldDoc.put("must", true);
			Object value = paramsDoc.get(key);
			if (value instanceof Document) {
				fieldDoc.put("fieldType", "Object");
				fieldDoc.put("children", parserParamsDoc((Document) value));
			} else if (value instanceof List) {
				// The cast checks nothing; the element type is tested only by the instanceof test
				// below.
				List<Document> valueDocs = (List) value;
				fieldDoc.put("fieldType", "Array");
				// 只有对象数组才解析子字段
				if (valueDocs.size() > 0 && ((List<?>) value).get(0) instanceof Document) {
					fieldDoc.put("children", parserParamsDoc(valueDocs.get(0)));
				}
			} else {
				if (value instanceof String) {
					fieldDoc.put("fieldType", "String");
				} else if (value instanceof Boolean) {
					fieldDoc.put("fieldType", "Boolean");
				} else {
					// Every other value lands here, including integers, decimals and JSON null,
					// because null fails both instanceof tests.
					fieldDoc.put("fieldType", "Number");
				}
				fieldDoc.put("fieldValue",
						DocumentUtil.getString(paramsDoc, key));
			}
			outParamsDocs.add(fieldDoc);
		}
		return outParamsDocs;
	}

	@RestConfig(configName = "保存API服务的输出参数", method = "POST", url = "/rest/core/services/outparams/save")
	@Params({ @Param(id = "id", name = "API服务的唯一id", required = true),
			@Param(id = "paramsData", name = "输出参数JSON对像", required = true) })
	public DocAndView saveOutParams(String id, String paramsData)
			throws Exception {
		// paramsData must be a JSON array. It replaces the stored output parameters as documents,
		// without the descriptor building that the parser endpoints do.
		List<Document> paramDocs = JsonUtil.jsonArray2docs(paramsData);
		P_ActionUrlConfigEntry apiConfigObj = serviceDao.getRestById(id);
		apiConfigObj.setOutputParamsDocs(paramDocs);
		serviceDao.save(apiConfigObj, "手动修改", "WEB界面修改API输出参数");
		return ViewUtil.getSuccessView("保存成功!");
	}

	@RestConfig(configName = "查询API服务的输出参数", method = "GET", url = "/rest/core/services/outparams/list")
	@Params({ @Param(id = "id", name = "API服务的唯一id", required = true) })
	public DocAndView queryOutParams(String id) throws Exception {
		P_ActionUrlConfigEntry apiConfigObj = serviceDao.getRestById(id);
		return ViewUtil.getJsonView(apiConfigObj.getOutputParamsDocs());
	}

	@RestConfig(configName = "保存API服务的输入参数", method = "POST", url = "/rest/core/services/inparams/save")
	@Params({ @Param(id = "id", name = "API服务的唯一id", required = true),
			@Param(id = "paramsData", name = "输出参数JSON对像", required = true) })
	public DocAndView save(String id, String paramsData) throws Exception {
		// The array is bound straight to parameter beans and replaces the existing input parameter
		// list.
		List<P_ActionUrlParamsConfigEntry> paramBeans = JsonUtil
				.jsonArray2BeanArray(paramsData,
						P_ActionUrlParamsConfigEntry.class);
		P_ActionUrlConfigEntry apiConfigObj = serviceDao.getRestById(id);
		apiConfigObj.setParamsDocs(paramBeans);
		serviceDao.save(apiConfigObj, "手动修改", "WEB界面修改API输入参数");
		return ViewUtil.getSuccessView("保存成功!");
	}

	@RestConfig(configName = "列出API的所有输入参数配置", method = "GET", url = "/rest/core/services/inparams/list")
	@Params({ @Param(id = "id", name = "API服务的唯一id", required = true) })
	public DocAndView listInParamsConfigByServiceId() throws Exception {
		String id = RequestUtil.getString("id");
		List<P_ActionUrlParamsConfigEntry> paramsList = serviceDao
				.listUrlParamsConfigs(id);
		// The counter is incremented before each use, so the returned ids are positional: the
		// first entry gets "1002", the second "1003". This method does not save them.
		int i = 1001;
		for (P_ActionUrlParamsConfigEntry paramsItem : paramsList) {
			i++;
			paramsItem.setId(String.valueOf(i));
		}
		String jsonStr = JsonUtil.beans2Json(paramsList);
		return ViewUtil.getJsonView(jsonStr);
	}

	@RestConfig(configName = "列出API的所有输入输出参数注解", method = "GET", url = "/rest/core/services/inparams/annotation")
	@Params({ @Param(id = "configId", name = "Rest服务的唯一id", required = true) })
	public DocAndView listServiceAnnotationByServiceId(String configId)
			throws Exception {
		// Builds Java source text: the annotations for this REST configuration followed by a stub
		// method. The text is returned for display and is not applied anywhere.
		P_ActionUrlConfigEntry serviceObj = serviceDao.getRestById(configId);
		
		/* 组装自定义表集合 */
		String modelAnnotation = "";
		
		String modelId = serviceObj.getModelId();
		if (StringUtils.isNotBlank(modelId)) {
			modelAnnotation = "@RestModelId(value=\"" + modelId + "\")\n";
		}

		String asyncAnnotation = "";
		// A configuration that is not marked synchronous gets @RestAsync.
		if (!serviceObj.getSyncFlag()) {
			asyncAnnotation = "@RestAsync\n";
		}
		
		String restTransactionAnnotation = "";
		if (serviceObj.getTransaction()) {
			restTransactionAnnotation = "@RestTransaction\n";
		}
		
		
		/* 权限认证类型 */
		String restPermissionsAnnotation = "";
		// Any authType other than 1 is emitted as @RestAuthType("0"); a value of 1 emits nothing.
		if(serviceObj.getAuthType()!=1) {
			restPermissionsAnnotation = "@RestAuthType(\"0\")\n";
		}
		
		/* 请求报文配置 */
		String requestBodyAnnotation = "";
		if (serviceObj.getRequestBodyFlag()) {
			// The data type is upper-cased into a BodyDataType constant. For example, "array"
			// becomes "ARRAY" and then "JSONARRAY", and "object" becomes type=BodyDataType.OBJECT.
			String dataType = serviceObj.getRequestBodyDataType().toUpperCase();
			if(dataType.equalsIgnoreCase("ARRAY")) {
				dataType = "JSONARRAY";
			}
			dataType = "type=BodyDataType." + dataType;
			String requiredStr = "";
			if(serviceObj.getRequestBodyRequired()) {
				requiredStr = ",required=true";
			}
			String requestBodySchemaRef = serviceObj.getRequestBodySchemaRef();
			if (StringUtils.isNotBlank(requestBodySchemaRef)) {
				// A schema ref is resolved in this order: model id, then bean id, then class name.
				// For a class, only the simple name is kept, so "a.b.User" becomes "User".
				if (ModelDaoFactory.getModelConfig(requestBodySchemaRef) != null) {
					requestBodySchemaRef = ",modelId=\"" + requestBodySchemaRef + "\"";
				} else if (BeanContainer.getBeanConfig(requestBodySchemaRef) != null) {
					requestBodySchemaRef = ",beanId=\"" + requestBodySchemaRef + "\"";
				} else {
					// If there is no dot, lastIndexOf returns -1, so substring(0) keeps the whole
					// name.
					int spos = requestBodySchemaRef.lastIndexOf(".");
					requestBodySchemaRef = requestBodySchemaRef.substring(spos + 1,requestBodySchemaRef.length());
					requestBodySchemaRef = ",cls=\"" + requestBodySchemaRef + ".class\"";
				}
			}
			requestBodyAnnotation = "@RestRequestBody(" + dataType + requiredStr  + requestBodySchemaRef + ")\n";
		}

		/* 目录配置 */
		String categoryIdsAnnotation = "";
		String categoryIds = serviceObj.getCategoryId();
		if (StringUtils.isNotBlank(categoryIds)) {
			// Only one trailing comma is removed: "a,b," becomes "a,b", but "a,," becomes "a,".
			if (categoryIds.endsWith(",")) {
				categoryIds = categoryIds.substring(0, categoryIds.length() - 1);
			}
			categoryIdsAnnotation = "@RestCategoryIds(value=\"" + categoryIds + "\")\n";
		}

		String serviceConfigId = serviceObj.getConfigId();
		if (StringUtils.isNotBlank(serviceConfigId)) {
			// This segment carries its own trailing comma because it is placed between url and
			// configName in the @RestConfig text.
			serviceConfigId = "configId=\"" + serviceConfigId + "\",";
		} else {
			serviceConfigId = "";
		}

		String tags = serviceObj.getTags();
		if (StringUtils.isNotBlank(tags)) {
			if (tags.endsWith(",")) {
				tags = tags.substring(0, tags.length() - 1);
			}
			tags = ",tags=\"" + tags + "\"";
		} else {
			tags = "";
		}

		// For example, url "/x", configName "Demo", method "get" and no configId or tags give
		// @RestConfig(url = "/x",configName = "Demo",method = MethodType.GET).
		String restConfigStr = "@RestConfig(url = \""
				+ serviceObj.getMapUrl()
				+ "\","
				+ serviceConfigId
				+ "configName = \""
				+ serviceObj.getConfigName()
				+ "\","
				+ "method = MethodType."
				+ serviceObj.getMethodType().toUpperCase() + tags + ")\n";

		/* 响应编码 */
		List<P_ServiceResponseConfigEntry> responseCodeList = serviceDao
				.listResponseConfigs(configId);
		String responseCodeStr = "";
		for (P_ServiceResponseConfigEntry responseCodeObj : responseCodeList) {
			// Adds a comma before every entry except the first, so the list needs no
			// trailing-comma cleanup.
			if (StringUtils.isNotBlank(responseCodeStr)) {
				responseCodeStr = responseCodeStr + ",";
			}
			String dataType = responseCodeObj
					.getContentDataType().toUpperCase();
			// STRING content emits no type attribute. "ARRAY" is mapped to JSONARRAY, as for the
			// request body.
			if(dataType.equalsIgnoreCase("STRING")) {
				dataType = "";
			} else {
				if(dataType.equalsIgnoreCase("ARRAY")) {
					dataType = "JSONARRAY";
				}
				dataType = ",type=BodyDataType." + dataType;
			}
			String contentModel = responseCodeObj.getContentModelRef();
			if(StringUtils.isNotBlank(contentModel)) {
				// The content model ref is resolved in the same order as the request body schema:
				// model id, then bean id, then the simple class name.
				if (ModelDaoFactory.getModelConfig(contentModel) != null) {
					contentModel = ",modelId=\"" + contentModel + "\"";
				} else if (BeanContainer.getBeanConfig(contentModel) != null) {
					contentModel = ",beanId=\"" + contentModel + "\"";
				} else {
					int spos = contentModel.lastIndexOf(".");
					contentModel = contentModel.substring(spos + 1,contentModel.length());
					contentModel = ",cls=\"" + contentModel + ".class\"";
				}
			} else {
				contentModel = "";
			}
			String description = responseCodeObj.getDescription();
			if (StringUtils.isNotBlank(description)) {
				description = ",description=\"" + responseCodeObj.getDescription() + "\"";
			} else {
				description = "";
			}
			responseCodeStr += "\n\t@RestResponse(code = \""
					+ responseCodeObj.getCode()
					+ "\",message = \"" + responseCodeObj.getMessage()+ "\"" + dataType + contentModel + description + ")";
		}
		// With no response codes configured, @RestResponses is left out entirely.
		if (StringUtils.isNotBlank(responseCodeStr))
			responseCodeStr = "@RestResponses({" + responseCodeStr
					+ "\n})\n";

		/* 输入参数配置 */

		String methodParams = "";
		List<P_ActionUrlParamsConfigEntry> paramsList = serviceDao.listUrlParamsConfigs(configId);
		String paramsStr = "";
		for (P_ActionUrlParamsConfigEntry paramObj : paramsList) {
			// The method signature and the @Param list are built in step, one entry per configured
			// input parameter.
			if (StringUtils.isNotBlank(methodParams)) {
				methodParams = methodParams + ",";
			}
			String fieldType = paramObj.getFieldType();
			// Capitalises only the first letter, so "string" becomes "String". An empty fieldType
			// throws at substring(0, 1).
			fieldType = fieldType.substring(0, 1).toUpperCase() + fieldType.substring(1, fieldType.length());
			// The stub signature uses the capitalised type, while the @Param type below keeps the
			// stored spelling.
			methodParams = methodParams + fieldType + " " + paramObj.getFieldId();
			if (StringUtils.isNotBlank(paramsStr)) {
				paramsStr = paramsStr + ",";
			}
			paramsStr += "\n\t@Param(id = \""
					+ paramObj.getFieldId() + "\",name = \""
					+ paramObj.getFieldName() + "\","
					+ "type=\""  + paramObj.getFieldType() + "\",required="
					+ paramObj.getRequired();
			if (StringUtils.isNotBlank(paramObj.getSampleValue())) {
				paramsStr += ",sampleValue=\""
						+ paramObj.getSampleValue() + "\"";
			}
			if (StringUtils.isNotBlank(paramObj.getValidateBeanId())) {
				paramsStr += ",validateBeanId=\""
						+ paramObj.getValidateBeanId() + "\"";
			}
			
			if (StringUtils.isNotBlank(paramObj.getValidateBeanArgs())) {
				paramsStr += ",validateBeanArgs=\""
						+ paramObj.getValidateBeanArgs() + "\"";
			}
			
			if (StringUtils.isNotBlank(paramObj.getTip())) {
				paramsStr += ",tip=\""
						+ paramObj.getTip() + "\"";
			}

			// A zero enCode, maxLength or minLength is treated as unset and left out.
			if (paramObj.getEnCode() != 0) {
				paramsStr += ",enCode=" + paramObj.getEnCode();
			}

			//转义默认值中的双引号
			if (StringUtils.isNotBlank(paramObj.getDefaultValue())) {
				// Only the default value has its double quotes escaped. For example, say "hi"
				// becomes say \"hi\"; other values are inserted verbatim.
				paramsStr += ",defaultValue=\"" + paramObj.getDefaultValue().replace("\"", "\\\"") + "\"";
			}
			// "query" is the location left implicit, so only other locations such as a header or
			// path get in="...".
			if (!paramObj.getIn().equals("query")) {
				paramsStr += ",in=\"" + paramObj.getIn() + "\"";
			}

			if (StringUtils.isNotBlank(paramObj.getErrorCode())) {
				paramsStr += ",errorCode=\"" + paramObj.getErrorCode() + "\"";
			}
			if (paramObj.getMaxLength() != 0) {
				paramsStr += ",maxLength=" + paramObj.getMaxLength();
			}
			if (paramObj.getMinLength() != 0) {
				paramsStr += ",minLength=" + paramObj.getMinLength();
			}
			paramsStr += ")";
		}
		// Unlike @RestResponses, this is always emitted; with no parameters the text is
		// @Params({\n}).
		paramsStr = "@Params({" + paramsStr + "\n})\n";
		// Fixed output order: auth type, async, transaction, model id, categories, request body,
		// @RestConfig, @Params, then responses.
		String allAnnotationStr = restPermissionsAnnotation+
				asyncAnnotation + restTransactionAnnotation +
				modelAnnotation+ categoryIdsAnnotation + requestBodyAnnotation + restConfigStr
				+ paramsStr + responseCodeStr;
		
		String methodName = serviceObj.getBeanMethodName();
		if(StringUtils.isBlank(methodName)) {
			// A blank bean method name becomes " method" with a leading space, which gives "public
			// DocAndView  method(".
			methodName = " method";
		}
		
		String methodStr = "public DocAndView " + methodName + "(" + methodParams + ") throws Exception{\n return ViewUtil.getJsonView();\n}";
		
		allAnnotationStr += methodStr;
		
		Document doc = new Document();
		// The caller receives state=true and the full generated text under "paramsStr".
		doc.put("state", true);
		doc.put("paramsStr", allAnnotationStr);
		return ViewUtil.getJsonView(doc);
	}

}
