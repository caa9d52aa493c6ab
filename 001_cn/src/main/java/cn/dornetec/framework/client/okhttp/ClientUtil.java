/*
 * Sends ClientRequestEntry calls through OkHttp. buildRequest first fixes the URL, headers, auth,
 * cookies and body. getClient then derives a per-call client from the shared base, with the
 * entry's timeouts and redirect choice, and the call executes. Synchronous calls pass the response
 * through readResponse into a ClientResponseEntry, while asynchronous ones hand the raw OkHttp
 * response to the callback. HOP_HEADERS filters both outgoing and returned headers.
 */
package cn.dornetec.framework.client.okhttp;

import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;

/**
 * HTTP客户端(OkHttp): 按ClientRequestEntry发送请求,返回ClientResponseEntry
 */
public class ClientUtil {

	/**
	 * Base client that does not follow redirects; clients derived with newBuilder share its
	 * connection pool and dispatcher.
	 */
	private static final OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build();
	/** 不转发的请求头与不返回的响应头(由连接本身决定) */
	private static final List<String> HOP_HEADERS = Arrays.asList("host", "content-length", "connection", "transfer-encoding", "accept-encoding", "content-encoding", "keep-alive");

	public static ClientRequestEntry getClientRequestEntry() {
		return new ClientRequestEntry();
	}

	/** 同步调用;连接或读写出错时返回state为false、响应码500、body为错误信息的响应 */
	public static ClientResponseEntry connectionUrl(ClientRequestEntry requestEntry) throws Exception {
		// Built outside the try, so an invalid URL throws to the caller instead of becoming a 500
		// response.
		Request request = buildRequest(requestEntry);
		ClientResponseEntry responseEntry = new ClientResponseEntry();
		responseEntry.setRequestUrl(request.url().toString());
		try {
			Response response = getClient(requestEntry).newCall(request).execute();
			readResponse(requestEntry, response, responseEntry);
		} catch (IOException e) {
			responseEntry.setResponseCode(500);
			responseEntry.setBody(e.getMessage());
			responseEntry.setBodyClosed(true);
		}
		if (requestEntry.getDebug()) {
			LogUtil.debug(requestEntry.getMethod() + " " + responseEntry.getRequestUrl() + " => " + responseEntry.getResponseCode());
		}
		return responseEntry;
	}

	/** 异步调用,结果交给callBack */
	public static void connectionUrl(ClientRequestEntry requestEntry, Callback callBack) throws Exception {
		// No ClientResponseEntry mapping, header filtering or debug logging here; failures of the
		// call reach the callback's onFailure.
		getClient(requestEntry).newCall(buildRequest(requestEntry)).enqueue(callBack);
	}

	private static OkHttpClient getClient(ClientRequestEntry requestEntry) {
		OkHttpClient.Builder builder = client.newBuilder();
		if (requestEntry.getConntionTimeOut() > 0) {
			builder.connectTimeout(requestEntry.getConntionTimeOut(), TimeUnit.MILLISECONDS);
		}
		if (requestEntry.getReadTimeOut() > 0) {
			builder.readTimeout(requestEntry.getReadTimeOut(), TimeUnit.MILLISECONDS);
		}
		if (requestEntry.getWriteTimeOut() > 0) {
			builder.writeTimeout(requestEntry.getWriteTimeOut(), TimeUnit.MILLISECONDS);
		}
		// Any value other than 1 follows both plain and HTTPS redirects.
		if (requestEntry.getRedirectType() != 1) {
			builder.followRedirects(true).followSslRedirects(true);
		}
		return builder.build();
	}

