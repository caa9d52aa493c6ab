/*
 * Holds the settings of one REST API as a mutable bean. It says how the API is matched (mapUrl,
 * methodType) and which bean method serves it locally. For registered APIs it also says how the
 * call is forwarded to an HTTP, Dubbo or WebService backend, with headers, timeouts, retries and a
 * mock response. Every getter and setter stores or returns the field with no checks, so the
 * defaults set at declaration hold until a setter overwrites them. The input and response lists
 * each have a second accessor name, paramsBeans and responseBeans, that touches the same field.
 * fastjson annotations keep those names out of JSON output or input.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 一个REST服务(API)的配置,由@RestConfig扫描得到
 */
public class P_ActionUrlConfigEntry extends BaseEntry {

	private String configId;
	private String configName;
	/** 服务的url,可含{变量} */
	private String mapUrl;
	/** GET,POST,PUT,DELETE,*为所有方法 */
	private String methodType = "GET";
	private String beanId;
	/**
	 * beanId and beanMethodName together name the local bean method that handles the call. Both
	 * are plain strings and are not looked up here.
	 */
	private String beanMethodName;
	/** 1需要登录后的identitytoken,0匿名访问 */
	private int authType = 1;
	private String appId;
	/** 输入为请求体 */
	private boolean requestBodyFlag = false;
	/** 所属服务分类的nodeId,多个用逗号分隔 */
	private String categoryId = "";
	/**
	 * Starts at 1.0. parentId links a copied version back to its source, but nothing in this class
	 * changes the version.
	 */
	private String version = "1.0";
	/** 复制(新版本)时为原API的id */
	private String parentId;
	/** 标签,多个用逗号分隔 */
	private String tags = "";
	private String modelId;
	/** false时为异步执行 */
	private boolean syncFlag = true;
	/**
	 * transaction has no initializer, so it starts false.
	 */
	private boolean transaction;
	/**
	 * Defaults to json. requestBodyRequired, requestBodySchemaRef and requestBodySampleStr
	 * describe the same request body and start as false, null and null.
	 */
	private String requestBodyDataType = "json";
	private boolean requestBodyRequired;
	private String requestBodySchemaRef;
	private String requestBodySampleStr;
	/** 成功输出示例 */
	private String responseSample;
	/** 失败输出示例 */
	private String failResponseSample;
	/** 输入参数 */
	private List<P_ActionUrlParamsConfigEntry> paramsDocs = new ArrayList<P_ActionUrlParamsConfigEntry>();
	/** 输出参数 */
	private List<Document> outputParamsDocs = new ArrayList<Document>();
	/** 响应编码 */
	private List<P_ServiceResponseConfigEntry> responseDocs = new ArrayList<P_ServiceResponseConfigEntry>();
	/** 2为调试(输出转发的详细日志) */
	private String state = "1";
	/** 后端出错时返回的模拟响应配置 */
	private String mockResponseConfigId;
	/** 注册API转发的后端地址,可含${变量};多个地址用逗号分隔 */
	private String backendUrl;
	/** 转发的请求方法,*为与请求一致 */
	private String backendMethod = "*";
	/** 后端请求参数类型:1与请求一致,2只发URL参数,3JSON请求体(可用backendRequestBodyTemplate),4字节流 */
	private int backendParamType = 1;
	/**
	 * Matters only for backendParamType 3, per the comment on that field. Starts null.
	 */
	private String backendRequestBodyTemplate;
	/** 转发超时(毫秒),0为默认 */
	private int backendConnectTimeout;
	/** 0不透传请求头 */
	private int backendHaderTransparent = 1;
	/** 请求头的处理:JSON数组,每项headerId、headerValue、headerType(DELETE,COPY,OVER,BASIC) */
	private String backendHeaderParams;
	/**
	 * Starts false, so the backend response is not flagged for byte streaming unless set.
	 */
	private boolean backendResponseBodyStreamFlag;
	/** 绑定的网关后端服务配置id,serviceName#服务名称表示按服务名称 */
	private String bindServicesConfigId;
	/** 负载均衡配置id */
	private String loadBalanceId;
	/** 转发结果的响应类型(RestToWebService) */
	private String consumes = "application/json;charset=UTF-8";
	/** 转发结果的响应类型,*为后端的响应头 */
	private String produces = "*";
	/** 后端调用失败后的重试次数 */
	private int retryNum;
	/** 重试前等待的毫秒数 */
	private int retrySleep;
	/** Dubbo转发: 应用名、注册中心地址(zookeeper://host:port)、接口、方法、参数类型(逗号分隔)、版本 */
	private String dubboApplicationName;
	/**
	 * dubboZookeeper through dubboVersion start null. They matter only when the API forwards over
	 * Dubbo, as listed in the comment above.
	 */
	private String dubboZookeeper;
	private String dubboInterface;
	private String dubboMethodName;
	private String dubboParamsType;
	private String dubboVersion;
	/** WebService转发: wsdl地址、wsdl文档、请求体模板及其填充方式、返回模板及其填充方式 */
	private String webServiceWsdlUrl;
	/**
	 * Starts as an empty string, not null, as do webServiceRequestBody and webServiceResponseBody.
	 * Readers of these three see a null only after a setter stores one.
	 */
	private String webServiceWsdlDocument = "";
	private String webServiceRequestBody = "";
	/** true时以请求体发送,否则为表单参数 */
	private boolean webServiceRequestBodyFlag;
	/**
	 * Both XML fill types start at 1. This class does not define what each number means.
	 */
	private int webServiceRequestXmlFillType = 1;
	/** 透传请求的XML */
	private boolean webServiceRequestXmlFlag;
	private String webServiceResponseBody = "";
	private int webServiceResponseXmlFillType = 1;
	/** 透传响应的XML */
	private boolean webServiceResponseXmlFlag;
	/** 响应XML中转为JSON的节点 */
	private String webServiceXmlSubNode;
	/**
	 * processId through scsPlugConfig have no initializer, so the strings start null and logType
	 * starts 0.
	 */
	private String processId;
	private String extAttribute;
	private String configType;
	private String effectiveUser;
	private int logType;
	private String remark;
	private String scsPlugConfig;
	/** 数据模型服务的过滤条件(MongoDB为返回Bson的脚本,关系数据库为SQL的where条件) */
	private String filters;
	/** SQL配置服务所执行的SQL配置的configId */
	private String sqlConfigId;
	/** 业务视图服务的视图(数据模型)id */
	private String viewId;

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	/**
	 * The url may contain {name} placeholders. It is kept exactly as given, so matching against it
	 * happens outside this class.
	 */
	public String getMapUrl() {
		return mapUrl;
	}

