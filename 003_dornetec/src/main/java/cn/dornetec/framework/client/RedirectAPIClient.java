/*
 * Forwards the current request to a backend HTTP service chosen by an API route configuration, and
 * wraps the backend's reply as a view. forward builds the target URL by substituting context
 * variables and then resolving a base address in one of three ways: a local service name, a cached
 * gateway services config, or load balancing on the URL's own host. It then picks the method and
 * body mode, rewrites headers through addHttpHeader and hands off to redirectApiToUrl. That method
 * reads parameters, files and body from AppContext, renames parameters, sends the request with
 * optional retries, deletes uploaded file items and builds the view. The two error texts are
 * static and shared by all callers.
 */
package cn.dornetec.framework.client;

import cn.dornetec.framework.blance.service.LocalServiceNameUtil;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceNameEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SystemVarintUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.config.model.P_GatewayServicesEntry;
import cn.dornetec.gateway.config.service.GatewayServicesCacheUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 重新定向API的方法工具类
 *
 */

public class RedirectAPIClient {
	/**
	 * Returned as an error view when the configured backend URL is blank; being static,
	 * setNotFoundAPIUrlMsg changes it for every later call.
	 */
	private static String notFoundAPIUrlMsg="后端API的URL地址不能为空!";
	/**
	 * Prefix of the error text used when the bound services config id is not in the cache; the id
	 * is appended in parentheses.
	 */
	private static String notFoundSerivcesConfig="绑定的后端服务配置不存在!";
	
	public static DocAndView forward(P_ActionUrlConfigEntry actionUrlConfigEntry,boolean addHeader)throws Exception {
		String regUrl="";
		String method = "";
		String loadBalanceId=actionUrlConfigEntry.getLoadBalanceId();

		boolean isRequestBody = actionUrlConfigEntry.getRequestBodyFlag();

		boolean requestBodyStreamFlag=false;
		int connectionTimeOut = 0;

		HashMap<String, String> headersMap = RequestUtil.getHeaders();
		// With addHeader false no incoming header is passed on, but addHttpHeader can still add
		// headers through COPY, OVER or BASIC rules.
		if(!addHeader){
			headersMap.clear(); 
		}
		
		// This path always uses redirect type 1, and passes empty user and password strings to
		// redirectApiToUrl.
		int redirectType=1;
		
		regUrl=actionUrlConfigEntry.getBackendUrl().trim();
		if(StringUtils.isBlank(regUrl)) {
			return ViewUtil.getErrorView(notFoundAPIUrlMsg);
		}
		//替换上下文对象变量参数
		regUrl=DocumentUtil.replaceParams(regUrl,RequestUtil.getContextDocument());

		String bindServicesConfigId=actionUrlConfigEntry.getBindServicesConfigId();
		if(StringUtils.isNotBlank(bindServicesConfigId)) {	
			if(bindServicesConfigId.startsWith("serviceName#")) {
				// Takes the text after the first '#', so "serviceName#order" gives "order".
				String serviceName=StringUtils.substringAfter(bindServicesConfigId, "#");
				//优先本地服务名称的N个不同节点,在使用多服务节点
				String servicesBaseUrl=LocalServiceNameUtil.getBaseUrlByBalanceConfigId(serviceName,regUrl,loadBalanceId);
				regUrl=servicesBaseUrl+regUrl;	
			}
			else {
				P_GatewayServicesEntry servicesConfig=GatewayServicesCacheUtil.getServicesConfigFromCache(bindServicesConfigId);
				if(servicesConfig==null) {
					return ViewUtil.getErrorView(notFoundSerivcesConfig+"("+bindServicesConfigId+")");
				}
				else if(servicesConfig.getStatus()==0) {
					return ViewUtil.getErrorView(servicesConfig.getStopmsg());
				}
				//服务负载节点根据DOCID,本地服务名称的N个不同节点,在使用多服务节点
				String servicesBaseUrl=getServicesUrlByBalanceId(servicesConfig,loadBalanceId);
				regUrl=servicesBaseUrl+regUrl;
			}
		}
		else {
			//动态服务名称可以用服务名称进行负载均衡
			regUrl=getUrlByBalanceId(regUrl,loadBalanceId);
		}

		method = actionUrlConfigEntry.getBackendMethod();
		// A null or "*" method passes the incoming request's method through unchanged.
		if(method==null||method.equals("*")) {
			method=RequestUtil.getRequestMethod();
		}
		
		// Mode 1 keeps the route's own body flag, mode 2 sends only URL/form parameters, mode 3
		// sends a body (possibly built from a template in redirectApiToUrl), and mode 4 sends the
		// body as a byte stream; any other value behaves like mode 1.
		int requestBodyFlag=actionUrlConfigEntry.getBackendParamType();
		//后端请求参数类型 1,与请求一致 2，只发URL参数 3，json 4 字节流
		if(requestBodyFlag==1) {
			
		}
		else if(requestBodyFlag==2) {
			isRequestBody=false;
		}
		else if(requestBodyFlag==3) {
			isRequestBody=true;	
		}
		else if(requestBodyFlag==4) {
			isRequestBody=true;
			requestBodyStreamFlag=true;
		}
		
		// This single value later becomes both the read and the write timeout of the client
		// request.
		connectionTimeOut=actionUrlConfigEntry.getBackendConnectTimeout();
		//处理请求的HEADER信息
		addHttpHeader(actionUrlConfigEntry,headersMap);
		
		return redirectApiToUrl(actionUrlConfigEntry,regUrl, method,isRequestBody, headersMap, connectionTimeOut,"","", redirectType,requestBodyStreamFlag);
	}

