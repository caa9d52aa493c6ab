/*
 * Forwards an HTTP call to a Dubbo service through a generic reference. The interface, method,
 * registry and parameter types come from the API configuration held by AppContext.
 * callDubboService wraps forwardDubbo, and when that throws it answers with a stored mock response
 * if the API names one, or else with an error view. forwardDubbo builds or reuses a cached
 * GenericService and assembles arguments from the context document or a JSON body. It then invokes
 * the method and renders the result as a JSON or plain-text view.
 */
package cn.dornetec.gateway.dispatcher.forward;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.mock.dao.IMockResponseConfigDao;
import cn.dornetec.framework.mock.model.P_MockResponseConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.rpc.service.GenericService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId="base",beanId="DubboForwardRest",beanName="注册Dubbo服务转发",beanType="Controller",autowired=true,singleton=true, hotMode=true)
public class DubboForwardRest {

    /**
     * Read only in the failure fallback, to load the mock response by id.
     */
    private IMockResponseConfigDao responseConfigDao;
    /**
     * Shared by all requests and keyed by registry, application, interface, version, timeout and
     * load-balance id, so each distinct combination creates one reference that is reused
     * afterwards.
     */
    private static final ConcurrentHashMap<String, GenericService> GENERIC_SERVICE_CACHE = new ConcurrentHashMap<String, GenericService>();
		@RestHelp(value="转发HTTP请求到Dubbo接口")
    public DocAndView callDubboService() throws Exception {
		DocAndView dv = null;
		try {
			// Error views that forwardDubbo returns for bad input are normal results, so only
			// thrown exceptions reach the mock fallback.
			dv = forwardDubbo();
		}catch(Exception e) {
			ExceptionUtil.log(e);
			// 如果需要走Mock数据
			String mockConfigId = AppContext.getServiceConfig().getMockResponseConfigId();
			if(StringUtils.isNotBlank(mockConfigId)) {
				String mockResponseConfigId = AppContext.getServiceConfig().getMockResponseConfigId();
				// 通过ID获取Mock数据配置
				P_MockResponseConfigEntry mockResponseConfigObj = responseConfigDao.getById(mockResponseConfigId);
				if (mockResponseConfigObj == null) {
					dv = ViewUtil.getErrorView("本接口指定的模拟响应配置不存在,请在API配置中重新选择!");
				} else {
					String responseBody = mockResponseConfigObj.getResponseBody();
					dv = ViewUtil.getJsonView(responseBody);
				}
			}else {
				dv = ViewUtil.getErrorView("调用后端API时出错:" + e.getMessage(), 500, 500);
			}
		}
		return dv;
    }
    
