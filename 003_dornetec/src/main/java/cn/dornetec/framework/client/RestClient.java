/*
 * Fluent, stateful HTTP client: callers set the URL, parameters, headers, cookies and files, then
 * invoke get(), post(), put() or delete(), which set the method and run call(). call() turns a
 * relative path into a full URL through LocalServiceNameUtil, possibly routing via the gateway
 * service, and fills in "{name}" path placeholders. It adds an identity token header and sends a
 * ClientRequestEntry either synchronously or with an OkHttp callback. A synchronous call stores
 * body, status and headers on the instance, and the getDocument/getBean family parses responseBody
 * afterwards. call() writes into the header and query maps, so reusing an instance carries those
 * entries into later calls.
 */
package cn.dornetec.framework.client;

import cn.dornetec.framework.blance.service.LocalServiceNameUtil;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.login.service.JwtTokenService;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Callback;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class RestClient {
	private boolean addToken = true;// 默认增加头部token
	private boolean gateway = false;
	private String serviceName = "";
	private String url;
	private String httpMethod;
	private boolean isRequestBody = false;
	private String requestBodyStr = "";
	private String errorMsg;
	private boolean debug;
	private String responseBody;
	private HashMap<String,String> responseHeader;
	private int responseCode;
	private String userId;
	private LinkedHashMap<String, String> pathParams = new LinkedHashMap<String, String>();
	private Map<String, String> urlParams = new HashMap<String, String>();
	private Map<String, String> postParams = new HashMap<String, String>();
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> cookies = new HashMap<String, String>();
	private Map<String,List<?>> fileParamsMap = new HashMap<String,List<?>>();
	private int conntionTimeOut = 0;
	/**
	 * Strategy id passed to LocalServiceNameUtil.getBaseUrl to pick an instance of the target
	 * service.
	 */
	private String loadBlanceBeanId = "WeightRoundRobinStrategy";

	private boolean async = false;
	private Callback callBack;
	/**
	 * Set only by synchronous calls; stays null after an async call.
	 */
	private ClientResponseEntry responseEntry = null;
	
	/**
	 * When true, a successful synchronous call leaves responseBody empty, and the body must be
	 * read through getResponseEntry.
	 */
	private  boolean responseStream  = false;
	
	public RestClient() {
     
		
		try {
			// A blank setting gives 0. A non-numeric value is logged and the field keeps its
			// default 0, because parseInt throws before assignment.
			String configConntionTimeOut = ConfigUtil.getConfig("RestClientConntionTimeOut");
			if(StringUtils.isBlank(configConntionTimeOut))
				this.conntionTimeOut = 0;
			else {
				this.conntionTimeOut = Integer.parseInt(configConntionTimeOut);
			}
			
		} catch (Exception e) {
			ExceptionUtil.log((e));	
		}
	}

	public static RestClient getInstance() {
		return new RestClient();
	}

	public RestClient get() throws Exception {
		this.httpMethod = "GET";
		return call();
	}

	public RestClient post() throws Exception {
		this.httpMethod = "POST";
		return call();
	}

	public RestClient delete() throws Exception {
		this.httpMethod = "DELETE";
		return call();
	}

	public RestClient put()  throws Exception {
		this.httpMethod = "PUT";
		return call();
	}

    
	private String getBaseUrl(String configId) throws Exception{
		String baseServiceName = this.serviceName;
		// An explicit setGateway() always routes via the gateway service, named "gateway" unless
		// configured. Otherwise a non-zero gateway.forward.maxtime enables routing via the gateway
		// only while its measured average response time is known (not -1) and below that limit.
		// With limit "200", an average of 150 uses the gateway, while 250 or -1 keeps serviceName.
		String smartGatewayTime = ConfigUtil.getConfig("gateway.forward.maxtime");
		if(this.gateway||StringUtils.isNotBlank(smartGatewayTime)) {//网关是开启状态
		   String gatewayServiceName = ConfigUtil.getConfig("gateway.service.name", "gateway");
		   if(this.gateway)
			   baseServiceName = gatewayServiceName;
		   else if((StringUtils.isNotBlank(smartGatewayTime))&&!smartGatewayTime.equals("0")) {//网关开启
			  float avgTime = LocalServiceNameUtil.getAvgResponseTime(gatewayServiceName);
			  if(avgTime!=-1f&&avgTime<Float.parseFloat(smartGatewayTime))
				  baseServiceName = gatewayServiceName;
		   }
			
		}
		return LocalServiceNameUtil.getBaseUrl(baseServiceName, configId,this.loadBlanceBeanId);
	}
	
	public RestClient call() throws Exception{
		String responseStr = "";
		String restUrl = "";
		// A URL not starting with "http" is a path appended to a resolved base URL. Its config id
		// is serviceName, or the path itself when no service name is set.
		if (!this.url.startsWith("http")) {
			String configId = this.serviceName;
			if(StringUtils.isBlank(configId))
				configId = this.url;
			restUrl = getBaseUrl(configId) + this.url;
		} else {
			restUrl = this.url;
		}
		// Each "{name}" occurrence is replaced literally; with {id:"7"}, "/user/{id}" becomes
		// "/user/7", and placeholders without a value stay as written.
		for (String paramName : this.pathParams.keySet()) {
			restUrl = restUrl.replace("{" + paramName + "}", this.pathParams.get(paramName));
		}
		if (this.addToken) {
			String token = "";
			// A blank userId uses the current user's token; otherwise a token is issued for the
			// given userId.
			if(StringUtils.isBlank(this.userId))
				  token = JwtTokenService.getCurrentUserIdToken();
			else {
				  token = JwtTokenService.getToken(this.userId);
			}
			this.headers.put("identitytoken", token);
		}
		if (debug) {
			// Debug mode also adds debugService=true to the query parameters sent.
			this.urlParams.put("debugService", "true");
			LogUtil.info("调试:准备请求地址=" + restUrl);
		}
		// Only reached when call() is invoked directly without setHttpMethod, since
		// get()/post()/put()/delete() always set a method first.
		if (StringUtils.isBlank(this.httpMethod)) {
			this.httpMethod = "get";
		}
		boolean transaction = false;
		//服务请求的时候传递事务配置
		if(AppContext.getServiceConfig()!=null) {
			transaction = AppContext.getServiceConfig().getTransaction();
		}
		ClientRequestEntry  clientRequestEntry = ClientUtil.getClientRequestEntry();
		clientRequestEntry.setUrl(restUrl);
		clientRequestEntry.setMethod(httpMethod);
		clientRequestEntry.setRequestBodyFlag(this.isRequestBody);
		clientRequestEntry.setRequestBodyStr(requestBodyStr);
		clientRequestEntry.setHeadersMap(headers);
		// Only the read timeout is set here; 0 comes from a blank or invalid config.
		clientRequestEntry.setReadTimeOut(conntionTimeOut);
		clientRequestEntry.setAddTraceId(true);
		clientRequestEntry.setUrlParamsMap(urlParams);
		clientRequestEntry.setPostParamsMap(postParams);
		clientRequestEntry.setTransaction(transaction);
		clientRequestEntry.setDebug(AppContext.getDebug());
		clientRequestEntry.setCookies(this.cookies);
		clientRequestEntry.setFileParamsMap(this.fileParamsMap);
		clientRequestEntry.setResponseBodyStreamFlag(this.responseStream);
		
		if (this.async) {
			// The async callback receives the response itself; responseBody, responseCode and
			// responseHeader keep their previous values.
			ClientUtil.connectionUrl(clientRequestEntry, this.callBack);
		} else {
			this.responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
			if (!responseEntry.getSuccessful()) {
				// On failure, responseBody holds setErrorMsg's text if given, else the response
				// entry as JSON, so callers must check getResponseCode or getResponseEntry before
				// parsing it.
				if (StringUtils.isNotBlank(this.errorMsg)) {
					responseStr = this.errorMsg;
				}else {
					responseStr = responseEntry.toJson();
				}
			} else {
				if(!this.responseStream)
				   responseStr = responseEntry.getBody();
			}
			this.responseBody = responseStr;
			this.responseCode = responseEntry.getResponseCode();
			this.responseHeader = responseEntry.getHeaders();
		}
		return this;
	}
	
	/**
	 * Reads the file name from the ";"-separated second part of Content-Disposition, with
	 * "filename=" and quotes removed; an encoded filename*=utf-8'' name is decoded. It returns ""
	 * when the header is blank or has only one part.
	 */
	public String getHeaderDownloadFileName() {
		String dispositionHeader = this.responseHeader.get("Content-Disposition");
		if(StringUtils.isNotBlank(dispositionHeader)) {
			String[] strings = dispositionHeader.split(";\\s*");
			if(strings.length>1) {
				dispositionHeader = strings[1].replace("filename=","");
				dispositionHeader = dispositionHeader.replace("\"","");
				// 17 is the length of the "filename*=utf-8''" prefix. "+" is turned into "%2B" so
				// URLDecoder keeps it as a plus, not a space. For example, `attachment;
				// filename="a b.txt"` yields "a b.txt". responseHeader is null until a synchronous
				// call has run.
				if(StringUtils.startsWithIgnoreCase(dispositionHeader,"filename*=utf-8''"))
					dispositionHeader = URLDecoder.decode(dispositionHeader.substring(17).replace("+","%2B"), StandardCharsets.UTF_8);
			}else
				return "";
			return dispositionHeader;
		}else
			return "";
	}

	public Document getDocument() throws Exception {
	     return JsonUtil.json2doc(this.responseBody);
	}
	
	public List<Document> getDocuments() {
		String jsonStr = this.responseBody.trim();
		// A body that is not a JSON array is wrapped in brackets, so a single object "{...}"
		// becomes a one-element list.
		if(jsonStr.startsWith("[")&&jsonStr.endsWith("]")) {
			return JsonUtil.jsonArray2docs(this.responseBody);
		}else
			return JsonUtil.jsonArray2docs("["+jsonStr+"]");
	}
	
	public <T> T getBean(Class<T> clazz) {
		return JsonUtil.json2Bean(this.responseBody,clazz);
	}
	
	public <T> List<T> getBeans(Class<T> clazz) {
		return JsonUtil.jsonArray2BeanArray(this.responseBody,clazz);
	}
	
	public RestClient addPathParams(String paramsName, String value) {
		this.pathParams.put(paramsName, value);
		return this;
	}

	public RestClient addUrlParams(String paramsName, String value) {
		this.urlParams.put(paramsName, value);
		return this;
	}
	
	public RestClient addUrlParams(String paramsName, Map<String, String> params) {
		this.urlParams.putAll(params);
		return this;
	}
	
	public RestClient addPostParams(String paramsName, String value) {
		this.postParams.put(paramsName, value);
		return this;
	}
	
	public RestClient addPostParams(Map<String, String> params) {
		this.postParams.putAll(params);
		return this;
	}
	
	public RestClient addPostDocParams(String paramsName, Document doc) throws Exception {
		// The document is sent as one form field whose value is its JSON text; the bean and list
		// variants below do the same.
		this.postParams.put(paramsName,JsonUtil.doc2Json(doc));
		return this;
	}
	
	public RestClient addPostDocsParams(String paramsName, List<Document> docs) throws Exception {
		this.postParams.put(paramsName, JsonUtil.docs2Json(docs));
		return this;
	}
	
	public RestClient addPostBeanParams(String paramsName, Object obj) throws Exception {
		this.postParams.put(paramsName, JsonUtil.bean2Json(obj));
		return this;
	}
	
	public RestClient addPostBeansParams(String paramsName, List<Object> objs) throws Exception {
		this.postParams.put(paramsName, JsonUtil.beans2Json(objs));
		return this;
	}


	

	public String getResponseBody() {
		return responseBody;
	}

	public RestClient addHeaders(String headerName, String value) {
		this.headers.put(headerName, value);
		return this;
	}

	public RestClient setRequestBody(boolean isRequestBody) {
		this.isRequestBody = isRequestBody;
		return this;
	}
	
	public RestClient setRequestBodyStr(String requestBodyStr) {
		// Setting body text also turns on body mode, so setRequestBody(true) is not needed first.
		this.isRequestBody = true;
		this.requestBodyStr = requestBodyStr;
		return this;
	}

	public RestClient setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
		return this;
	}

	public RestClient setUrl(String url) {
		this.url = url;
		return this;
	}

	public RestClient setHttpMethod(String method) {
		this.httpMethod = method;
		return this;
	}

	public RestClient setHeaders(Map<String, String> headers) {
		// The map is stored as given, so call() writes identitytoken into the caller's own map.
		this.headers = headers;
		return this;
	}

	public RestClient setDebug() {
		this.debug = true;
		return this;
	}

	public RestClient setPathParams(LinkedHashMap<String, String> pathParams) {
		this.pathParams = pathParams;
		return this;
	}

	public RestClient setGateway() {
		this.gateway = true;
		return this;
	}

	public RestClient setUserId(String userId) {
		this.userId = userId;
		return this;
	}
	public RestClient setConntionTimeOut(int conntionTimeOut) {
		this.conntionTimeOut = conntionTimeOut;
		return this;
	}

	public RestClient setUrlParams(Map<String, String> urlParams) {
		this.urlParams = urlParams;
		return this;
	}

	
	public RestClient setLoadBlanceBeanId(String loadBlanceBeanId) {
		this.loadBlanceBeanId = loadBlanceBeanId;
		return this;
	}

	public RestClient setPostParams(Map<String, String> postParams) {
		this.postParams = postParams;
		return this;
	}

	public  RestClient  setServiceName(String serviceName) {
		this.serviceName = serviceName;
		return this;
	}
	
	
	public RestClient  setResponseStream(boolean downloadStram) {
		this.responseStream = downloadStram;
		return this;
	}

	public RestClient addToken(boolean addToken) {
		this.addToken = addToken;
		return this;
	}

	public RestClient setAsync(boolean async) {
		this.async = async;
		return this;
	}

	public RestClient setCallBack(Callback callBack) {
		this.callBack = callBack;
		return this;
	}

	public  Map<String, String>  getCookies() {
		// The live map is returned; changes to it affect the next call.
		return cookies;
	}

	public RestClient  setCookies(Map<String, String> cookies) {
		this.cookies = cookies;
		return this;
	}
	
	public RestClient addCookie(String cookieName,String cookieValue) {
		this.cookies.put(cookieName, cookieValue);
		return this;
	}
	
	
	public  RestClient addFile(String fieldName,java.util.List<?>  files) {
		// Replaces any earlier list under the same field name.
		this.fileParamsMap.put(fieldName, files);
		return this;
	}

	public Map<String, List<?>> getFileParamsMap() {
		return fileParamsMap;
	}

	public void setFileParamsMap(Map<String, List<?>> fileParamsMap) {
		this.fileParamsMap = fileParamsMap;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public ClientResponseEntry getResponseEntry() {
		return responseEntry;
	}

	public void setResponseEntry(ClientResponseEntry responseEntry) {
		this.responseEntry = responseEntry;
	}

	public HashMap<String,String> getResponseHeader() {
		return responseHeader;
	}

	public void setResponseHeader(HashMap<String,String> responseHeader) {
		this.responseHeader = responseHeader;
	}
	
	
	
	
	
	
	
}