	public void setMapUrl(String mapUrl) {
		this.mapUrl = mapUrl;
	}

	public String getMethodType() {
		return methodType;
	}

	/**
	 * Accepts any string; case is not normalized, so get and GET are stored as different values.
	 */
	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

	public String getBeanMethodName() {
		return beanMethodName;
	}

	public void setBeanMethodName(String beanMethodName) {
		this.beanMethodName = beanMethodName;
	}

	/**
	 * 1 by default, so a new entry needs a login token unless it is set to 0.
	 */
	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * The boolean getter uses the get prefix rather than is, which still exposes the property
	 * requestBodyFlag to bean tools and fastjson.
	 */
	public boolean getRequestBodyFlag() {
		return requestBodyFlag;
	}

	public void setRequestBodyFlag(boolean requestBodyFlag) {
		this.requestBodyFlag = requestBodyFlag;
	}

	/**
	 * A comma-separated list of category nodeIds, empty rather than null by default. tags uses the
	 * same form, for example "a,b".
	 */
	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public boolean getSyncFlag() {
		return syncFlag;
	}

	public void setSyncFlag(boolean syncFlag) {
		this.syncFlag = syncFlag;
	}

	public boolean getTransaction() {
		return transaction;
	}

	public void setTransaction(boolean transaction) {
		this.transaction = transaction;
	}

	public String getRequestBodyDataType() {
		return requestBodyDataType;
	}

	public void setRequestBodyDataType(String requestBodyDataType) {
		this.requestBodyDataType = requestBodyDataType;
	}

