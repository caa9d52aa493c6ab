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
	private String beanMethodName;
	/** 1需要登录后的identitytoken,0匿名访问 */
	private int authType = 1;
	private String appId;
	/** 输入为请求体 */
	private boolean requestBodyFlag = false;
	/** 所属服务分类的nodeId,多个用逗号分隔 */
	private String categoryId = "";
	private String version = "1.0";
	/** 复制(新版本)时为原API的id */
	private String parentId;
	/** 标签,多个用逗号分隔 */
	private String tags;
	private String modelId;
	/** false时为异步执行 */
	private boolean syncFlag = true;
	private boolean transaction;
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

	public String getMapUrl() {
		return mapUrl;
	}

	public void setMapUrl(String mapUrl) {
		this.mapUrl = mapUrl;
	}

	public String getMethodType() {
		return methodType;
	}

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

	public boolean getRequestBodyFlag() {
		return requestBodyFlag;
	}

	public void setRequestBodyFlag(boolean requestBodyFlag) {
		this.requestBodyFlag = requestBodyFlag;
	}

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

	public List<P_ActionUrlParamsConfigEntry> getParamsDocs() {
		return paramsDocs;
	}

	public void setParamsDocs(List<P_ActionUrlParamsConfigEntry> paramsDocs) {
		this.paramsDocs = paramsDocs;
	}

	public List<Document> getOutputParamsDocs() {
		return outputParamsDocs;
	}

	public void setOutputParamsDocs(List<Document> outputParamsDocs) {
		this.outputParamsDocs = outputParamsDocs;
	}

	public List<P_ServiceResponseConfigEntry> getResponseDocs() {
		return responseDocs;
	}

	public void setResponseDocs(List<P_ServiceResponseConfigEntry> responseDocs) {
		this.responseDocs = responseDocs;
	}

	/** 输入参数,同paramsDocs */
	@JSONField(serialize = false)
	public List<P_ActionUrlParamsConfigEntry> getParamsBeans() {
		return paramsDocs;
	}

	@JSONField(deserialize = false)
	public void setParamsBeans(List<P_ActionUrlParamsConfigEntry> paramsBeans) {
		this.paramsDocs = paramsBeans;
	}

	/** 响应编码,同responseDocs */
	@JSONField(deserialize = false)
	public void setResponseBeans(List<P_ServiceResponseConfigEntry> responseBeans) {
		this.responseDocs = responseBeans;
	}
}
