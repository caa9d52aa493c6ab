/*
 * Provides REST endpoints that edit and read the input and output parameter lists of a stored API
 * service definition, and one endpoint that renders a service definition as Java source text.
 * Every handler loads the service record by id through serviceDao; the writers replace one
 * parameter list and save the record with a change label. The JSON import endpoints pass the
 * parsed body to parserParamsDoc, which recursively turns each key into a field descriptor. The
 * annotation endpoint combines the service record with its response and parameter lists to build
 * annotation strings and a method stub.
 */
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

@BeanConfig(appId = "core",beanId = "ActionUrlParamsConfigRest",beanName = "Rest输入参数服务",
beanType = "Controller",autowired = true,singleton = true,hotMode = true)
public class ActionUrlParamsConfigRest {
	
	/**
	 * DAO that every handler uses for loading and saving service records; nothing in this class
	 * assigns it.
	 */
	private IActionUrlConfigDao serviceDao;
	/**
	 * 将JSON数据结构转换成参数字段配置项
	 * @return
	 */
	@RestConfig(configName = "分析JSON数据到API输出参数中",method = "POST",
			url = "/rest/core/services/outparams/parser")
	public DocAndView parserJsonToOutParamsDocs() throws Exception{
		// Both values come from the current request rather than from method arguments, so the
		// @Params declarations used by the other endpoints do not apply here.
		String id = RequestUtil.getString("id"); //Rest服务的id
		String jsonStr = RequestUtil.getString("jsonBody"); //Json字符串
		
		P_ActionUrlConfigEntry actionConfig = serviceDao.getRestById(id);
		Document paramsDoc = DocumentUtil.json2doc(jsonStr);
		// Field descriptors come straight from the sample JSON, so each one starts with an empty
		// fieldName and must set to true.
		List<Document> outParamsDocs = parserParamsDoc(paramsDoc);
		
		// Replaces the whole output parameter list; fields stored earlier are not merged with the
		// new ones.
		actionConfig.setOutputParamsDocs(outParamsDocs);
		serviceDao.save(actionConfig, "手动修改","从JSON中导入输出参数");
		return ViewUtil.getSuccessView("导入成功");
	}
	/**
	 * 将JSON数据结构转换成参数字段配置项
	 * @return
	 */
	@RestConfig(configName = "分析JSON数据到API输入参数中",method = "POST",
			url = "/rest/core/services/inparams/parser")
	public DocAndView parserJsonToInParamsDocs() throws Exception{
		String id = RequestUtil.getString("id"); //Rest服务的id
		String jsonStr = RequestUtil.getString("jsonBody"); //Json字符串
		// This is only a brace check on the raw text: a top-level JSON array or text wrapped in
		// spaces is turned away here, and the record is neither loaded nor saved.
		if(!jsonStr.startsWith("{") || !jsonStr.endsWith("}")){
			return ViewUtil.getSuccessView("JSON格式错误");
		}
		P_ActionUrlConfigEntry actionConfig = serviceDao.getRestById(id);
		Document paramsDoc = DocumentUtil.json2doc(jsonStr);
		List<Document> inParamsDocs = parserParamsDoc(paramsDoc);
		// Input parameters are stored as typed beans, so the generic descriptors are converted
		// before they are set, while the output side keeps plain Documents.
		List<P_ActionUrlParamsConfigEntry> paramBeans = DocumentUtil.docs2Beans(inParamsDocs, P_ActionUrlParamsConfigEntry.class);
		
		actionConfig.setParamsBeans(paramBeans);
		serviceDao.save(actionConfig, "手动修改","从JSON中导入输入参数");
		return  ViewUtil.getSuccessView("导入成功");
	}
	/**
	 * 将Json结构转换成文档
	 * @param paramsDoc
	 * @return
	 */
	private List<Document> parserParamsDoc(Document paramsDoc){
		// Builds one descriptor per key, in the key order of paramsDoc, and gives each a fresh id.
		List<Document> outParamsDocs = new ArrayList<Document>();
		for(String key: paramsDoc.keySet()){
			Document fieldDoc = new Document();
			fieldDoc.put("fieldId", key);
			fieldDoc.put("fieldName", "");
			fieldDoc.put("id", DocumentUtil.getNewDocumentId());
			fieldDoc.put("must", true);
			
			Object value = paramsDoc.get(key);
			if(value instanceof Document){
				//对象
				fieldDoc.put("fieldType", "Object");
				// Nested objects recurse, so {"a":{"b":1}} yields field a of type Object whose
				// children hold field b of type Number.
				fieldDoc.put("children", parserParamsDoc((Document)value));
			}else if(value instanceof List){
				//数组
				List<?> valueDocs = (List<?>)value;
				fieldDoc.put("fieldType", "Array");
				// Only the first element of an array describes its children; an empty array or an
				// array of scalars gets type Array with no children key.
				if(valueDocs.size() > 0 && valueDocs.get(0) instanceof Document){
					fieldDoc.put("children", parserParamsDoc((Document)valueDocs.get(0)));
				}
			}else{
				//非对象和数组
				if(value instanceof String){
					fieldDoc.put("fieldType", "String");
				}else if(value instanceof Boolean){
					fieldDoc.put("fieldType", "Boolean");
				}else{
					// Any value that is not a String or Boolean, including null, is typed Number.
					fieldDoc.put("fieldType", "Number");
				}
				// Only scalar fields carry a fieldValue; the sample value is stored as a string.
				fieldDoc.put("fieldValue", DocumentUtil.getString(paramsDoc, key));
			}
			outParamsDocs.add(fieldDoc);
		}
		return outParamsDocs;
	}
	/**
	 * 保存REST服务的输出参数
	 * @param id
	 * @param paramsData
	 * @return
	 */
	@RestConfig(configName = "保存API服务的输出参数",method = "POST",
			url = "/rest/core/services/outparams/save")
	@Params({@Param(id = "id",name = "API服务的唯一id",required = true),
		@Param(id = "paramsData",name = "输出参数JSON对像",required = true)
	})
	public DocAndView saveOutParams(String id,String paramsData) throws Exception{
		// paramsData must be a JSON array of parameter objects; it replaces the stored output list
		// as is, without any id or type handling.
		List<Document> paramDocs = JsonUtil.jsonArray2docs(paramsData);
		P_ActionUrlConfigEntry apiConfigObj = serviceDao.getRestById(id);
		apiConfigObj.setOutputParamsDocs(paramDocs);
		serviceDao.save(apiConfigObj,"手动修改","WEB界面修改API输出参数");
		return ViewUtil.getSuccessView("保存成功!");
	}
	//查询REST服务的输出参数
		@RestConfig(configName = "查询API服务的输出参数",method = "GET",
				url = "/rest/core/services/outparams/list")
		@Params(@Param(id = "id",name = "API服务的唯一id",required = true))
		public DocAndView queryOutParams(String id) throws Exception{
			P_ActionUrlConfigEntry apiConfigObj = serviceDao.getRestById(id);
			// Returns the stored output parameter Documents without changes, as the record holds
			// them.
			return ViewUtil.getJsonView(apiConfigObj.getOutputParamsDocs());
		}
	/**
	 * 保存REST服务的输入参数
	 * @param id
	 * @param paramsData
	 * @return
	 */
	@RestConfig(configName = "保存API服务的输入参数",method = "POST",
			url = "/rest/core/services/inparams/save")
	@Params({@Param(id = "id",name = "API服务的唯一id",required = true),
		@Param(id = "paramsData",name = "输出参数JSON对像",required = true)
	})
	public DocAndView save(String id,String paramsData) throws Exception{
		// Unlike the output side, input parameters are converted to P_ActionUrlParamsConfigEntry
		// beans before they are stored.
		List<P_ActionUrlParamsConfigEntry> paramBeans = JsonUtil.jsonArray2BeanArray(paramsData, P_ActionUrlParamsConfigEntry.class);
		P_ActionUrlConfigEntry apiConfigObj = serviceDao.getRestById(id);
		apiConfigObj.setParamsDocs(paramBeans);
		serviceDao.save(apiConfigObj,"手动修改","WEB界面修改API输入参数");
		return ViewUtil.getSuccessView("保存成功!");
	}
	/**
	 * 根据REST服务的id获取其所有参数配置信息
	 * @return
	 */
	@RestConfig(configName = "列出API的所有输入参数配置",method = "GET",
			url = "/rest/core/services/inparams/list")
	@Params(@Param(id = "id",name = "API服务的唯一id",required = true))
	public DocAndView listInParamsConfigByServiceId() throws Exception{
		// id is read from the request even though @Params also declares it.
		String id = RequestUtil.getString("id");
		List<P_ActionUrlParamsConfigEntry> paramsList = serviceDao.listUrlParamsConfigs(id);
		// Ids are replaced in the returned beans only, numbered in list order from 1002 because
		// the counter is incremented before use: three parameters get 1002, 1003 and 1004.
		int i = 1001;
		for(P_ActionUrlParamsConfigEntry paramsItem: paramsList){
			i++;
			paramsItem.setId(String.valueOf(i));
		}
		String jsonStr = JsonUtil.beans2Json(paramsList);
		return ViewUtil.getJsonView(jsonStr);
	}
	/**
	 * 列出API的所有输入输出参数注解
	 * @return
	 */
	@RestConfig(configName = "列出API的所有输入输出参数注解",method = "GET",
			url = "/rest/core/services/inparams/annotation")
	@Params(@Param(id = "configId",name = "Rest服务的唯一id",required = true))
	public DocAndView listServiceAnnotationByServiceId(String configId)throws Exception{
		P_ActionUrlConfigEntry serviceObj = serviceDao.getRestById(configId);
		
		String modelAnnotation = "";
		String modelId = serviceObj.getModelId();
		// Each optional annotation is an empty string or one line ending in a newline, so absent
		// features add no text to the joined result.
		if(StringUtils.isNotBlank(modelId)) modelAnnotation = "@RestModelId(value=\"" + modelId + "\")\n";
		
		String asyncAnnotation = "";
		if(!serviceObj.getSyncFlag()) asyncAnnotation = "@RestAsync\n";
		
		String restTransactionAnnotation = "";
		if(serviceObj.getTransaction()) restTransactionAnnotation = "@RestTransaction\n";
		
		String restPermissionsAnnotation = "";
		// Any auth type other than 1 emits @RestAuthType("0").
		if(serviceObj.getAuthType() != 1) restPermissionsAnnotation = "@RestAuthType(\"0\")\n";
		
		String requestBodyAnnotation = "";
		if(serviceObj.getRequestBodyFlag()){
			String dataType = serviceObj.getRequestBodyDataType().toUpperCase();
			// ARRAY is renamed because the body type constant is spelled JSONARRAY; other types
			// are only upper-cased, so "object" becomes BodyDataType.OBJECT.
			if(dataType.equalsIgnoreCase("ARRAY")) dataType = "JSONARRAY";
			dataType ="type=BodyDataType." + dataType;
			String requiredStr = "";
			if(serviceObj.getRequestBodyRequired()) requiredStr = ",required=true";
			
			String requestBodySchemaRef = serviceObj.getRequestBodySchemaRef();
			if(StringUtils.isNotBlank(requestBodySchemaRef)){
				// The schema reference is first looked up as a model id, then as a bean id, and
				// only when both fail is it treated as a class name.
				if(ModelDaoFactory.getModelConfig(requestBodySchemaRef) != null){
					requestBodySchemaRef = ",modelId=\"" + requestBodySchemaRef + "\"";
				}else if(BeanContainer.getBeanConfig(requestBodySchemaRef) !=null){
					requestBodySchemaRef = ",beanId=\"" + requestBodySchemaRef + "\"";
				}else{
					//只取简单类名
					int spos = requestBodySchemaRef.lastIndexOf(".");
					// Keeps the simple class name: "com.acme.Order" becomes "Order" and yields
					// cls="Order.class"; with no dot lastIndexOf gives -1, so the whole string is
					// kept.
					requestBodySchemaRef = requestBodySchemaRef.substring(spos + 1, requestBodySchemaRef.length());
					requestBodySchemaRef = ",cls=\"" + requestBodySchemaRef + ".class\"";
				}
			}
			requestBodyAnnotation = "@RestRequestBody(" + dataType + requiredStr + requestBodySchemaRef + ")\n";
		}
		
		String categoryIdsAnnotation = "";
		String categoryIds = serviceObj.getCategoryId();
		if(StringUtils.isNotBlank(categoryIds)){
			// One trailing comma is dropped, so "a,b," becomes "a,b".
			if(categoryIds.endsWith(","))
				categoryIds = categoryIds.substring(0,categoryIds.length() -1);
			categoryIdsAnnotation = "@RestCategoryIds(value=\"" + categoryIds + "\")\n" ;
		}
		
		String serviceConfigId = serviceObj.getConfigId();
		if(StringUtils.isNotBlank(serviceConfigId)){
			serviceConfigId = "configId=\"" + serviceConfigId + "\",";
		}else{
			serviceConfigId = "";
		}
		
		String tags = serviceObj.getTags();
		if(StringUtils.isNotBlank(tags)){
			if(tags.endsWith(","))
				tags = tags.substring(0,tags.length() -1);
			tags = ",tags=\"" + tags + "\"";
		}else{
			tags = "";
		}
		
		// With url "/a", configId "c1", name "N", method "get" and tags "t1," the result is
		// @RestConfig(url = "/a",configId="c1",configName = "N",method =
		// MethodType.GET,tags="t1").
		String restConfigStr = "@RestConfig(url = \"" + serviceObj.getMapUrl() + "\","
				+ serviceConfigId
				+ "configName = \"" + serviceObj.getConfigName() + "\"," + "method = MethodType." 
				+ serviceObj.getMethodType().toUpperCase() + tags + ")\n";
		
		//输出的响应码
		List<P_ServiceResponseConfigEntry> responseCodeList = serviceDao.listResponseConfigs(configId);
		String responseCodeStr = "";
		for(P_ServiceResponseConfigEntry responseCodeObj: responseCodeList){
			// A comma is added before every entry except the first, so the entries come out comma
			// separated.
			if(StringUtils.isNotBlank(responseCodeStr)) responseCodeStr +=",";
			String dataType = responseCodeObj.getContentDataType().toUpperCase();
			// A STRING content type emits no type attribute.
			if(dataType.equalsIgnoreCase("STRING")){
				// A STRING content type produces no type attribute at all.
				dataType = "";
			}else{
				if(dataType.equalsIgnoreCase("ARRAY")) dataType = "JSONARRAY";
				dataType = ",type=BodyDataType." + dataType;
			}
			String contentModel = responseCodeObj.getContentModelRef();
			if(StringUtils.isNotBlank(contentModel)){
				if(ModelDaoFactory.getModelConfig(contentModel)!= null){
					contentModel = ",modelId=\"" + contentModel + "\"";
				}else if(BeanContainer.getBeanConfig(contentModel)!=null){
					contentModel = ",beanId=\"" + contentModel+ "\"";
				}else{
					int spos = contentModel.lastIndexOf(".");
					contentModel = contentModel.substring(spos + 1, contentModel.length());
					contentModel = ",cls=\"" + contentModel +".class\"";
				}
			}else{
				contentModel = "";
			}
			String description = responseCodeObj.getDescription();
			if(StringUtils.isNotBlank(description)) {
				description = ",description=\"" + responseCodeObj.getDescription() +"\"";
			}else{
				description ="";
			}
			
			// Each response is placed on its own tab-indented line inside the @RestResponses list
			// that is built after the loop.
			responseCodeStr += "\n\t@RestResponse(code = \"" + responseCodeObj.getCode() + "\","
					+ "message = \"" + responseCodeObj.getMessage() + "\""
					+ dataType + contentModel + description + ")";
		}
		// The @RestResponses wrapper is emitted only when at least one response exists.
		if(StringUtils.isNotBlank(responseCodeStr)) responseCodeStr = "@RestResponses({" + responseCodeStr +"\n})\n";
		
		String methodParams = "";
		//输入的参数
		List<P_ActionUrlParamsConfigEntry> paramsList = serviceDao.listUrlParamsConfigs(configId);
		String paramsStr = "";
		for(P_ActionUrlParamsConfigEntry paramObj: paramsList){
			// methodParams and paramsStr are built in step, so the method signature and the @Param
			// list keep the same order.
			if(StringUtils.isNotBlank(methodParams)) methodParams += ",";
			String fieldType = paramObj.getFieldType();
			// Capitalizes the first letter, so "string" becomes "String"; an empty fieldType makes
			// substring(0,1) throw.
			fieldType = fieldType.substring(0,1).toUpperCase() + fieldType.substring(1, fieldType.length());
			methodParams += fieldType + " " + paramObj.getFieldId();
			
			if(StringUtils.isNotBlank(paramsStr)) paramsStr += ",";
			//拼装参数注解
			paramsStr += "\n\t@Param(id = \"" + paramObj.getFieldId() + "\"," + "name = \"" + paramObj.getFieldName()
							+ "\"," + "type=\"" + paramObj.getFieldType() + "\"," + "required=" + paramObj.getRequired();
			if(StringUtils.isNotBlank(paramObj.getSampleValue()))
				paramsStr += ",sampleValue=\"" + paramObj.getSampleValue() + "\"";
			
			if(StringUtils.isNotBlank(paramObj.getValidateBeanId()))
				paramsStr += ",validateBeanId=\"" + paramObj.getValidateBeanId() +"\"";
			if(StringUtils.isNotBlank(paramObj.getValidateBeanArgs()))
				paramsStr += ",validateBeanArgs=\"" + paramObj.getValidateBeanArgs() + "\"";
			if(StringUtils.isNotBlank(paramObj.getTip()))
				paramsStr += ",tip=\"" + paramObj.getTip() +"\"";
			if(paramObj.getEnCode()!=0)
				paramsStr += ",enCode=" + paramObj.getEnCode() ;
			if(StringUtils.isNotBlank(paramObj.getDefaultValue()))
				paramsStr +=",defaultValue=\"" + paramObj.getDefaultValue().replace("\"", "\\\"") + "\"";
			// query is the implied location, so in is written only for other values such as header
			// or body.
			if(!paramObj.getIn().equals("query"))
				paramsStr += ",in=\"" + paramObj.getIn() + "\"";
			if(StringUtils.isNotBlank(paramObj.getErrorCode()))
				paramsStr += ",errorCode=\"" + paramObj.getErrorCode() +"\"";
			if(paramObj.getMaxLength() != 0)
				paramsStr += ",maxLength=" + paramObj.getMaxLength();
			if(paramObj.getMinLength() != 0)
				paramsStr += ",minLength=" + paramObj.getMinLength();
			
			paramsStr += ")";
		}
		// Unlike @RestResponses, @Params is always emitted, giving "@Params({\n})\n" when the
		// service has no parameters.
		paramsStr = "@Params({" + paramsStr +"\n"+ "})\n";
		
		//合并所有注解
		String allAnnotationStr = restPermissionsAnnotation + asyncAnnotation + restTransactionAnnotation
								+ modelAnnotation + categoryIdsAnnotation+ requestBodyAnnotation + restConfigStr + paramsStr
								+ responseCodeStr; 
		//合并方法
		String methodName = serviceObj.getBeanMethodName();
		// A blank bean method name falls back to " method", leading space included.
		if(StringUtils.isBlank(methodName)) methodName = " method";
		// The stub always returns ViewUtil.getJsonView() whatever the service does; only the name
		// and parameters vary.
		String methodStr = "public DocAndView " + methodName + "(" + methodParams + ") throws Exception{\n return ViewUtil.getJsonView();\n}";
		allAnnotationStr += methodStr;
		Document doc = new Document();
		doc.put("state", true);
		doc.put("paramsStr", allAnnotationStr);
		// The caller receives state true and the generated source under paramsStr, for example
		// "@RestConfig(...)\n@Params({\n})\npublic DocAndView list() ...".
		return ViewUtil.getJsonView(doc);
	}
	
}