	public boolean getRequestBodyRequired() {
		return requestBodyRequired;
	}

	public void setRequestBodyRequired(boolean requestBodyRequired) {
		this.requestBodyRequired = requestBodyRequired;
	}

	public String getRequestBodySchemaRef() {
		return requestBodySchemaRef;
	}

	public void setRequestBodySchemaRef(String requestBodySchemaRef) {
		this.requestBodySchemaRef = requestBodySchemaRef;
	}

	public String getRequestBodySampleStr() {
		return requestBodySampleStr;
	}

	public void setRequestBodySampleStr(String requestBodySampleStr) {
		this.requestBodySampleStr = requestBodySampleStr;
	}

	public String getResponseSample() {
		return responseSample;
	}

	public void setResponseSample(String responseSample) {
		this.responseSample = responseSample;
	}

	public String getFailResponseSample() {
		return failResponseSample;
	}

	public void setFailResponseSample(String failResponseSample) {
		this.failResponseSample = failResponseSample;
	}

	/**
	 * Returns the live list, not a copy, so a caller that adds to it changes this entry.
	 */
	public List<P_ActionUrlParamsConfigEntry> getParamsDocs() {
		return paramsDocs;
	}

	/**
	 * Stores the given list as is. Passing null replaces the empty default, and afterwards both
	 * getParamsDocs() and getParamsBeans() return null.
	 */
	public void setParamsDocs(List<P_ActionUrlParamsConfigEntry> paramsDocs) {
		this.paramsDocs = paramsDocs;
	}

	/**
	 * Each element is a raw BSON Document, unlike the typed lists beside it. The list itself is
	 * returned, not a copy.
	 */
	public List<Document> getOutputParamsDocs() {
		return outputParamsDocs;
	}

	public void setOutputParamsDocs(List<Document> outputParamsDocs) {
		this.outputParamsDocs = outputParamsDocs;
	}

	/**
	 * Returns the live responseDocs list, which setResponseBeans also writes.
	 */
	public List<P_ServiceResponseConfigEntry> getResponseDocs() {
		return responseDocs;
	}

	public void setResponseDocs(List<P_ServiceResponseConfigEntry> responseDocs) {
		this.responseDocs = responseDocs;
	}

	/** 输入参数,同paramsDocs */
	@JSONField(serialize = false)
	public List<P_ActionUrlParamsConfigEntry> getParamsBeans() {
		// Alias of getParamsDocs over the same field. serialize=false keeps fastjson from writing
		// the list a second time under the name paramsBeans.
		return paramsDocs;
	}

	/**
	 * Writes paramsDocs under another name. With deserialize=false, fastjson fills the list only
	 * through setParamsDocs, so a paramsBeans key in input is not used.
	 */
	@JSONField(deserialize = false)
	public void setParamsBeans(List<P_ActionUrlParamsConfigEntry> paramsBeans) {
		this.paramsDocs = paramsBeans;
	}

	/** 响应编码,同responseDocs */
	@JSONField(deserialize = false)
	public void setResponseBeans(List<P_ServiceResponseConfigEntry> responseBeans) {
		// Setter-only alias of setResponseDocs, with no matching getter. With deserialize=false, a
		// responseBeans key in JSON input is not used.
		this.responseDocs = responseBeans;
	}

	/**
	 * A string, not a number, defaulting to "1". Only 2 is given a meaning by the field comment.
	 */
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getMockResponseConfigId() {
		return mockResponseConfigId;
	}

	public void setMockResponseConfigId(String mockResponseConfigId) {
		this.mockResponseConfigId = mockResponseConfigId;
	}

	/**
	 * May hold several comma-separated addresses and ${...} variables. The value is stored raw.
	 */
	public String getBackendUrl() {
		return backendUrl;
	}

	public void setBackendUrl(String backendUrl) {
		this.backendUrl = backendUrl;
	}

	/**
	 * The default * makes the forward reuse the incoming request's method.
	 */
	public String getBackendMethod() {
		return backendMethod;
	}

	public void setBackendMethod(String backendMethod) {
		this.backendMethod = backendMethod;
	}