	private DocAndView forwardDubbo() throws Exception {
		P_ActionUrlConfigEntry actionUrlConfigEntry = AppContext.getServiceConfig();
		String loadBalanceId = actionUrlConfigEntry.getLoadBalanceId();
		int connectionTimeOut = 0;
		String applicationName = "";
		String zookeeper = "";
		String interfacePath = "";
		String methodName = "";
		String paramsType = "";
		connectionTimeOut = actionUrlConfigEntry.getBackendConnectTimeout();
		applicationName = actionUrlConfigEntry.getDubboApplicationName();
		zookeeper = actionUrlConfigEntry.getDubboZookeeper();
		interfacePath = actionUrlConfigEntry.getDubboInterface();
		methodName = actionUrlConfigEntry.getDubboMethodName();
		paramsType = actionUrlConfigEntry.getDubboParamsType();
		// Placeholders in the registry address and application name are filled from the request's
		// context document, so one API entry can reach different registries per request.
		zookeeper = DocumentUtil.replaceParams(zookeeper,RequestUtil.getContextDocument()) ;
		applicationName = DocumentUtil.replaceParams(applicationName,RequestUtil.getContextDocument()) ;
		String version = actionUrlConfigEntry.getDubboVersion();
		if(AppContext.getDebug()) {
			LogUtil.debug("调试", "Dubbo服务名:"+applicationName);
			LogUtil.debug("调试", "注册中心地址:"+zookeeper);
			LogUtil.debug("调试", "接口地址:"+interfacePath);
			LogUtil.debug("调试", "调用方法:"+methodName);
		}
		// 应用服务名
		ApplicationConfig application = new ApplicationConfig();
		application.setName(applicationName);
		// 注册中心地址
		RegistryConfig registry = new RegistryConfig();
		registry.setAddress(zookeeper);
		// With check disabled, an unreachable registry does not fail creation of the reference.
		registry.setCheck(false);
		application.setRegistry(registry);
		// 接口地址
		@SuppressWarnings("rawtypes")
		ReferenceConfig<GenericService> reference = new ReferenceConfig();
		reference.setInterface(interfacePath);
		if(StringUtils.isNotBlank(version))
		reference.setVersion(version);
		// Generic mode calls the service without its interface classes on this classpath, passing
		// arguments and results as maps and simple values.
		reference.setGeneric(true);
		reference.setTimeout(connectionTimeOut);
		reference.setApplication(application);
		if(StringUtils.isNotBlank(loadBalanceId))
		reference.setLoadbalance(loadBalanceId);
		// Method name and parameter types are left out because one generic reference serves every
		// method of the interface. A null version becomes the text "null" in the key.
		String referenceKey = zookeeper + "|" + applicationName + "|" + interfacePath + "|" + version + "|" + connectionTimeOut + "|" + loadBalanceId;
		GenericService genericService = GENERIC_SERVICE_CACHE.get(referenceKey);
		if(genericService == null) {
			// The config objects above are built on every call, but get() runs only on a cache
			// miss. When two threads race, the loser destroys its own reference and uses the
			// cached one, so exactly one reference stays per key.
			genericService = reference.get();
			GenericService existing = GENERIC_SERVICE_CACHE.putIfAbsent(referenceKey, genericService);
			if(existing != null) {
				reference.destroy();
				genericService = existing;
			}
		}
		if(paramsType == null) paramsType = "";
		// Type names are comma-separated in method order. Empty pieces are dropped, so a blank
		// setting gives no types.
		String[] parameterTypes = StringUtils.split(paramsType,",");
		List<Object> methodParamValues = new ArrayList<Object>();
		Object[] paramsValues = new Object[]{};
		List<P_ActionUrlParamsConfigEntry> paramConfigs = actionUrlConfigEntry.getParamsBeans();
		if(actionUrlConfigEntry.getRequestBodyFlag() == false ) {
			// Arguments follow the order of the parameter configs, each read by fieldId from the
			// context document. A missing field is passed as null.
			for(P_ActionUrlParamsConfigEntry paramConfig:paramConfigs) {
				String fieldId = paramConfig.getFieldId();
				paramConfig.getMapFieldId();
				Object fieldValue = RequestUtil.getContextDocument().get(fieldId);
				methodParamValues.add(fieldValue);
			}
		}else {
			// 如果传入的body是一个JSON字符串
			String bodyJsonStr = AppContext.getRequestBody().trim();
			// 先验证请求序列化JSON格式是否正确
			if(!bodyJsonStr.startsWith("{") || !bodyJsonStr.endsWith("}")) {
				return ViewUtil.getErrorView("RequestBody必须是一个Json字符串格式{a:1,b:2}");
			}
			Document requestBodyDocument =JsonUtil.json2doc(bodyJsonStr);
			// 没有配置传入请求参数，默认是传入Document类型
			if(paramConfigs.size() == 0) {
				Map<String,Object> paramMap = new HashMap<String,Object>();
				paramMap.putAll(requestBodyDocument);
				methodParamValues.add(paramMap);
			}else {
				// 验证传入参数类型是否与传入值的个数相等
				if(parameterTypes.length != paramConfigs.size()) {
					return ViewUtil.getErrorView("Dubbo接口中配置的参数类型与API的输入参数个数不相等!");
				}
				for(P_ActionUrlParamsConfigEntry paramConfig:paramConfigs) {
					String fieldId = paramConfig.getFieldId();
					paramConfig.getMapFieldId();
					Object fieldValue = requestBodyDocument.get(fieldId);
					// 如果类型为Document
					if(fieldValue instanceof Document) {
						Map<String,Object> paramMap = new HashMap<String,Object>();
						paramMap.putAll((Document)fieldValue);
						methodParamValues.add(paramMap);
					}else {
						methodParamValues.add(fieldValue);
					}
				}
			}
		}
		paramsValues = methodParamValues.toArray(new Object[methodParamValues.size()]);
		if(AppContext.getDebug()) {
			LogUtil.debug("调试", "传入参数类型:"+StringUtils.join(parameterTypes,","));
			LogUtil.debug("调试", "传入参数值:"+StringUtils.join(paramsValues, ","));
		}
		Object returnObj = genericService.$invoke(methodName, parameterTypes, paramsValues);
		// A map result, the form a generic call uses for complex objects, is copied into a
		// Document and rendered as JSON. Anything else, including null, goes through
		// String.valueOf, so null becomes "null".
		if(returnObj instanceof HashMap) {
			Map<String,Object> resultObjectMap  = (Map<String,Object>) returnObj;
			Document returnDoc = new Document();
			returnDoc.putAll(resultObjectMap);
			return ViewUtil.getApiRedirectView(returnDoc.toJson());
		}
		return ViewUtil.getApiRedirectView(String.valueOf(returnObj));
	}

}
