/*
 * Handles one HTTP request from start to finish. It opens the per-thread context and copies query,
 * form and JSON-body parameters into the context document. It then either forwards the request
 * through a matching gateway route or calls a locally registered REST service after the identity
 * token check, and writes the resulting DocAndView to the response. Locally registered services
 * win: a gateway route is looked up only when no service matches the url and method. As a Runnable
 * it serves a servlet AsyncContext and completes it afterwards, and execute can also be called
 * directly. AppThreadManager.open and close bracket every AppContext read and write in execute.
 */
package cn.dornetec.framework.dispatcher;

import cn.dornetec.framework.analysis.apiqueue.impl.APIRequestInfoQueueCacheImpl;
import cn.dornetec.framework.analysis.service.APIAccessAndExceptionLog;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.AppThreadManager;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.login.service.JwtTokenService;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.dispatcher.GatewayRouterPluginHandler;
import cn.dornetec.gateway.dispatcher.GatewayRouterRuleHandler;
import cn.dornetec.gateway.dispatcher.GetewayRouterMatchUrlHandler;
import cn.dornetec.gateway.dispatcher.RouterRequestParamterHandler;
import cn.dornetec.gateway.security.service.SecurityRuleConfigUtil;
import cn.dornetec.gateway.waring.service.IWaringTriggerService;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.AsyncContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 请求的调度: 收集请求参数,找到url对应的REST服务(放入AppContext),按服务的认证类型检查identitytoken,
 * 调用服务并输出其DocAndView
 */
public class ActionDispatcher implements Runnable {

	/** 登录验证服务(登录、验证token)本身不需要identitytoken */
	public static final String LOGIN_URL = "/rest/core/auth/";

	/**
	 * Set only by the two-argument constructor and read only by run, so run needs an instance
	 * built that way; the no-argument constructor suits direct calls to execute.
	 */
	private AsyncContext asyncContext;
	private String requestUrl;

	public ActionDispatcher() {
	}

	public ActionDispatcher(AsyncContext asyncContext, String requestUrl) {
		this.asyncContext = asyncContext;
		this.requestUrl = requestUrl;
	}

	@Override
	public void run() {
		// complete() is in finally so the async request is ended even when an Error escapes
		// execute, which catches only Exception.
		try {
			// An empty appId lets any registered service be dispatched, and a null indoc merges no
			// extra parameters.
			execute((HttpServletRequest) asyncContext.getRequest(), (HttpServletResponse) asyncContext.getResponse(), true, requestUrl, "", null);
		} finally {
			asyncContext.complete();
		}
	}

	/**
	 * @param asyncFlag 是否为异步处理
	 * @param requestUrl 去掉根路径后的请求url
	 * @param appId 不为空时只调度这个应用的服务
	 * @param indoc 不为null时并入请求参数
	 */
	public void execute(HttpServletRequest request, HttpServletResponse response, boolean asyncFlag, String requestUrl, String appId, Document indoc) {
		DocAndView dv;
		try {
			// Must come before anything reads parameters: the container decodes url-encoded form
			// bodies in getParameterMap with this encoding, and setting it after the first read
			// has no effect.
			request.setCharacterEncoding("UTF-8");
			// Opened before the first AppContext access and closed in the last finally block of
			// this method, so the context values set below live for this request only.
			AppThreadManager.open(request, response, null);
			readRequestParams(request, indoc);
			P_ActionUrlConfigEntry serviceConfig = ControllerDispatcher.getServiceConfigByRequestUrl(requestUrl, request.getMethod());
			P_GatewayRouterConfig routerConfig = null;
			// Route lookup happens only when no service matched. With a null serviceConfig,
			// checkAuth can only return null or throw, so this call just sets the user id from a
			// valid token before routing, and the condition is decided by serviceConfig alone.
			if (serviceConfig == null && checkAuth(request, null, requestUrl) == null) {
				routerConfig = GetewayRouterMatchUrlHandler.getRouterConfigByUrl(request, requestUrl);
			}
			if (routerConfig != null) {
				dv = routeToBackend(request, routerConfig, requestUrl);
			} else if (serviceConfig == null || (StringUtils.isNotBlank(appId) && !appId.equals(serviceConfig.getAppId()))) {
				dv = ViewUtil.getErrorView("服务(" + requestUrl + ")不存在!", 404);
			} else {
				// Stored in AppContext before parsing and the auth check, so the controller and
				// anything it calls can read the matched service and its application.
				AppContext.setServiceConfig(serviceConfig);
				AppContext.setAppId(serviceConfig.getAppId());
				readMultipartParams(request);
				// This time checkAuth gets the service config: a service with authType 1 and no
				// valid token gets the 401 view, and the controller is not invoked.
				dv = checkAuth(request, serviceConfig, requestUrl);
				if (dv == null) {
					dv = ControllerDispatcher.executeControllerBean(serviceConfig, requestUrl);
				}
			}
		} catch (Exception e) {
			// Any exception from parsing, lookup, routing or the controller becomes an error view
			// with code 500 carrying its message; String.valueOf turns a null message into "null"
			// instead of throwing.
			ExceptionUtil.log(e);
			dv = ViewUtil.getErrorView(String.valueOf(e.getMessage()), 500);
		}
		// Write failures are logged and not rethrown, and close runs in finally, so the thread
		// context is released whether or not the response could be written.
		try {
			writeResponse(response, dv);
		} catch (Exception e) {
			ExceptionUtil.log(e);
		} finally {
			AppThreadManager.close();
		}
	}