	/**
	 * Values 1 to 4 choose how parameters reach the backend. The setter accepts any int without
	 * checking the range.
	 */
	public int getBackendParamType() {
		return backendParamType;
	}

	public void setBackendParamType(int backendParamType) {
		this.backendParamType = backendParamType;
	}

	public String getBackendRequestBodyTemplate() {
		return backendRequestBodyTemplate;
	}

	public void setBackendRequestBodyTemplate(String backendRequestBodyTemplate) {
		this.backendRequestBodyTemplate = backendRequestBodyTemplate;
	}

	public int getBackendConnectTimeout() {
		return backendConnectTimeout;
	}

	/**
	 * Any int is accepted, and negative values are not rejected here.
	 */
	public void setBackendConnectTimeout(int backendConnectTimeout) {
		this.backendConnectTimeout = backendConnectTimeout;
	}

	/**
	 * Field and accessors are all spelled Hader, so backendHaderTransparent is the bean and JSON
	 * property name. Renaming only one side would break that binding.
	 */
	public int getBackendHaderTransparent() {
		return backendHaderTransparent;
	}

	public void setBackendHaderTransparent(int backendHaderTransparent) {
		this.backendHaderTransparent = backendHaderTransparent;
	}

	/**
	 * The header rules are kept as an unparsed JSON array string, so malformed JSON is not caught
	 * here.
	 */
	public String getBackendHeaderParams() {
		return backendHeaderParams;
	}

	public void setBackendHeaderParams(String backendHeaderParams) {
		this.backendHeaderParams = backendHeaderParams;
	}

	public boolean getBackendResponseBodyStreamFlag() {
		return backendResponseBodyStreamFlag;
	}

	public void setBackendResponseBodyStreamFlag(boolean backendResponseBodyStreamFlag) {
		this.backendResponseBodyStreamFlag = backendResponseBodyStreamFlag;
	}

	/**
	 * Same form as P_GatewayRouterConfig.bindServicesConfigId: either a plain id, or serviceName#
	 * followed by a service name.
	 */
	public String getBindServicesConfigId() {
		return bindServicesConfigId;
	}

	public void setBindServicesConfigId(String bindServicesConfigId) {
		this.bindServicesConfigId = bindServicesConfigId;
	}

	public String getLoadBalanceId() {
		return loadBalanceId;
	}

	public void setLoadBalanceId(String loadBalanceId) {
		this.loadBalanceId = loadBalanceId;
	}

	public String getConsumes() {
		return consumes;
	}

	public void setConsumes(String consumes) {
		this.consumes = consumes;
	}

	/**
	 * The default * takes the backend's response type, while consumes defaults to JSON in UTF-8.
	 */
	public String getProduces() {
		return produces;
	}

	public void setProduces(String produces) {
		this.produces = produces;
	}

	/**
	 * retryNum and retrySleep both start at 0, so no retry is configured by default.
	 */
	public int getRetryNum() {
		return retryNum;
	}

	public void setRetryNum(int retryNum) {
		this.retryNum = retryNum;
	}

	public int getRetrySleep() {
		return retrySleep;
	}

	public void setRetrySleep(int retrySleep) {
		this.retrySleep = retrySleep;
	}

	public String getDubboApplicationName() {
		return dubboApplicationName;
	}

	public void setDubboApplicationName(String dubboApplicationName) {
		this.dubboApplicationName = dubboApplicationName;
	}

	public String getDubboZookeeper() {
		return dubboZookeeper;
	}

	public void setDubboZookeeper(String dubboZookeeper) {
		this.dubboZookeeper = dubboZookeeper;
	}

	public String getDubboInterface() {
		return dubboInterface;
	}

	public void setDubboInterface(String dubboInterface) {
		this.dubboInterface = dubboInterface;
	}

	public String getDubboMethodName() {
		return dubboMethodName;
	}

	public void setDubboMethodName(String dubboMethodName) {
		this.dubboMethodName = dubboMethodName;
	}

	public String getDubboParamsType() {
		return dubboParamsType;
	}

	public void setDubboParamsType(String dubboParamsType) {
		this.dubboParamsType = dubboParamsType;
	}

