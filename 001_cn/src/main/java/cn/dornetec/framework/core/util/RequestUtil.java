package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.context.AppContext;

import org.bson.Document;

/**
 * 当前请求的参数: 路径变量、url及表单参数和JSON请求体中的字段,均由调度器放入AppContext的请求文档中
 */
public class RequestUtil {

	/** 参数的字符串值,没有时为空串 */
	public static String getString(String name) {
		Object value = AppContext.getContextDocument().get(name);
		return value == null ? "" : value.toString();
	}

	public static void put(String name, Object value) {
		AppContext.getContextDocument().put(name, value);
	}

	public static <T> T getBean(Class<T> clazz) {
		return DocumentUtil.doc2Bean(AppContext.getContextDocument(), clazz);
	}

	public static String getRemoteAddr() {
		return AppContext.getRequest() == null ? "" : AppContext.getRequest().getRemoteAddr();
	}

	public static Document getContextDocument() {
		return AppContext.getContextDocument();
	}
}
