/*
 * Collects a request's inputs into one BSON Document and stores it as the request context. Query
 * and form parameters come first, then multipart form fields, then the parsed body for POST, PUT
 * and DELETE unless the route reads the body as a stream. Later sources overwrite earlier keys of
 * the same name. Multipart parsing also fills the context's post-parameter map and uploaded-file
 * list.
 */
package cn.dornetec.gateway.dispatcher;

import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.params.QueryParamsParser;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * @filename RouterRequestParamterHandler.java
 */
public class RouterRequestParamterHandler{
	
	/**
	 * Charset for multipart headers and field values, read from configuration with utf-8 as the
	 * default.
	 */
	private static String encoding = ConfigUtil.getConfig("http.multipart.formdata.encoding","utf-8");
	private static String contentType="multipart/form-data";
	
	public static void handlerParams(HttpServletRequest request,P_GatewayRouterConfig routerconfig) throws Exception {
		String requestBody = "";
		String method = request.getMethod();
		Document contextDocument = requestParameterMapToDocument(request);
		if(routerconfig.getRequestBodyStreamFlag() == false) {
			if(method.equalsIgnoreCase("post") || method.equalsIgnoreCase("put") || method.equalsIgnoreCase("delete")) {
				requestBody = AppContext.getRequestBody();
				// The body is merged with putAll, so a body field replaces a query parameter of
				// the same name.
				if(StringUtils.isNotBlank(requestBody)) {
					Document paramDoc = new Document();
					RequestUtil.requestBodyToDocument(requestBody, paramDoc);
					contextDocument.putAll(paramDoc);
				}
			}
		}
		AppContext.setContextDocument(contextDocument);
		// Runs only after the context document is stored, and its return value is not used here.
		QueryParamsParser.getQueryParameterMap(); 
	}
    
    public static Document requestParameterMapToDocument(HttpServletRequest request) throws Exception {
    	Document doc = new Document();
    	// A null request yields an empty document.
    	if(request == null) return doc;
    	Set<String> paramsNamesSet = request.getParameterMap().keySet();
    	for(String key:paramsNamesSet){
    		// getParameter returns only the first value of a repeated parameter.
    		String valueStr = request.getParameter(key);// 针对multipart/form-data请求方式
    		doc.put(key, valueStr);
    	}
    	parserMultipartFormData(request,doc);
    	return doc;
    }
    
	private static void parserMultipartFormData(HttpServletRequest request,Document doc) throws Exception {
		String requestContentType =	request.getHeader("content-type");
		// The check is a case-sensitive substring test on the Content-Type header, so
		// "multipart/form-data; boundary=..." qualifies.
		if(requestContentType !=null && (requestContentType.indexOf(contentType) != -1)){
			DiskFileItemFactory factory = new DiskFileItemFactory();
			// 存入内存的最大值,3000kb
			factory.setSizeThreshold(3072000);
            //用于处理文件上传的文件上传器
            ServletFileUpload upload = new ServletFileUpload(factory);
            //头部字符编码格式
            upload.setHeaderEncoding(encoding);
            // 单个文件最大上传值1000MB
            upload.setFileSizeMax(1048576000);
            // Items above the size threshold go to temporary disk storage. A file over the
            // per-file limit makes parseRequest throw, and the exception reaches the caller.
            List<FileItem> listFileItems = upload.parseRequest(request);
            for (FileItem item : listFileItems) {
                if (item.isFormField()) {// 判断是普通上传域(true-普通域,false-文件上传域)
                	// Form fields go both to the context map and to the document, overwriting a
                	// same-named parameter. File items are kept only in the context's file list.
                	AppContext.getInPostParamsMap().put(item.getFieldName(), item.getString(encoding));
                	doc.put(item.getFieldName(), item.getString(encoding));
                } else {
                	AppContext.getInFileParamsList().add(item);
                }
            }
		}
	}
}
