/*
 * Factory methods that build preset DocAndView results, plus execute, which turns a result into
 * the text it would send. Each factory starts from a fresh DocAndView and sets the view id,
 * document keys and content type that its view needs. The getErrorView overloads chain into one
 * another, each adding one field. execute switches on the view id and reads only the fields that
 * view uses, creating one shared Velocity engine on first template use. The state, msg and code
 * key names come from the three getters, which DocAndView.getIsError also reads.
 */
package cn.dornetec.framework.view.util;

import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.view.base.DocAndView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.bson.Document;

/**
 * 生成服务的返回结果,结果文档中state为是否成功,msg为提示信息,code为结果码
 */
public class ViewUtil {

	/**
	 * Created on first template use by getVelocityEngine, then shared by every later call.
	 */
	private static VelocityEngine velocityEngine;

	public static String getResultStateId() {
		return "state";
	}

	public static String getResultMsgId() {
		return "msg";
	}

	public static String getResultCodeId() {
		return "code";
	}

	public static DocAndView getJsonView() {
		return new DocAndView();
	}

	/**
	 * Document作为结果文档,其它对象(列表、JavaBean、分页结果)原样输出为JSON,字符串为JSON原文
	 */
	public static DocAndView getJsonView(Object obj) {
		DocAndView dv = new DocAndView();
		// A Document replaces the result document itself, so later put calls add to it; anything
		// else goes into data and is output instead of the document.
		if (obj instanceof Document) {
			dv.setDoc((Document) obj);
		} else {
			dv.setData(obj);
		}
		return dv;
	}

	/** msg为提示信息或结果值(如处理的个数) */
	public static DocAndView getSuccessView(Object msg) {
		DocAndView dv = new DocAndView();
		// State is stored as Boolean true, which getIsError reads as success.
		dv.getDoc().put(getResultStateId(), true);
		dv.getDoc().put(getResultMsgId(), msg);
		return dv;
	}

	public static DocAndView getErrorView(String msg) {
		DocAndView dv = new DocAndView();
		dv.setViewId(DocAndView.ERROR_VIEW);
		// Boolean false here, together with the error view id, makes getIsError true.
		dv.getDoc().put(getResultStateId(), false);
		dv.getDoc().put(getResultMsgId(), msg);
		return dv;
	}

	public static DocAndView getErrorView(String msg, int responseCode) {
		DocAndView dv = getErrorView(msg);
		dv.setResponseCode(responseCode);
		return dv;
	}

	/** 结果码resultCode放在结果文档的code中 */
	public static DocAndView getErrorView(String msg, int resultCode, int responseCode) {
		// The result has the error view, state false, msg, the HTTP status, then code. For example
		// ("bad", 1001, 400) gives {state:false,msg:"bad",code:1001} with status 400.
		DocAndView dv = getErrorView(msg, responseCode);
		dv.getDoc().put(getResultCodeId(), resultCode);
		return dv;
	}

	/** 原样输出responseBody,如后端API返回的结果 */
	public static DocAndView getApiRedirectView(String responseBody) {
		DocAndView dv = new DocAndView();
		dv.setViewId(DocAndView.API_REDIRECT_VIEW);
		// ResponseBody is the key that execute and getCopyData read for pass-through views.
		dv.getDoc().put("ResponseBody", responseBody);
		return dv;
	}

	/** 原样输出后端API返回的流 */
	public static DocAndView getGatewayStreamView(InputStream stream) {
		DocAndView dv = new DocAndView();
		dv.setViewId(DocAndView.GATEWAY_STREAM_VIEW);
		dv.setStream(stream);
		return dv;
	}

	/** 服务已自己写了响应 */
	public static DocAndView getBlankView() {
		DocAndView dv = new DocAndView();
		dv.setViewId(DocAndView.BLANK_VIEW);
		return dv;
	}

	/** 流作为名为fileName的附件下载,输出后关闭流 */
	public static DocAndView getFileStreamView(String fileName, InputStream stream) {
		// Reuses the gateway stream setup, then switches the view id; only the file view carries a
		// file name and the octet-stream type.
		DocAndView dv = getGatewayStreamView(stream);
		dv.setViewId(DocAndView.FILE_STREAM_VIEW);
		dv.setFileName(fileName);
		dv.setContentType("application/octet-stream");
		return dv;
	}

	/** 文件filePath作为名为fileName的附件下载 */
	public static DocAndView getFileView(String fileName, String filePath) throws Exception {
		// The file is opened here, so an unreadable path throws FileNotFoundException before any
		// view is built.
		return getFileStreamView(fileName, new FileInputStream(filePath));
	}

	/** 用结果文档的值执行Velocity模板(classpath中的views/模板id.vm),输出HTML */
	public static DocAndView getVelocityView(String templateId) {
		DocAndView dv = new DocAndView();
		dv.setViewId(DocAndView.VELOCITY_VIEW);
		dv.setTemplateId(templateId);
		dv.setContentType("text/html;charset=utf-8");
		return dv;
	}

	/**
	 * 视图的输出内容: Velocity模板的执行结果、原样输出的响应体、流的内容(UTF-8)或JSON
	 */
	public static String execute(DocAndView dv) throws Exception {
		switch (dv.getViewId()) {
		case DocAndView.VELOCITY_VIEW:
			// Templates load as classpath resources, e.g. templateId order/list reads
			// /views/order/list.vm; a missing resource throws IOException.
			String template = IOUtils.resourceToString("/views/" + dv.getTemplateId() + ".vm", StandardCharsets.UTF_8);
			StringWriter writer = new StringWriter();
			// The result document is a Map, so it serves directly as the template context: $key in
			// the template reads doc.get(key). The template id serves as the log name.
			getVelocityEngine().evaluate(new VelocityContext(dv.getDoc()), writer, dv.getTemplateId(), template);
			return writer.toString();
		case DocAndView.API_REDIRECT_VIEW:
		case DocAndView.GATEWAY_VIEW:
			// A missing ResponseBody gives an empty string instead of null.
			return StringUtils.defaultString(dv.getDoc().getString("ResponseBody"));
		case DocAndView.GATEWAY_STREAM_VIEW:
		case DocAndView.FILE_STREAM_VIEW:
			// The stream is read to its end and closed by try-with-resources, so a stream view can
			// be executed only once; bytes are decoded as UTF-8 whatever they hold.
			try (InputStream stream = dv.getStream()) {
				return IOUtils.toString(stream, StandardCharsets.UTF_8);
			}
		case DocAndView.BLANK_VIEW:
			return "";
		default:
			// data takes precedence over the document, the same rule the JSON view follows.
			Object data = dv.getData() != null ? dv.getData() : dv.getDoc();
			// 字符串(如拼好的JSON文本)原样输出
			return data instanceof CharSequence ? data.toString() : JsonUtil.toJson(data);
		}
	}

	/**
	 * synchronized so concurrent first calls create and initialize only one engine; later calls
	 * still take the lock.
	 */
	private static synchronized VelocityEngine getVelocityEngine() {
		if (velocityEngine == null) {
			velocityEngine = new VelocityEngine();
			velocityEngine.init();
		}
		return velocityEngine;
	}
}