	/**
	 * 重新向定入新的URL地址，请求后端API
	 * @param actionUrlConfigEntry，API配置
	 * @param redirectUrl，完整URL地址
	 * @param method，请求方法
	 * @param isRequestBody，是否使用请求体
	 * @param headersMap，头映射表
	 * @param connectionTimeOut，连接超时
	 * @param userId，用户账号
	 * @param password，用户密码
	 * @param redirectType,重定向API类型
	 * @param requestBodyStreamFlag请求体是否直接发送字节流
	 * @return 后端响应的视图
	 * @throws Exception
	 */
	private static DocAndView redirectApiToUrl(P_ActionUrlConfigEntry actionUrlConfigEntry,String redirectUrl,String method, boolean isRequestBody,Map<String, String> headersMap,int connectionTimeOut,String userId,String password,int redirectType,boolean requestBodyStreamFlag) throws Exception {
		// The renaming loop below calls put and remove directly on the maps returned here.
		Map<String, String> urlParamsMap = AppContext.getInGetParamsMap();
		Map<String, String> postParamsMap = AppContext.getInPostParamsMap();
		List<FileItem> fileItems = AppContext.getInFileParamsList();

		String requestBody = "";

		if (isRequestBody) {
			// The template is used only in mode 3 when it is non-blank. For example, template
			// {"data":${requestBody}} with incoming body {"a":1} gives {"data":{"a":1}} before
			// context variables are replaced.
			if(actionUrlConfigEntry.getBackendParamType()==3&&StringUtils.isNotBlank(actionUrlConfigEntry.getBackendRequestBodyTemplate())) {
				requestBody = actionUrlConfigEntry.getBackendRequestBodyTemplate();
				if(requestBody.contains("${requestBody}")) {
					requestBody=requestBody.replace("${requestBody}", AppContext.getRequestBody());
				}
				requestBody=SystemVarintUtil.replaceDocumentParams(requestBody,AppContext.getContextDocument());
			}
			else {
				requestBody = AppContext.getRequestBody();
			}
		}
		
		/**
		 * 开始进行请求参数的替换,将配置了映射名称的参数转为新的参数名称
		 */
		List<P_ActionUrlParamsConfigEntry> paramConfigs =actionUrlConfigEntry.getParamsBeans();
		// Renames parameters whose mapped name differs, e.g. fieldId "uid" with mapFieldId
		// "userId" turns URL param uid=5 into userId=5. Headers are renamed only when the
		// parameter's location is "head"; a blank mapped name leaves the parameter as it is.
		for(P_ActionUrlParamsConfigEntry paramConfig:paramConfigs) {
			String mapFieldId=paramConfig.getMapFieldId();
			String fieldId=paramConfig.getFieldId();
			if(StringUtils.isNotBlank(mapFieldId)&&!mapFieldId.equals(fieldId)) {
				//如果参数已修改,检查旧参数是否存在,转为新参数
				if(urlParamsMap.containsKey(fieldId)) {
					urlParamsMap.put(mapFieldId, urlParamsMap.get(fieldId));
					urlParamsMap.remove(fieldId);
				}
				if(postParamsMap.containsKey(fieldId)) {
					postParamsMap.put(mapFieldId, postParamsMap.get(fieldId));
					postParamsMap.remove(fieldId);
				}
				if(headersMap.containsKey(fieldId)&&paramConfig.getIn().equalsIgnoreCase("head")) {
					headersMap.put(mapFieldId, headersMap.get(fieldId));
					headersMap.remove(fieldId);
				}
			}
		}
		
		ClientRequestEntry clientRequestEntry=ClientUtil.getClientRequestEntry();
		clientRequestEntry.setUrl(redirectUrl);
		clientRequestEntry.setMethod(method);
		//请求体来自URL参数为requestForm,否则为requestBody
		clientRequestEntry.setRequestBodyFlag(isRequestBody);
		clientRequestEntry.setHeadersMap(headersMap);
		clientRequestEntry.setReadTimeOut(connectionTimeOut);
		clientRequestEntry.setWriteTimeOut(connectionTimeOut);
		clientRequestEntry.setUrlParamsMap(urlParamsMap);
		clientRequestEntry.setPostParamsMap(postParamsMap);
		clientRequestEntry.setRequestBodyStr(requestBody);
		clientRequestEntry.setAddTraceId(false);
		// Per-route debug logging is on when the route state is "2", in addition to the global
		// AppContext debug flag.
		clientRequestEntry.setDebug(actionUrlConfigEntry.getState().equals("2"));
		clientRequestEntry.setUserId(userId);
		clientRequestEntry.setPwd(password);
		clientRequestEntry.setRedirectType(redirectType);
		clientRequestEntry.setRequestBodyStreamFlag(requestBodyStreamFlag);
		clientRequestEntry.setResponseBodyStreamFlag(actionUrlConfigEntry.getBackendResponseBodyStreamFlag());
		
		//为附件对象重新加载到请求对象中
		if (fileItems.size() > 0) {
			String fileNames = "";
			HashMap<String, List<?>> fileMap = new HashMap<>();

			for (FileItem fileItem : fileItems) {
				String fieldName = fileItem.getFieldName();
				List<FileItem> fileLists = (List<FileItem>) fileMap.get(fieldName);
				if (fileLists == null) {
					fileLists = new ArrayList<FileItem>();
					fileLists.add(fileItem);
					fileMap.put(fieldName, fileLists);
				} else {
					fileLists.add(fileItem);
				}

				fileNames += fileItem.getName() + " ";
			}

			if (AppContext.getDebug()) {
				LogUtil.debug("转发附件到后端:" + fileNames);
			}

			clientRequestEntry.setFileParamsMap(fileMap);
		}
		
		//put,delete且不使用请求体时,将收到的请求体字符串解析为表单参数
		if((method.equalsIgnoreCase("put")||method.equalsIgnoreCase("delete"))&&!isRequestBody&&StringUtils.isNotBlank(AppContext.getRequestBody())) {
			HashMap<String, String> newPostParamsMap=new HashMap<String, String>();
			String [] params=StringUtils.split(AppContext.getRequestBody(),"&");
			for(String postItemStr:params) {
				int spos =postItemStr.indexOf("=");
				String fdName = postItemStr.substring(0,spos);
				String fdValue = postItemStr.substring(spos + 1,postItemStr.length());
				newPostParamsMap.put(fdName, fdValue);
			}
			clientRequestEntry.setPostParamsMap(newPostParamsMap);
		}	
		//准备重试的参数
		int retryNum=actionUrlConfigEntry.getRetryNum();
		int retrySleep=actionUrlConfigEntry.getRetrySleep();
		
		boolean connectionSuccessFlag=true;
		ClientResponseEntry responseEntry=null;
		try {
			responseEntry=ClientUtil.connectionUrl(clientRequestEntry);
			//响应状态失败时标记为链接不成功
			if(!responseEntry.getState()) {
				connectionSuccessFlag=false;
			}
		}catch(Exception e) {
			//不需要自动重试时直接抛出异常
			if(retryNum==0) {
				deleteFileItems(fileItems);
				throw e;
			}
			connectionSuccessFlag=false;
			ExceptionUtil.log(e);
		}
		
		//如果链接不成功提供重试机制
		for(int r=0;!connectionSuccessFlag&&retryNum>0&&(r<retryNum);r++) {
			//每次链接失败延迟时间
			if(retrySleep>0) {
				Thread.sleep(retrySleep);
			}	
			// The flag is reset on each try, so only the outcome of the current attempt decides
			// whether the loop goes on.
			connectionSuccessFlag=true;
			//开始链接
			try {
				LogUtil.info("准备重试链接:"+clientRequestEntry.getUrl()+","+"当前第("+(r+1)+")次重试!");
				responseEntry=ClientUtil.connectionUrl(clientRequestEntry);
				//响应状态失败时标记为链接不成功
				if(!responseEntry.getState()) {
					connectionSuccessFlag=false;
				}
			}catch(Exception e) {
				//超过重试次数,抛异常退出
				if(r==(retryNum-1)) {
					LogUtil.info(clientRequestEntry.getUrl()+"重试链接失败,已达最大重试次数!");
					deleteFileItems(fileItems);
					throw e;
				}
				connectionSuccessFlag=false;
				ExceptionUtil.log(e);
			}
		}
		//遍历附件进行删除
		for (FileItem fileItem : fileItems) {
			fileItem.delete();
		}
		
		// Logging only; the success and failure branches differ just in what they write.
		if(responseEntry.getState()){
			if(AppContext.getDebug()||clientRequestEntry.getDebug()) {
				LogUtil.debug("注册API-转发结果状态码=" + responseEntry.getResponseCode());
				LogUtil.debug("注册API-转发成功返回Header结果=" + responseEntry.getHeaders());
				if(responseEntry.getBodyClosed()) {
					LogUtil.debug("注册API-转发成功返回Body结果=" + responseEntry.getBody());
				}
				else {
					LogUtil.debug("注册API-转发成功返回Body为字节流数据");
				}
			}
		}
		else {
			if(AppContext.getDebug()||clientRequestEntry.getDebug()) {
				LogUtil.debug("注册API-转发结果状态码=" + responseEntry.getResponseCode());
				LogUtil.debug("注册API-转发失败返回Header结果=" + responseEntry.getHeaders());
				LogUtil.debug("注册API-服务转发失败返回结果=" + responseEntry.toJson());
			}
		}

		DocAndView dv=null;
		// A closed body means the reply was read into a string; otherwise the open stream is
		// passed to a streaming view.
		if(responseEntry.getBodyClosed()) {
			dv=ViewUtil.getApiRedirectView(responseEntry.getBody());
		}
		else {
			dv=ViewUtil.getGatewayStreamView(responseEntry.getBodyStream());
		}
		
		//重定向响应类型,如果没有设置,将使用后端的响应类型
		if(actionUrlConfigEntry.getProduces().equals("*")) {
			dv.setResponseHeader(responseEntry.getHeaders());
		}
		else {
			dv.setContentType(actionUrlConfigEntry.getProduces());
		}
		dv.setResponseCode(responseEntry.getResponseCode());
		return dv;
	}
	