	/**
	 * 有效的identitytoken设置当前用户;认证类型为1(需要登录)的服务没有有效的identitytoken时返回401
	 */
	private DocAndView checkAuth(HttpServletRequest request, P_ActionUrlConfigEntry serviceConfig, String requestUrl) throws Exception {
		// A blank token skips validation; otherwise checkTokenValid gets the token and the client
		// address, and a null result counts as invalid.
		String token = JwtTokenService.getTokenFromRequest(request);
		HashMap<String, String> tokenMap = StringUtils.isBlank(token) ? null : JwtTokenService.checkTokenValid(token, RequestUtil.getRemoteAddr());
		if (tokenMap != null) {
			// Only the userId entry of the token map is kept in the context.
			AppContext.setUserId(tokenMap.get("userId"));
		} else if (serviceConfig != null && serviceConfig.getAuthType() == 1 && !requestUrl.startsWith(LOGIN_URL)) {
			return ViewUtil.getErrorView("identitytoken无效或已过期,请先登录!", 401);
		}
		// Null means continue; callers use any non-null view as the response.
		return null;
	}

	/**
	 * 网关路由: 路由的插件(转发前、后)与参数处理,安全规则(转发前、后;拒绝的请求及缓存的结果不转发),转发到后端服务,
	 * 后端的响应(响应码、响应头、响应体)原样返回;请求记入请求队列和访问日志,再执行预警触发器
	 */
	private DocAndView routeToBackend(HttpServletRequest request, P_GatewayRouterConfig routerConfig, String requestUrl) throws Exception {
		// Taken before parameter handling and the plugins, so responseTime includes them as well
		// as the backend call.
		long startTime = System.currentTimeMillis();
		AppContext.setGatewayRouterConfig(routerConfig);
		RouterRequestParamterHandler.handlerParams(request, routerConfig);
		// One map shared by the plugins, the security rules and the warning triggers of this
		// request, carrying values from one stage to the next.
		HashMap<String, Object> extParams = new HashMap<String, Object>();
		DocAndView dv = GatewayRouterPluginHandler.executeRouterControlStrategyPlugs(requestUrl, routerConfig, "BeforeServiceExecution", null, extParams);
		// An error view from the before-plugins ends the request here, skipping the rules,
		// forwarding, the request queue, the access log and the triggers.
		if (dv.getIsError()) {
			return dv;
		}
		// A non-null result from the before-rules becomes the response and the backend is not
		// called; host then stays null in the logged record.
		DocAndView ruleDv = SecurityRuleConfigUtil.runBeforeApiExceuteRule(2, requestUrl, routerConfig.getGatewayAppId(), dv, extParams);
		String host = null;
		if (ruleDv != null) {
			dv = ruleDv;
		} else {
			ClientResponseEntry responseEntry = GatewayRouterRuleHandler.handleRouterConfig(routerConfig, requestUrl, request.getMethod());
			// When the client entry reports the body as closed, its body text goes to
			// getApiRedirectView; otherwise the open backend stream is kept and later copied out
			// by writeResponse.
			dv = responseEntry.getBodyClosed() ? ViewUtil.getApiRedirectView(responseEntry.getBody()) : ViewUtil.getGatewayStreamView(responseEntry.getBodyStream());
			dv.setResponseHeader(responseEntry.getHeaders());
			dv.setResponseCode(responseEntry.getResponseCode());
			host = StringUtils.substringBefore(StringUtils.substringAfter(responseEntry.getRequestUrl(), "://"), "/");
			SecurityRuleConfigUtil.runAfterApiExceuteRule(2, requestUrl, routerConfig.getGatewayAppId(), dv, extParams);
			// After-rules run before after-plugins, and the view the plugins return becomes the
			// response.
			dv = GatewayRouterPluginHandler.executeRouterControlStrategyPlugs(requestUrl, routerConfig, "AfterServiceExecution", dv, extParams);
		}
		// Measured before queueing, logging and the triggers, so their cost is not counted.
		long responseTime = System.currentTimeMillis() - startTime;
		HashMap<String, Object> requestInfo = new HashMap<String, Object>();
		// 请求队列按加入(响应)的时间排序,其统计从最新的一项向前取;访问日志记请求开始的时间
		requestInfo.put("requestTime", System.currentTimeMillis());
		requestInfo.put("responseTime", responseTime);
		requestInfo.put("responseCode", dv.getResponseCode());
		requestInfo.put("ip", RequestUtil.getRemoteAddr());
		requestInfo.put("userId", AppContext.getUserId());
		requestInfo.put("requestUrl", requestUrl);
		requestInfo.put("host", host);
		// Records are grouped per url string through its hashCode: "/a" is 47 * 31 + 97 = 1554, so
		// key "1554".
		APIRequestInfoQueueCacheImpl.getInstance().addAPIRequestInfo(String.valueOf(requestUrl.hashCode()), requestInfo);
		// The Document is built from requestInfo and then gets appended fields: requestTime is
		// overwritten with startTime, and serviceId, totalTime and createTime are added.
		APIAccessAndExceptionLog.getApiAccessLogDao().saveLog(new Document(requestInfo).append("requestTime", startTime).append("serviceId", routerConfig.getId())
				.append("totalTime", responseTime).append("createTime", DateTimeUtil.getNow()), null);
		// The four triggers run in this fixed order for every routed request that passed the
		// before-plugins, including requests answered by a security rule; each bean is fetched by
		// id on every call.
		for (String triggerBeanId : new String[] { "ResponseTimeoutWaringTriggerRule", "ResponseCodeWaringTriggerRule", "RequestSpeedWaringTriggerRule",
				"BusinessDataWaringTriggerRule" }) {
			((IWaringTriggerService) BeanFactory.getBean(triggerBeanId)).execute(2, responseTime, requestUrl, dv, extParams);
		}
		return dv;
	}

