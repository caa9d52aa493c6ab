package cn.dornetec.framework.view.util;

import cn.dornetec.framework.view.base.DocAndView;

import org.bson.Document;

/**
 * 生成服务的返回结果,结果文档中state为是否成功,msg为提示信息
 */
public class ViewUtil {

	public static String getResultStateId() {
		return "state";
	}

	public static String getResultMsgId() {
		return "msg";
	}

	public static DocAndView getJsonView() {
		return new DocAndView();
	}

	/**
	 * Document作为结果文档,其它对象(列表、JavaBean、分页结果)原样输出为JSON
	 */
	public static DocAndView getJsonView(Object obj) {
		DocAndView dv = new DocAndView();
		if (obj instanceof Document) {
			dv.setDoc((Document) obj);
		} else {
			dv.setData(obj);
		}
		return dv;
	}

	public static DocAndView getSuccessView(String msg) {
		DocAndView dv = new DocAndView();
		dv.getDoc().put(getResultStateId(), true);
		dv.getDoc().put(getResultMsgId(), msg);
		return dv;
	}

	public static DocAndView getErrorView(String msg) {
		DocAndView dv = new DocAndView();
		dv.getDoc().put(getResultStateId(), false);
		dv.getDoc().put(getResultMsgId(), msg);
		return dv;
	}

	public static DocAndView getErrorView(String msg, int responseCode) {
		DocAndView dv = getErrorView(msg);
		dv.setResponseCode(responseCode);
		return dv;
	}
}