	/**
	 * 添加HTTP协议头信息，主要包括透明传输处理、信息加密、信息转换、公共信息加入到头中。
	 * @param actionUrlConfigEntry
	 * @param headersMap
	 * @throws Exception
	 */
	public static void addHttpHeader(P_ActionUrlConfigEntry actionUrlConfigEntry,HashMap<String, String> headersMap)throws Exception {
		//0 不透传
		if(actionUrlConfigEntry.getBackendHaderTransparent()==0) {
			// A transparency value of 0 drops every incoming header; any other value keeps them
			// for the rules below.
			headersMap.clear(); 
		}
		//准备信息转换或加密的值变量
		Document headerValueVarDoc=new Document();
		// Headers are added after the context document, so a header with the same key overrides a
		// context value when variables are replaced.
		headerValueVarDoc.putAll(RequestUtil.getContextDocument());
		headerValueVarDoc.putAll(RequestUtil.getHeaders());	
		//先根据后端配置头列表进行转换或加密动作
		String backendHeaderParams=actionUrlConfigEntry.getBackendHeaderParams();
		if(StringUtils.isNotBlank(backendHeaderParams)) {
			// The configuration is a JSON array of objects with headerId, headerValue and
			// headerType, handled in array order, so later entries override earlier ones for the
			// same header.
			List<Document> headerDocs=JsonUtil.jsonArray2docs(backendHeaderParams);
			for(Document headerDoc:headerDocs) {
				String headerId=headerDoc.getString("headerId");
				String headerValue=headerDoc.getString("headerValue");
				String headerType=headerDoc.getString("headerType");
				if(StringUtils.isNotBlank(headerValue)) {
					headerValue=DocumentUtil.replaceParams(headerValue,headerValueVarDoc);
				}
				
				//Delete	删除不透传给后端Header信息 
				if(headerType.equalsIgnoreCase("DELETE")) {
					headersMap.remove(headerId);
					continue;
				}
				//	Copy	从原值复制到新值
				if(headerType.equalsIgnoreCase("COPY")) {
					if(StringUtils.isBlank(headerValue)) {
						headerValue=DocumentUtil.getStringByKeysIgnoreCase(headerValueVarDoc,headerId);
					}
					headersMap.put(headerId, headerValue);
					continue;
				}
				//Over	覆盖新值
				if(headerType.equalsIgnoreCase("OVER")) {
					headersMap.put(headerId, headerValue);
					continue;
				}
				//Basic	basic加密后再传递
				if(headerType.equalsIgnoreCase("BASIC")) {
					headerValue="Basic "+CommonUtil.enBase64(headerValue);	
					headersMap.put(headerId, headerValue);
					continue;
				}					
			}
		}
	}
	