	/** url及表单参数,以及JSON对象请求体中的字段,放入请求文档 */
	private void readRequestParams(HttpServletRequest request, Document indoc) throws Exception {
		// Sources are merged in a fixed order and later ones overwrite equal keys: JSON body
		// fields, then query and form parameters, then indoc. Example: body {"a":"1"} with query
		// a=2 leaves "2".
		Document contextDoc = AppContext.getContextDocument();
		String contentType = StringUtils.defaultString(request.getContentType());
		// Any other content type, including none, has its raw body read here. Form and multipart
		// bodies are left unread for getParameterMap and ServletFileUpload, which need the stream.
		if (!contentType.startsWith("application/x-www-form-urlencoded") && !contentType.startsWith("multipart/")) {
			byte[] body = IOUtils.toByteArray(request.getInputStream());
			String requestBody = new String(body, StandardCharsets.UTF_8);
			AppContext.setRequestBodyByte(body);
			AppContext.setRequestBody(requestBody);
			// Only a body whose trimmed text starts with "{" is merged; arrays and plain text stay
			// available only as the raw body.
			if (StringUtils.trim(requestBody).startsWith("{")) {
				contextDoc.putAll(JsonUtil.json2doc(requestBody));
			}
		} else {
			// 表单的请求体已作为参数读取
			AppContext.setRequestBody("");
		}
		// url中的参数与请求体中的表单参数分别记录
		Set<String> urlParamNames = new HashSet<String>();
		// Names are URL-decoded to match the decoded keys of getParameterMap; an empty query
		// string splits into nothing, and "a=1&b" gives the names a and b.
		for (String param : StringUtils.split(StringUtils.defaultString(request.getQueryString()), '&')) {
			urlParamNames.add(URLDecoder.decode(StringUtils.substringBefore(param, "="), "UTF-8"));
		}
		for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
			// Repeated values are joined with commas, so a=1&a=2 gives "1,2"; a name present in
			// both the query and the form body goes only into the GET map.
			String value = String.join(",", param.getValue());
			contextDoc.put(param.getKey(), value);
			(urlParamNames.contains(param.getKey()) ? AppContext.getInGetParamsMap() : AppContext.getInPostParamsMap()).put(param.getKey(), value);
		}
		if (indoc != null) {
			// Applied last, so values passed in by the caller override request parameters.
			contextDoc.putAll(indoc);
		}
	}

	/**
	 * multipart/form-data请求: 普通字段放入请求文档,上传的文件放入AppContext的上传文件列表(其字段名的值为文件名)。
	 * 只在调用本机的服务时解析,网关路由的请求由路由的参数处理原样转发
	 */
	private void readMultipartParams(HttpServletRequest request) throws Exception {
		// Non-multipart requests return without touching the body.
		if (!ServletFileUpload.isMultipartContent(request)) {
			return;
		}
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		// UTF-8 header decoding keeps non-ASCII field and file names readable.
		upload.setHeaderEncoding("UTF-8");
		for (FileItem item : upload.parseRequest(request)) {
			// For a file part the stored value is the client's file name, so reading that field
			// from the request gives the name, while the FileItem itself goes to the upload list
			// that getUploadFiles reads.
			String value = item.isFormField() ? item.getString("UTF-8") : item.getName();
			AppContext.getContextDocument().put(item.getFieldName(), value);
			AppContext.getInPostParamsMap().put(item.getFieldName(), value);
			if (!item.isFormField()) {
				AppContext.getInFileParamsList().add(item);
			}
		}
	}

	/**
	 * 输出视图: 流(文件流作为附件下载)原样输出后关闭,其它为视图的输出内容;BlankView的服务已自己写了响应
	 */
	public static void writeResponse(HttpServletResponse response, DocAndView dv) throws Exception {
		// A blank view returns before status, headers or body are set, so nothing is written over
		// what the service already sent.
		if (dv.getViewId().equals(DocAndView.BLANK_VIEW)) {
			return;
		}
		// Status, type, headers and cookies are all set before any body byte, because they cannot
		// change once the response is committed.
		response.setStatus(dv.getResponseCode());
		response.setContentType(dv.getContentType());
		for (Map.Entry<String, String> header : dv.getResponseHeader().entrySet()) {
			response.setHeader(header.getKey(), header.getValue());
		}
		for (Cookie cookie : dv.getCookie()) {
			response.addCookie(cookie);
		}
		if (dv.getStream() != null) {
			if (dv.getViewId().equals(DocAndView.FILE_STREAM_VIEW)) {
				// filename* carries a UTF-8 percent-encoded name; URLEncoder turns spaces into
				// "+", so they are swapped for %20: "a b.txt" becomes "a%20b.txt".
				response.setHeader("Content-Disposition", "attachment;filename*=UTF-8''"
						+ URLEncoder.encode(dv.getFileName(), "UTF-8").replace("+", "%20"));
			}
			// try-with-resources closes the source stream, such as a backend response body, even
			// if copying fails.
			try (InputStream stream = dv.getStream()) {
				IOUtils.copy(stream, response.getOutputStream());
			}
		} else {
			// Views without a stream are rendered to text by ViewUtil.execute and written as UTF-8
			// bytes.
			response.getOutputStream().write(ViewUtil.execute(dv).getBytes(StandardCharsets.UTF_8));
		}
		// Flushing commits the response before the caller closes the context or completes the
		// async request.
		response.flushBuffer();
	}
}
