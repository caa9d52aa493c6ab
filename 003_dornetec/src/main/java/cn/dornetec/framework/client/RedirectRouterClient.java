/*
 * Forwards the gateway's current inbound request to a backend URL and returns the backend's
 * response. routerRedirectToUrl copies the query parameters, form parameters, raw body and
 * uploaded files from AppContext into a ClientRequestEntry, then sends it through call() and
 * retries on failure. Uploaded temporary files are deleted once sending ends. call() wraps the
 * request in Hystrix when a configuration is given and otherwise connects directly. The header
 * helpers change a caller-owned header map in place before that map is passed in as headersMap.
 */
package cn.dornetec.framework.client;

import cn.dornetec.framework.client.hystrix.GatewayHystrixUtil;
import cn.dornetec.framework.client.hystrix.HystrixPropertiesEntry;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.SystemVarintUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class RedirectRouterClient {

	
	
	/**
	 * 路由转发
	 * 
	 * @param hystrixPropertiesEntry
	 * @param redirectUrl        转发的URL地址
	 * @param method             转发的Method方法
	 * @param isRequestBody      是否是报文请求
	 * @param headersMap         HTTP协议头信息
	 * @param connectionTimeOut  连接超时
	 * @param retryNum           重试次数
	 * @param retrySleep         重试等待时间
	 * @param responseBodyStreamFlag true响应结果为二级制
	 * @param addTrace           是否添加链路追踪
	 * @param userId             转发的用户ID
	 * @param password           密码
	 * @param redirectType       转发类型
	 * @param requestBodyStreamFlag RequestBody的内容是字节流，不是JSON对象
	 * @return
	 * @throws Exception
	 */

	public static ClientResponseEntry routerRedirectToUrl(HystrixPropertiesEntry hystrixPropertiesEntry,String redirectUrl, String method,boolean isRequestBody, Map<String, String> headersMap, int connectionTimeOut,int retryNum,int retrySleep, boolean responseBodyStreamFlag,boolean addTrace,String userId,String password,int redirectType,boolean requestBodyStreamFlag) throws Exception {
	
		// These values come from AppContext, so this must run on the thread serving the inbound
		// request.
		Map<String, String> urlParamsMap = AppContext.getInGetParamsMap();
		Map<String, String> postParamsMap = AppContext.getInPostParamsMap();
		List<FileItem> fileItems = AppContext.getInFileParamsList();
		
		
		ClientRequestEntry  clientRequestEntry = ClientUtil.getClientRequestEntry();
		
		clientRequestEntry.setUrl(redirectUrl);
		clientRequestEntry.setMethod(method);
		clientRequestEntry.setRequestBodyFlag(isRequestBody);
		clientRequestEntry.setHeadersMap(headersMap);
		// The one connectionTimeOut value sets both the read and the write timeout.
		clientRequestEntry.setReadTimeOut(connectionTimeOut);
		clientRequestEntry.setWriteTimeOut(connectionTimeOut);
		clientRequestEntry.setUrlParamsMap(urlParamsMap);
		clientRequestEntry.setPostParamsMap(postParamsMap);
		clientRequestEntry.setRequestBodyStr(AppContext.getRequestBody());
		clientRequestEntry.setAddTraceId(addTrace);
		clientRequestEntry.setDebug(AppContext.getDebug());
		clientRequestEntry.setResponseBodyStreamFlag(responseBodyStreamFlag);
		clientRequestEntry.setUserId(userId);
		clientRequestEntry.setPwd(password);
		
		clientRequestEntry.setRedirectType(redirectType);
		clientRequestEntry.setRequestBodyStreamFlag(requestBodyStreamFlag);
		clientRequestEntry.setEncodeParams(AppContext.getGatewayRouterConfig().getEncodeParams());
		/** 把网关自己的文件列表拿来，转发到后台**/
		if(fileItems.size()>0) {
			String fileNames = "";
			HashMap<String,java.util.List<?>> fileMap  = new HashMap<String,java.util.List<?>>();
			for(FileItem fileItem : fileItems) {
				String fieldName = fileItem.getFieldName();
				List<FileItem> fileLists = (List<FileItem>) fileMap.get(fieldName);
				if(fileLists==null) {
					fileLists = new ArrayList<FileItem>();
					fileLists.add(fileItem);
					fileMap.put(fieldName, fileLists);
				}else {
					fileLists.add(fileItem);
				}
				fileNames += fileItem.getName()+" ";
			}
			if(AppContext.getDebug()) {
				LogUtil.debug("转发附件到后端:"+fileNames);
			}
			clientRequestEntry.setFileParamsMap(fileMap);
		}
		// For a PUT or DELETE form request, the raw body is split on "&" and replaces the
		// context's post parameters. "a=1&b=x=y" gives {a:"1", b:"x=y"}, because only the first
		// "=" splits a pair. Pairs without "=" are dropped, values are not URL-decoded, and a
		// repeated name keeps its last value.
		if ((method.equalsIgnoreCase("put")||method.equalsIgnoreCase("delete"))&& isRequestBody==false) {//put和delete表单请求，把请求体解析为post参数
			HashMap<String,String> newPostParamsMap = new HashMap<String,String>();
			String params[] = StringUtils.split(clientRequestEntry.getRequestBodyStr(), "&");
			for(String postItemStr:params) {
				int spos = postItemStr.indexOf("=");
				if(spos!=-1) {
					String fdName = postItemStr.substring(0, spos);
					String fdValue = postItemStr.substring(spos+1, postItemStr.length());
					newPostParamsMap.put(fdName, fdValue);
		        }
			}
			clientRequestEntry.setPostParamsMap(newPostParamsMap);
		}
		ClientResponseEntry responseEntry = null;
		try {
		responseEntry = call(clientRequestEntry,hystrixPropertiesEntry);
		
		
		/**  如果出错继续循环重试**/
		if(!responseEntry.getSuccessful()) {
			// retryNum counts attempts after the first, so 2 allows at most three calls. The same
			// entry is resent each time, and the loop stops at the first successful response.
			while(retryNum >0 && !responseEntry.getSuccessful()) {
				/**暂停一下**/
				if(retrySleep>0) {
					Thread.sleep(retrySleep);
				}
				LogUtil.debug("服务调用失败准备进行重试="+retryNum+" url="+clientRequestEntry.getUrl());
				responseEntry = call(clientRequestEntry,hystrixPropertiesEntry);
				retryNum = retryNum -1;
			}
		}
		} finally {
			/**删除文件**/
			for(FileItem fileItem : fileItems) {
				// Runs whether sending succeeded, failed or threw, so the file items must not be
				// read after this; an exception from call propagates after deletion.
				fileItem.delete();
			}
		}
		
		if(AppContext.getDebug()) {
			LogUtil.debug("路由转发结果HTTP状态码:"+responseEntry.getResponseCode());
			if(responseEntry.getSuccessful()) {
				// A closed body was read into a string; otherwise it stays a stream for the caller
				// and is not logged.
				if(responseEntry.getBodyClosed())
				   LogUtil.debug("路由转发成功Body返回字符串="+responseEntry.getBody());
				else {
					LogUtil.debug("路由转发成功Body返回结果为字节流");
				}
				LogUtil.debug("路由转发成功,Header返回结果="+responseEntry.getHeaders());
			}else {
	            LogUtil.debug("路由转发失败,Header返回结果="+responseEntry.getHeaders());
	            LogUtil.debug("路由转发失败,Body返回结果="+responseEntry.toJson());
			}
		}
		return responseEntry;
	}
	
	
	/**
	 * 调用接口远程接口

	 * @param clientRequestEntry
	 * @param hystrixPropertiesEntry
	 * @return
	 * @throws Exception
	 */
	private static ClientResponseEntry call(ClientRequestEntry clientRequestEntry,HystrixPropertiesEntry hystrixPropertiesEntry) throws Exception{
		
		ClientResponseEntry responseEntry=null;
		// With a Hystrix configuration, the request goes through GatewayHystrixUtil; with null, it
		// goes straight to ClientUtil.connectionUrl.
		if(hystrixPropertiesEntry!=null) {
			responseEntry = GatewayHystrixUtil.execute(clientRequestEntry,hystrixPropertiesEntry);	
		}else {
			responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
		}
		return responseEntry;
	}
	
	/**
	 * 过滤Header转发的头
	 * 
	 * @param headersMap
	 * @param filterTransferHeader   , 为空代表不转发任何头，*代表全部转发，其他解析为Header名称，多个可以以逗号隔开
	 * @throws Exception
	 */
	public static void filterHttpHeader(HashMap<String, String> headersMap,String filterTransferHeader) throws Exception {
		// "*" leaves the map untouched, and a blank value removes every header.
		if ("*".equals(filterTransferHeader))
			return;
		if (StringUtils.isBlank(filterTransferHeader)){
			headersMap.clear();
			return;
		}
		// Names are compared in lower case, so "Content-Type,X-User" keeps "content-type" and
		// "X-USER" but drops "Cookie"; removal goes through the iterator to edit the map in place.
		List<String> transferHeaderArray = CommonUtil.splitAsList(filterTransferHeader.toLowerCase(), ",");
		Iterator<Map.Entry<String, String>> it = headersMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> item = it.next();
			if (!transferHeaderArray.contains(item.getKey().toLowerCase())){
				it.remove();
			}
		}
	}
	
	/**
	 * 增加Header
	 * 
	 * @param headersMap
	 * @param doc
	 * @throws Exception
	 */
	private static void addHttpHeader(HashMap<String,String> headersMap, Document doc) throws Exception {
		for (String key : doc.keySet()) {
			// Each value has context-document parameters substituted before it is stored, and it
			// overwrites any header of the same name.
			String value = DocumentUtil.getString(doc, key);
			value = SystemVarintUtil.replaceDocumentParams(value, AppContext.getContextDocument());
			headersMap.put(key, value);
		}
	}
	
	/**
	 * 增加HTTP传递协议头
	 * 
	 * @param headersMap
	 * @param addTransferHeader
	 * @throws Exception 
	 */
	public static void addHttpHeader(HashMap<String,String> headersMap,String addTransferHeader) throws Exception {
		if(StringUtils.isBlank(addTransferHeader)){
			return;
		}
		// Only text starting with "{" or ending with "}" is parsed as a JSON name/value object;
		// any other non-blank text adds nothing.
		if (addTransferHeader.startsWith("{") || addTransferHeader.endsWith("}")) {
			Document doc = JsonUtil.json2doc(addTransferHeader);
			addHttpHeader(headersMap,doc);
			return ;
		}
		return;
	}
	
	/**
	 * 清空URL头部
	 * 
	 * @param originalUrl
	 * @param host
	 * @return
	 */
	private static String cleanUrl(String originalUrl,String host) {
		String newUrl = originalUrl;
		if (originalUrl.startsWith("https://")) {
			newUrl = originalUrl.substring("https://".length() + host.length());
		} else if (originalUrl.startsWith("http")) {
			newUrl = originalUrl.substring("http://".length() + host.length());
		}
		StringBuffer buffer = new StringBuffer(newUrl);
		if ((newUrl.startsWith("https://") && newUrl.length() == "https://".length())
				|| ((newUrl.startsWith("http://") && newUrl.length() == "http://".length()))) {
			buffer.append("/");
		}
		return buffer.toString();
	}
}