	/**
	 * 根据负载均衡配置获取后端URL,支持服务名称或逗号分隔的多个URL
	 * @param regUrl
	 * @param loadBalanceConfigId
	 * @return
	 * @throws Exception
	 */
	public static String getUrlByBalanceId(String regUrl,String loadBalanceConfigId) throws Exception {
		// A blank balancer id falls back to the "WeightRandomServer" strategy;
		// getServicesUrlByBalanceId does the same.
		if(StringUtils.isBlank(loadBalanceConfigId)) {
			loadBalanceConfigId="WeightRandomServer";
		}
		
		List<P_ServiceNameEntry> serviceNameEntrys=new ArrayList<P_ServiceNameEntry>();
		// Newlines count as separators, so a URL list written one per line is treated like a comma
		// list.
		regUrl=regUrl.replace("\n",",");
		if(regUrl.indexOf(",")==-1) {
			URI asUri=URI.create(regUrl);
			String serviceName=asUri.getHost();
			if(serviceName==null) {
				return regUrl;
			}
			if(serviceName.indexOf(".")==-1) {
				String uriWithoutHost=cleanUrl(regUrl,serviceName);
				// The URL's hashCode, as a string, is passed as the balancing key, so the same URL
				// text always gives the same key.
				String baseUrl=LocalServiceNameUtil.getBaseUrlByBalanceConfigId(serviceName,String.valueOf(regUrl.hashCode()),loadBalanceConfigId);
				
				if(StringUtils.isNotBlank(baseUrl)) {
					return baseUrl+uriWithoutHost;
				}	
			}
			return regUrl;
		}
		else {
			// With several URLs each one becomes a candidate entry whose base is the whole URL;
			// the strategy returns one of these, so each item must be a complete URL. URI.getPort
			// gives -1 when no port is written.
			String[] urlArray = StringUtils.split(regUrl, ",");
			for (String urlItem : urlArray) {
				URI asUri=URI.create(urlItem);
				String serviceName=asUri.getHost();
				
				P_ServiceNameEntry serviceNameEntry=new P_ServiceNameEntry();
				serviceNameEntry.setServiceName(serviceName);
				serviceNameEntry.setServerId(serviceName);	
				serviceNameEntry.setServiceBaseUrl(urlItem);
				serviceNameEntry.setServerPort(String.valueOf(asUri.getPort()));
				serviceNameEntrys.add(serviceNameEntry);				
			}
			return LocalServiceNameUtil.getBaseUrlByBalanceConfigId(serviceNameEntrys,String.valueOf(regUrl.hashCode()),loadBalanceConfigId);
		}
	}
	
