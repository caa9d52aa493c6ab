/*
 * Forwards an incoming gateway request to a registered WebService backend and turns the backend's
 * reply into a view. callWebService reads the current service config from AppContext and hands it
 * to forward. forward builds the XML body, either by passing the request body through or by
 * filling a template in one of four ways. It then picks GET for ?wsdl queries and POST otherwise,
 * resolves the target URL through a bound service or load balancing, and calls
 * redirectToWebService, which sends the request with ClientUtil and retries per the config. When a
 * call fails and the config names a mock response, that mock body is returned instead of an error.
 * The Velocity engine is built lazily on first use and then shared by all requests to this
 * singleton.
 */
package cn.dornetec.gateway.dispatcher.forward;

import cn.dornetec.framework.blance.service.LocalServiceNameUtil;
import cn.dornetec.framework.client.RedirectAPIClient;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.XmlUtil;
import cn.dornetec.framework.mock.dao.IMockResponseConfigDao;
import cn.dornetec.framework.mock.model.P_MockResponseConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.config.model.P_GatewayServicesEntry;
import cn.dornetec.gateway.config.service.GatewayServicesCacheUtil;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.bson.Document;

/**
 * webservice服务透明转发所有请求到WebService服务
 */
@BeanConfig(appId="base",beanId="WebServiceForwardRest",beanName="注册WebService服务转发",beanType="Controller",autowired=true,singleton=true,hotMode=true)
public class WebServiceForwardRest{
	
	private IMockResponseConfigDao responseConfigDao;
	
	/**
	 * Volatile so the double-checked lazy init in forward publishes a fully initialised engine to
	 * other threads; it stays null until the first request using fill type 4.
	 */
	@NotAutowired
	private volatile VelocityEngine ve=null;
	
	@RestHelp("转发WebService请求到后端注册的WSDL")
	public DocAndView callWebService() throws Exception{	
		// Exceptions thrown while preparing the request (template filling, URL resolution, cache
		// lookup) end up in this catch. Backend call failures are already handled inside forward,
		// which uses a redirect view rather than a JSON view for the mock body.
		DocAndView dv=null;
		try{
			dv=forward(AppContext.getServiceConfig());
			return dv;
		}catch(Exception e){
			ExceptionUtil.log(e);
			String mockConfigId=AppContext.getServiceConfig().getMockResponseConfigId();
			if(StringUtils.isNotBlank(mockConfigId)){
				String mockResponseConfigId=AppContext.getServiceConfig().getMockResponseConfigId();
				P_MockResponseConfigEntry mockResponseConfigObj = responseConfigDao.getById(mockResponseConfigId);
				if(mockResponseConfigObj==null){
					dv=ViewUtil.getErrorView("本接口指定的模拟响应配置不存在,请在API配置中重新选择!");
				}else{
					String responseBody=mockResponseConfigObj.getResponseBody();	
					dv=ViewUtil.getJsonView(responseBody);
				}
			}else{
				dv=ViewUtil.getErrorView(new StringBuilder().append("调用后端WebService时出错:").append(e.getMessage()).toString(),500,500);	
			}
			return dv;
		}
	}
	
