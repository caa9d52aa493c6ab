package cn.dornetec.framework.view.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.Cookie;

import org.bson.Document;

/**
 * 服务的返回结果: JSON文档(或其它JSON数据)、状态码、响应头和Cookie
 */
public class DocAndView {

	private Document doc = new Document();
	/** 不为null时输出它而不是doc,如列表或JavaBean */
	private Object data;
	private int responseCode = 200;
	private String contentType = "application/json;charset=utf-8";
	private HashMap<String, String> responseHeader = new HashMap<String, String>();
	private List<Cookie> cookie = new ArrayList<Cookie>();

	public Document getDoc() {
		return doc;
	}

	public void setDoc(Document doc) {
		this.doc = doc;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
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

	public List<Cookie> getCookie() {
		return cookie;
	}

	public void setCookie(List<Cookie> cookie) {
		this.cookie = cookie;
	}
}