	/**
	 * 根据网关服务对象进行URL组装和负载较函数
	 * @param servicesConfig
	 * @param loadBalanceConfigId
	 * @return
	 * @throws Exception
	 */
	public static String getServicesUrlByBalanceId(P_GatewayServicesEntry servicesConfig,String loadBalanceConfigId) throws Exception {
		if(StringUtils.isBlank(loadBalanceConfigId)) {
			loadBalanceConfigId="WeightRandomServer";
		}
		List<P_ServiceNameEntry> serviceNameEntrys=new ArrayList<P_ServiceNameEntry>();

		String host=servicesConfig.getHost();
		
		// A single host is resolved directly by the cache utility with no balancing.
		if(host.indexOf(",")==-1) {
			return GatewayServicesCacheUtil.getOneServicesUrl(servicesConfig);
		}
		
		int portIndex=0;
		// Hosts and ports pair by position, e.g. hosts "a,b" with ports "80,81"; the port list
		// must have at least as many entries as the host list. The services config id is the
		// balancing key.
		String[] hostArray = StringUtils.split(host, ",");
		String[] portArray = StringUtils.split(servicesConfig.getPort(), ",");		
		for (String hostItem : hostArray) {
			P_ServiceNameEntry serviceNameEntry=new P_ServiceNameEntry();
			serviceNameEntry.setServiceName(hostItem);
			serviceNameEntry.setServerId(hostItem);	
			serviceNameEntry.setServiceBaseUrl(GatewayServicesCacheUtil.getServicesUrl(servicesConfig,hostItem,portArray[portIndex]));
			serviceNameEntry.setServerPort(portArray[portIndex]);
			serviceNameEntrys.add(serviceNameEntry);		
			portIndex++;
		}
	
		return LocalServiceNameUtil.getBaseUrlByBalanceConfigId(serviceNameEntrys,servicesConfig.getId(),loadBalanceConfigId);
	}
	