	/**
	 * Steps run in a fixed order: build the body, add headers, choose the method, fill and resolve
	 * the URL, call the backend, then shape the response. Config errors return an error view
	 * early, before any network call.
	 */
	@SuppressWarnings("deprecation")
	private DocAndView forward(P_ActionUrlConfigEntry actionUrlConfigEntry) throws Exception {
		String regUrl = "";
		String xmlTemplateBody="";
		String loadBalanceId = actionUrlConfigEntry.getLoadBalanceId();
		int connectionTimeOut=0;
		HashMap<String,String> headersMap=RequestUtil.getHeaders();
		// The backend URL may hold ${...} placeholders; they are filled from the context document
		// only after the WSDL URL override, so the override can use them too.
		regUrl = actionUrlConfigEntry.getBackendUrl().trim();
		boolean requestXmlFlag=actionUrlConfigEntry.getWebServiceRequestXmlFlag();
		boolean responseXmlFlag=actionUrlConfigEntry.getWebServiceResponseXmlFlag();
		xmlTemplateBody=actionUrlConfigEntry.getWebServiceRequestBody();
		String xmlSubNode=actionUrlConfigEntry.getWebServiceXmlSubNode();
		connectionTimeOut=actionUrlConfigEntry.getBackendConnectTimeout();
		// When set, the client body is forwarded unchanged, which is only allowed if the API is
		// configured to take a RequestBody parameter.
		if(requestXmlFlag){
			//XML透传时API必须使用RequestBody参数
			if( !actionUrlConfigEntry.getRequestBodyFlag()){
				return ViewUtil.getErrorView("注册WebService如果透传XML参数则API必须选择为RequestBody参数!");
			}
			xmlTemplateBody=AppContext.getRequestBody();
		}else{
			// Trimmed so the brace checks used to detect a JSON body still work when the body has
			// surrounding whitespace.
			String inRequestBody=AppContext.getRequestBody().trim();
			//请求XML模板的填充方式
			int webServiceRequestXmlFillType=actionUrlConfigEntry.getWebServiceRequestXmlFillType();
			//模板中的${}参数替换
			if(webServiceRequestXmlFillType==1){
				// Fill type 1: the literal ${requestBody} is replaced first; any remaining ${...}
				// are then filled from context variables. For example, body {"id":"7"} with
				// template <id>${id}</id> yields <id>7</id>.
				if(xmlTemplateBody.indexOf("${requestBody}")!=-1){
					xmlTemplateBody=xmlTemplateBody.replace("${requestBody}", inRequestBody);
				}
				//自定义模板中有${则填充
				if(xmlTemplateBody.indexOf("${")!=-1){
					Document varDoc=RequestUtil.getContextDocument();
					//请求体为JSON时合并到变量中
					if(inRequestBody.startsWith("{") && inRequestBody.endsWith("}")){					
						// putAll runs after the context is loaded, so a JSON field overrides a
						// context variable with the same name.
						varDoc.putAll(JsonUtil.json2doc(inRequestBody));
					}
					xmlTemplateBody=DocumentUtil.replaceParams(xmlTemplateBody,varDoc);
				}
			}else if(webServiceRequestXmlFillType==2){
				// Fill type 2 parses the whole body as JSON and lets XmlUtil apply the resulting
				// document to the template.
				xmlTemplateBody=XmlUtil.doc2XmlTempldate(JsonUtil.json2doc(inRequestBody),xmlTemplateBody);
			}else if(webServiceRequestXmlFillType==3){//json转换成xml 然后赋值给${requestBody}
				// Fill type 3 converts the JSON body to XML and inserts it at ${requestBody}. If
				// the placeholder is absent, it only logs, and the template is sent unchanged.
				String xmlStr=XmlUtil.JsonToXml(inRequestBody);
				if(xmlTemplateBody.indexOf("${requestBody}")==-1){
					LogUtil.info("错误提示:选择JSON自动XML时请在自定义的XML模板中填写${requestBody}来接收转换后的xml字符串");
				}
				xmlTemplateBody=xmlTemplateBody.replace("${requestBody}", xmlStr);
			}else if(webServiceRequestXmlFillType==4){//velocity模板
				// Double-checked locking keeps concurrent first requests from each initialising an
				// engine; the outer check avoids taking the lock once ve is set.
				if(ve==null){
					synchronized(this){
						if(ve==null){
							VelocityEngine engine=new VelocityEngine();
							engine.init();
							ve=engine;
						}
					}
				}
				StringWriter writer=new StringWriter();
				// Variables are put in order: request, response, context entries, then either the
				// JSON fields (overriding context keys) or the raw body as requestBody.
				VelocityContext context = new VelocityContext();
				context.put("request", AppContext.getRequest());
				context.put("response", AppContext.getResponse());
				//放入上下文中的变量
				Document dataDoc=AppContext.getContextDocument();
				for(String key:dataDoc.keySet()){
					context.put(key, dataDoc.get(key));
				}
				//请求体为JSON时逐个放入变量,否则作为requestBody放入
				if(inRequestBody.startsWith("{") && inRequestBody.endsWith("}")){					
					dataDoc=JsonUtil.json2doc(inRequestBody);
					for(String key:dataDoc.keySet()){
						context.put(key, dataDoc.get(key));
					}
				}else{
					context.put("requestBody", inRequestBody);
				}
				// The rendered output replaces the template and becomes the outgoing XML body.
				ve.evaluate(context, writer, "", xmlTemplateBody);
				xmlTemplateBody=writer.toString();
			}
		}	
		// Adds the API's configured headers to the copy of the incoming headers that is forwarded.
		RedirectAPIClient.addHttpHeader(actionUrlConfigEntry,headersMap);		
		//URL如果是GET请求并且wsdl结尾的则判断为读取wsdl文档请求;否则跳过;
		String method=RequestUtil.getRequestMethod();
		String requestUrl=RequestUtil.getRequestFullUrl();
		// Matching uses the lowercased full URL, so /svc?WSDL and /svc?wsdl&x=1 count as WSDL
		// queries, but /svc?x=1&wsdl does not.
		boolean isWsdlQuery=requestUrl.toLowerCase().endsWith("?wsdl") || requestUrl.toLowerCase().contains("?wsdl&");
		if(isWsdlQuery && method.equalsIgnoreCase("get")){
			method="GET";
			//查看配置有没有指定的wsdl文档(优先)
			String webServiceWsdlDocument=actionUrlConfigEntry.getWebServiceWsdlDocument().trim();
			// A configured WSDL document takes priority and is returned directly as text/xml, so
			// no backend call is made.
			if(StringUtils.isNotBlank(webServiceWsdlDocument)){
				DocAndView dv=ViewUtil.getApiRedirectView(webServiceWsdlDocument);
				dv.setContentType("text/xml;charset=utf-8");
				return dv;
			}
			//查看配置窗内指定了请求的wsdl地址
			if(StringUtils.isNotBlank(actionUrlConfigEntry.getWebServiceWsdlUrl())){
				// Otherwise a configured WSDL URL replaces the backend URL for this GET only.
				regUrl=actionUrlConfigEntry.getWebServiceWsdlUrl();
			}
		}else{
			//强制POST
			method="POST";
		}	
		//对URL做参数填充
		regUrl=DocumentUtil.replaceParams(regUrl,RequestUtil.getContextDocument());
		//支持服务调用
		String bindServicesConfigId=actionUrlConfigEntry.getBindServicesConfigId();
		// With a binding, regUrl acts as a path appended to the service's base URL. For example,
		// serviceName#orders with /ws/order gives base+/ws/order, where the base comes from the
		// local service name resolution.
		if(StringUtils.isNotBlank(bindServicesConfigId)){
			if(bindServicesConfigId.startsWith("serviceName#")){
				String serviceName=StringUtils.substringAfter(bindServicesConfigId,"#");
				String servicesBaseUrl=LocalServiceNameUtil.getBaseUrlByBalanceConfigId( serviceName,regUrl,loadBalanceId);
				regUrl= new StringBuilder().append(servicesBaseUrl).append(regUrl).toString();
			}else{
				P_GatewayServicesEntry servicesConfig = GatewayServicesCacheUtil.getServicesConfigFromCache(bindServicesConfigId);
				if(servicesConfig==null){
					return ViewUtil.getErrorView(RedirectAPIClient.getNotFoundSerivcesConfig());
				}	
				// A gateway service with status 0 is treated as stopped, and its stop message is
				// returned as the error.
				if(servicesConfig.getStatus()==0){
					return ViewUtil.getErrorView(servicesConfig.getStopmsg());
				}			
				String servicesBaseUrl = RedirectAPIClient.getServicesUrlByBalanceId(servicesConfig, loadBalanceId);
				regUrl= new StringBuilder().append(servicesBaseUrl).append(regUrl).toString();
			}
		}else{
			// Without a binding, the full backend URL is resolved through the load balance id
			// alone.
			regUrl=RedirectAPIClient.getUrlByBalanceId(regUrl, loadBalanceId);
		}
		//调用后台WebService服务
		ClientResponseEntry responseEntry=null;
		try{
			// Exceptions reaching here have already gone through all retries; the mock fallback
			// returns its body with code 200, and missing mock config yields 500.
			responseEntry=redirectToWebService(regUrl,xmlTemplateBody,headersMap, connectionTimeOut,method);
		}catch(Exception e){
			ExceptionUtil.log(e);
			DocAndView dv;
			String mockConfigId=AppContext.getServiceConfig().getMockResponseConfigId();
			if(StringUtils.isNotBlank(mockConfigId)){
				String mockResponseConfigId=AppContext.getServiceConfig().getMockResponseConfigId();
				P_MockResponseConfigEntry mockResponseConfigObj = responseConfigDao.getById(mockResponseConfigId);
				if(mockResponseConfigObj==null){
					dv=ViewUtil.getErrorView("本接口指定的模拟响应配置不存在,请在API配置中重新选择!");
					dv.setResponseCode(500);
				}else{
					String responseBody=mockResponseConfigObj.getResponseBody();	
					dv=ViewUtil.getApiRedirectView(responseBody);
					dv.setResponseCode(200);
				}
			}else{
				dv=ViewUtil.getErrorView(new StringBuilder().append("调用后端WebService时出错:").append(e.getMessage()).toString(),500,500);	
				dv.setResponseCode(500);
			}
			return dv;
		}	
		DocAndView dv;		
		// getState reflects the client's success flag; a failed state still has a body and code,
		// which are shaped below.
		if(responseEntry.getState()){
			if(AppContext.getDebug()){
				LogUtil.debug(new StringBuilder().append("注册WebService-转发结果状态码=").append(responseEntry.getResponseCode()).toString());
				LogUtil.debug(new StringBuilder().append("注册WebService-转发成功返回Header结果=").append(responseEntry.getHeaders()).toString());
				LogUtil.debug(new StringBuilder().append("注册WebService-转发成功返回Body结果=").append(responseEntry.getBody()).toString());
			}			
			//WebService返回数据格是json 则解析成json数据(转换指定节点)；否则是XML直接返回
			String responseXmlBody=responseEntry.getBody();
			// When the API answers in JSON, only the xmlSubNode part is converted; if conversion
			// throws, the raw XML is returned unchanged.
			if(!responseXmlFlag){
				try{
					responseXmlBody=JsonUtil.xml2json(responseXmlBody,xmlSubNode);					
				}catch(Exception e){
					LogUtil.info(new StringBuilder().append("错误:WebService返回结果为JSON时报错要转换的节点").append(xmlSubNode).append(",返回的XML数据为:").append(responseXmlBody).toString());
					ExceptionUtil.log(e);
				}
			}		
			dv=ViewUtil.getApiRedirectView(responseXmlBody);
		}else{
			if(AppContext.getDebug()){
				LogUtil.debug(new StringBuilder().append("注册WebService-转发结果状态码=").append(responseEntry.getResponseCode()).toString());
				LogUtil.debug(new StringBuilder().append("注册WebService-转发失败返回Header结果=").append(responseEntry.getHeaders()).toString());
				LogUtil.debug(new StringBuilder().append("注册WebService-服务转发失败返回结果=").append(responseEntry.toJson()).toString());
			}		
			// In the failure path the whole XML is converted to JSON and stamped with a false
			// state and the backend code, so callers can tell it failed.
			if(!responseXmlFlag){
				//WebService返回结果需为JSON时将整个XML转换为JSON并加上失败状态
				String responseXmlBody=responseEntry.getBody();
				try{
					responseXmlBody=JsonUtil.xml2json(responseXmlBody);	
					Document doc = JsonUtil.json2doc(responseXmlBody);
					doc.put(ViewUtil.getResultStateId(),false);					
					doc.put(ViewUtil.getResultCodeId(),responseEntry.getResponseCode());
					responseXmlBody=JsonUtil.doc2Json(doc);
				}catch(Exception e){
					LogUtil.info(new StringBuilder().append("错误:WebService返回结果为JSON时报错要转换的节点,返回的XML数据为:").append(responseXmlBody).toString());
					ExceptionUtil.log(e);
				}
				dv=ViewUtil.getApiRedirectView(responseXmlBody);
			}else{
				dv=ViewUtil.getApiRedirectView(responseEntry.getBody());
			}	
		}
		//如果是不指定产生类型
		if(actionUrlConfigEntry.getProduces().equals("*") || isWsdlQuery){
			dv.setContentType(RequestUtil.getContentType(responseEntry.getHeaders()));
		}
		// The HTTP status mirrors the backend code in both the success and failure branches.
		dv.setResponseCode(responseEntry.getResponseCode());
		return dv;
	}
	/**
	 * 调用WebService,失败时按配置的次数重试
	 * @param url WebService地址
	 * @param requestBody 请求body xml
	 * @param headersMap 请求头
	 * @param connectionTimeOut 读取超时
	 * @param method 请求方法
	 * @return 调用结果
	 * @throws Exception 
	 */
	private ClientResponseEntry redirectToWebService(String url, String requestBody, Map<String,String> headersMap, int connectionTimeOut,String method) throws Exception {		
		// GET sends no body; any other method carries the built XML. The connect timeout from
		// config is applied as the read timeout.
		ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
		clientRequestEntry.setUrl(url);
		clientRequestEntry.setMethod(method);
		if(method.equalsIgnoreCase("get")){
			clientRequestEntry.setRequestBodyFlag(false);
		}else{			
			clientRequestEntry.setRequestBodyFlag(true);
			clientRequestEntry.setRequestBodyStr(requestBody);
		}
		clientRequestEntry.setHeadersMap(headersMap);
		clientRequestEntry.setReadTimeOut(connectionTimeOut);
		clientRequestEntry.setAddTraceId(true);
		clientRequestEntry.setDebug(AppContext.getDebug());
		clientRequestEntry.setUserId("");
		clientRequestEntry.setPwd("");
		clientRequestEntry.setRedirectType(1);
		if(AppContext.getDebug()){
			LogUtil.debug("调试",new StringBuilder().append("准备调用WebService:").append(method).append("=>").append(url).toString());
			LogUtil.debug("调试",new StringBuilder().append("XML参数:").append(requestBody).toString());
			LogUtil.debug("调试",new StringBuilder().append("Header参数:").append(headersMap).toString());
		}
		//调用重试
		int retryNum=AppContext.getServiceConfig().getRetryNum();
		int retrySleep=AppContext.getServiceConfig().getRetrySleep();
		boolean connectionSuccessFlag=true;
		ClientResponseEntry responseEntry=null;
		try{
			responseEntry=ClientUtil.connectionUrl(clientRequestEntry);	
			if(!responseEntry.getState()){
				connectionSuccessFlag=false;
			}
		}catch(Exception e){
			// With no retries configured, the first exception propagates at once instead of being
			// logged.
			if(retryNum==0){
				throw e;
			}
			connectionSuccessFlag=false;
			ExceptionUtil.log(e);
		}
		//循环重试URL
		for(int r=0;!connectionSuccessFlag && retryNum>0 && r<retryNum;r++){
			if(retrySleep>0){
				Thread.sleep(retrySleep);
			}
			// Reset before each attempt so that a successful try ends the loop.
			connectionSuccessFlag=true;
			try{
				LogUtil.info(new StringBuilder().append("准备重试WebService链接:").append(clientRequestEntry.getUrl()).append(",当前第(").append(r+1).append(")次重试!").toString());
				responseEntry=ClientUtil.connectionUrl(clientRequestEntry);
				if(!responseEntry.getState()){
					connectionSuccessFlag=false;
				}
			}catch(Exception e){
				// Only an exception on the final retry is rethrown; earlier ones are logged and
				// retried.
				if(r==retryNum-1){
					LogUtil.info(new StringBuilder().append(clientRequestEntry.getUrl()).append("重试WebService链接失败,已达最大重试次数!").toString());
					throw e;
				}
				connectionSuccessFlag=false;
				ExceptionUtil.log(e);
			}
		}		
		return responseEntry;
	}
	

}