	private static Request buildRequest(ClientRequestEntry requestEntry) throws Exception {
		// HttpUrl.get throws on a malformed or non-HTTP URL; parameters are appended to any query
		// the URL already has.
		HttpUrl.Builder url = HttpUrl.get(requestEntry.getUrl()).newBuilder();
		for (Map.Entry<String, String> param : requestEntry.getUrlParamsMap().entrySet()) {
			if (requestEntry.getEncodeParams()) {
				url.addQueryParameter(param.getKey(), param.getValue());
			} else {
				url.addEncodedQueryParameter(param.getKey(), param.getValue());
			}
		}
		Request.Builder builder = new Request.Builder().url(url.build());
		for (Map.Entry<String, String> header : requestEntry.getHeadersMap().entrySet()) {
			// Compared in lower case, so "Host" and "HOST" are both dropped.
			if (header.getValue() != null && !HOP_HEADERS.contains(header.getKey().toLowerCase())) {
				builder.header(header.getKey(), header.getValue());
			}
		}
		// Read from the full map, so a Content-Type entry sets the body media type as well as
		// being sent as a header.
		String contentType = RequestUtil.getContentType(requestEntry.getHeadersMap());
		if (requestEntry.getAddTraceId()) {
			builder.header("traceId", StringUtils.defaultIfBlank(AppContext.getTraceId(), UUID.randomUUID().toString()));
		}
		if (StringUtils.isNotBlank(requestEntry.getUserId())) {
			// Set after the map's headers, so it replaces an Authorization entry there; the same
			// holds for Cookie below.
			builder.header("Authorization", "Basic " + CommonUtil.enBase64(requestEntry.getUserId() + ":" + StringUtils.defaultString(requestEntry.getPwd())));
		}
		if (!requestEntry.getCookies().isEmpty()) {
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> item : requestEntry.getCookies().entrySet()) {
				// Example: {a=1, b=2} becomes "a=1; b=2", in the map's iteration order.
				cookie.append(cookie.length() == 0 ? "" : "; ").append(item.getKey()).append('=').append(item.getValue());
			}
			builder.header("Cookie", cookie.toString());
		}
		if (requestEntry.getTransaction()) {
			builder.header("transaction", "true");
		}
		String method = requestEntry.getMethod().toUpperCase();
		// OkHttp allows a body on every method except GET and HEAD. getRequestBody never returns
		// null, which POST and PUT need.
		builder.method(method, HttpMethod.permitsRequestBody(method) ? getRequestBody(requestEntry, contentType, method) : null);
		return builder.build();
	}

	/** 请求体: 原始字节流、请求体字符串、含文件时的multipart表单,或url编码的表单 */
	private static RequestBody getRequestBody(ClientRequestEntry requestEntry, String contentType, String method) throws Exception {
		MediaType mediaType = MediaType.parse(StringUtils.defaultIfBlank(contentType, "application/json;charset=UTF-8"));
		if (requestEntry.getRequestBodyFlag()) {
			// The current inbound request's raw bytes are used only when both flags are set and
			// the context holds them; otherwise the string is sent.
			if (requestEntry.getRequestBodyStreamFlag() && AppContext.getRequestBodyByte() != null) {
				return RequestBody.create(AppContext.getRequestBodyByte(), mediaType);
			}
			return RequestBody.create(StringUtils.defaultString(requestEntry.getRequestBodyStr()), mediaType);
		}
		// Any file entry switches to multipart. Post params become text parts there, and
		// encodeParams does not apply.
		if (!requestEntry.getFileParamsMap().isEmpty()) {
			MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
			for (Map.Entry<String, String> param : requestEntry.getPostParamsMap().entrySet()) {
				multipart.addFormDataPart(param.getKey(), param.getValue());
			}
			for (Map.Entry<String, List<?>> files : requestEntry.getFileParamsMap().entrySet()) {
				for (Object file : files.getValue()) {
					// A File is streamed from disk under its own name. Any other value must be a
					// FileItem, which is read fully into memory with get().
					if (file instanceof File) {
						multipart.addFormDataPart(files.getKey(), ((File) file).getName(), RequestBody.create((File) file, MediaType.parse("application/octet-stream")));
						continue;
					}
					FileItem fileItem = (FileItem) file;
					multipart.addFormDataPart(files.getKey(), fileItem.getName(),
							RequestBody.create(fileItem.get(), MediaType.parse(StringUtils.defaultIfBlank(fileItem.getContentType(), "application/octet-stream"))));
				}
			}
			return multipart.build();
		}
		// With no params this is an empty form body, still valid for POST.
		FormBody.Builder form = new FormBody.Builder();
		for (Map.Entry<String, String> param : requestEntry.getPostParamsMap().entrySet()) {
			if (requestEntry.getEncodeParams()) {
				form.add(param.getKey(), param.getValue());
			} else {
				form.addEncoded(param.getKey(), param.getValue());
			}
		}
		return form.build();
	}

	private static void readResponse(ClientRequestEntry requestEntry, Response response, ClientResponseEntry responseEntry) throws IOException {
		responseEntry.setResponse(response);
		responseEntry.setResponseCode(response.code());
		// Below 400 counts as success, so an unfollowed 3xx is successful.
		responseEntry.setState(response.code() < 400);
		responseEntry.setSuccessful(response.code() < 400);
		responseEntry.setRedirect(response.isRedirect());
		responseEntry.setRedirectUrl(response.header("Location"));
		for (String name : response.headers().names()) {
			if (!HOP_HEADERS.contains(name.toLowerCase())) {
				responseEntry.getHeaders().put(name, String.join(",", response.headers(name)));
			}
		}
		// Stream mode leaves the response open; the caller must close it.
		if (requestEntry.getResponseBodyStreamFlag()) {
			responseEntry.setBodyStream(response.body().byteStream());
		} else {
			// Try-with-resources closes the response once the body is read.
			try (Response closed = response) {
				responseEntry.setBody(closed.body().string());
				responseEntry.setBodyClosed(true);
			}
		}
	}
}
