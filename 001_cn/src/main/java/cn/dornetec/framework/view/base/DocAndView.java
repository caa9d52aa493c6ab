/*
 * Holds everything a service hands back for one response. A view id picks how output is produced.
 * Alongside it sit a BSON result document, optional replacement data, a stream, a file or template
 * name, and the status code, content type, headers and cookies. ViewUtil's factory methods create
 * preset instances, and put fills the document. The dispatcher or ViewUtil.execute reads the view
 * id to choose which fields to emit. getCopyData and getIsError read the same fields back so a
 * result can be inspected before it is written.
 */
package cn.dornetec.framework.view.base;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.dispatcher.ActionDispatcher;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 服务的返回结果: 视图类型viewId,JSON文档(或其它JSON数据)、文件流或原样输出的响应体,状态码、响应头和Cookie
 */
public class DocAndView {

	/** 输出doc或data的JSON */
	public static final String JSON_VIEW = "JsonView";
	/** 出错时的JSON */
	public static final String ERROR_VIEW = "ErrorView";
	/** 原样输出doc中的ResponseBody */
	public static final String API_REDIRECT_VIEW = "APIRedirectView";
	/** 原样输出doc中的ResponseBody(已从网关的流中读出) */
	public static final String GATEWAY_VIEW = "GatewayView";
	/** 原样输出stream */
	public static final String GATEWAY_STREAM_VIEW = "GatewayStreamView";
	/** stream作为名为fileName的附件下载 */
	public static final String FILE_STREAM_VIEW = "FileStreamView";
	/** 服务已自己写了响应,不再输出 */
	public static final String BLANK_VIEW = "BlankView";
	/** 用doc的值执行Velocity模板templateId,输出结果 */
	public static final String VELOCITY_VIEW = "VelocityView";

	/**
	 * A new instance is a JSON view of an empty document with status 200 and a UTF-8 JSON content
	 * type, so callers only set what differs.
	 */
	private String viewId = JSON_VIEW;
	private Document doc = new Document();
	/** 不为null时输出它而不是doc,如列表或JavaBean;字符串为JSON原文 */
	private Object data;
	private InputStream stream;
	private String fileName;
	private String templateId;
	private int result;
	private boolean returnString = false;
	private int responseCode = 200;
	private String contentType = "application/json;charset=utf-8";
	/**
	 * Headers and cookies start as empty collections rather than null, so callers can add to the
	 * returned map and list directly.
	 */
	private HashMap<String, String> responseHeader = new HashMap<String, String>();
	private List<Cookie> cookie = new ArrayList<Cookie>();

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public Document getDoc() {
		return doc;
	}

	public void setDoc(Document doc) {
		this.doc = doc;
	}

	/**
	 * Writes into whichever document is current, so after setDoc it adds to the replacement.
	 * Returns this so calls chain, e.g. put("a",1).put("b",2).
	 */
	public DocAndView put(String key, Object value) {
		doc.put(key, value);
		return this;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/** 输出的分页结果,不是分页结果时为null */
	@SuppressWarnings("unchecked")
	public <T> IBasePageBean<T> getPageBean() {
		// The cast is unchecked, so the caller's T is not verified; a wrong element type shows up
		// only when an element is read.
		return data instanceof IBasePageBean ? (IBasePageBean<T>) data : null;
	}

	/** 输出数据的副本: JSON对象时为其文档,流或其它数据时为null */
	public Document getCopyData() {
		// The order of checks matters: a stream always gives null. Pass-through views parse their
		// raw ResponseBody text. With no data, the document itself is copied. Otherwise data is
		// used, as JSON text if it is a string or serialized if not.
		String json;
		if (stream != null) {
			return null;
		} else if (viewId.equals(API_REDIRECT_VIEW) || viewId.equals(GATEWAY_VIEW)) {
			json = doc.getString("ResponseBody");
		} else if (data == null) {
			// new Document(doc) copies only the top-level entries, so nested values are still
			// shared with this result.
			return new Document(doc);
		} else {
			json = data instanceof String ? (String) data : JsonUtil.toJson(data);
		}
		// Only text that starts with { after trimming is parsed. A JSON array such as [1,2], plain
		// text or a null body all give null.
		return StringUtils.startsWith(StringUtils.trim(json), "{") ? JsonUtil.json2doc(json) : null;
	}

	/** 错误视图,或结果中state为false */
	public boolean getIsError() {
		// Boolean.FALSE.equals treats a missing or non-Boolean state as success. A JSON view
		// without a state key gives false here; an error view, or state exactly false, gives true.
		return viewId.equals(ERROR_VIEW) || Boolean.FALSE.equals(doc.get(ViewUtil.getResultStateId()));
	}

	public boolean getIsSuccess() {
		return !getIsError();
	}

	public InputStream getStream() {
		return stream;
	}

	public void setStream(InputStream stream) {
		this.stream = stream;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	/** 处理结果,取自缓存的结果为0 */
	public void setResult(int result) {
		this.result = result;
	}

	/** 为true时executeView返回视图的输出而不写入响应 */
	public void setReturnString(boolean returnString) {
		this.returnString = returnString;
	}

	/** 执行视图: 返回其输出,或写入当前请求的响应并返回空串 */
	public String executeView() throws Exception {
		// With returnString set, the output is built in memory and nothing is written to a
		// response.
		if (returnString) {
			return ViewUtil.execute(this);
		}
		// Otherwise the dispatcher writes this result to the response that AppContext gives for
		// the current call, so this path needs a request in progress.
		ActionDispatcher.writeResponse(AppContext.getResponse(), this);
		return "";
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public HashMap<String, String> getResponseHeader() {
		return responseHeader;
	}

	public void setResponseHeader(HashMap<String, String> responseHeader) {
		this.responseHeader = responseHeader;
	}

	public List<Cookie> getCookie() {
		return cookie;
	}

	public void setCookie(List<Cookie> cookie) {
		this.cookie = cookie;
	}
}