	public String getDubboVersion() {
		return dubboVersion;
	}

	public void setDubboVersion(String dubboVersion) {
		this.dubboVersion = dubboVersion;
	}

	public String getWebServiceWsdlUrl() {
		return webServiceWsdlUrl;
	}

	public void setWebServiceWsdlUrl(String webServiceWsdlUrl) {
		this.webServiceWsdlUrl = webServiceWsdlUrl;
	}

	public String getWebServiceWsdlDocument() {
		return webServiceWsdlDocument;
	}

	public void setWebServiceWsdlDocument(String webServiceWsdlDocument) {
		this.webServiceWsdlDocument = webServiceWsdlDocument;
	}

	public String getWebServiceRequestBody() {
		return webServiceRequestBody;
	}

	public void setWebServiceRequestBody(String webServiceRequestBody) {
		this.webServiceRequestBody = webServiceRequestBody;
	}

	/**
	 * true sends the WebService request as a body and false as form parameters. The default is
	 * false.
	 */
	public boolean getWebServiceRequestBodyFlag() {
		return webServiceRequestBodyFlag;
	}

	public void setWebServiceRequestBodyFlag(boolean webServiceRequestBodyFlag) {
		this.webServiceRequestBodyFlag = webServiceRequestBodyFlag;
	}

	public int getWebServiceRequestXmlFillType() {
		return webServiceRequestXmlFillType;
	}

	public void setWebServiceRequestXmlFillType(int webServiceRequestXmlFillType) {
		this.webServiceRequestXmlFillType = webServiceRequestXmlFillType;
	}

	public boolean getWebServiceRequestXmlFlag() {
		return webServiceRequestXmlFlag;
	}

	public void setWebServiceRequestXmlFlag(boolean webServiceRequestXmlFlag) {
		this.webServiceRequestXmlFlag = webServiceRequestXmlFlag;
	}

	public String getWebServiceResponseBody() {
		return webServiceResponseBody;
	}

	public void setWebServiceResponseBody(String webServiceResponseBody) {
		this.webServiceResponseBody = webServiceResponseBody;
	}

	public int getWebServiceResponseXmlFillType() {
		return webServiceResponseXmlFillType;
	}

	public void setWebServiceResponseXmlFillType(int webServiceResponseXmlFillType) {
		this.webServiceResponseXmlFillType = webServiceResponseXmlFillType;
	}

	public boolean getWebServiceResponseXmlFlag() {
		return webServiceResponseXmlFlag;
	}

	public void setWebServiceResponseXmlFlag(boolean webServiceResponseXmlFlag) {
		this.webServiceResponseXmlFlag = webServiceResponseXmlFlag;
	}

	/**
	 * Names the node of the response XML that is turned into JSON. It is null until set.
	 */
	public String getWebServiceXmlSubNode() {
		return webServiceXmlSubNode;
	}

	public void setWebServiceXmlSubNode(String webServiceXmlSubNode) {
		this.webServiceXmlSubNode = webServiceXmlSubNode;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getExtAttribute() {
		return extAttribute;
	}

	public void setExtAttribute(String extAttribute) {
		this.extAttribute = extAttribute;
	}

	public String getConfigType() {
		return configType;
	}

	public void setConfigType(String configType) {
		this.configType = configType;
	}

	public String getEffectiveUser() {
		return effectiveUser;
	}

	public void setEffectiveUser(String effectiveUser) {
		this.effectiveUser = effectiveUser;
	}

	public int getLogType() {
		return logType;
	}

	public void setLogType(int logType) {
		this.logType = logType;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getScsPlugConfig() {
		return scsPlugConfig;
	}

	public void setScsPlugConfig(String scsPlugConfig) {
		this.scsPlugConfig = scsPlugConfig;
	}

	/**
	 * For MongoDB this holds a script and for relational stores a SQL where clause. Neither is
	 * checked here.
	 */
	public String getFilters() {
		return filters;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}

	public String getSqlConfigId() {
		return sqlConfigId;
	}

	public void setSqlConfigId(String sqlConfigId) {
		this.sqlConfigId = sqlConfigId;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}
}