	private static void deleteFileItems(List<FileItem> fileItems) {
		for (FileItem fileItem : fileItems) {
			fileItem.delete();
		}
	}
	
	private static String cleanUrl(String originalUrl, String host) {
		String newUrl=originalUrl;
		if(originalUrl.startsWith("https://")) {
			newUrl=originalUrl.substring(8+host.length());
		}
		else if(originalUrl.startsWith("http")){
			newUrl=originalUrl.substring(7+host.length());
		}
		
		if(newUrl.startsWith(":")) {
			int pathPos=StringUtils.indexOfAny(newUrl, "/?#");
			newUrl=pathPos==-1?"":newUrl.substring(pathPos);
		}
		StringBuffer  buffer=new StringBuffer(newUrl);
		if((newUrl.startsWith("https://")&&newUrl.length()==8)||
				(newUrl.startsWith("http://")&&newUrl.length()==7)){
			buffer.append("/");
		}
		return buffer.toString();
	}


	public static String getNotFoundAPIUrlMsg() {
		return notFoundAPIUrlMsg;
	}


	/**
	 * Static, so the new text applies to every later call of forward in the process.
	 */
	public static void setNotFoundAPIUrlMsg(String notFoundAPIUrlMsg) {
		RedirectAPIClient.notFoundAPIUrlMsg = notFoundAPIUrlMsg;
	}


	public static String getNotFoundSerivcesConfig() {
		return notFoundSerivcesConfig;
	}


	public static void setNotFoundSerivcesConfig(String notFoundSerivcesConfig) {
		RedirectAPIClient.notFoundSerivcesConfig = notFoundSerivcesConfig;
	}
	
}
