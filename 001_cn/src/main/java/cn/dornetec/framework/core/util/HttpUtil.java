/*
 * Minimal HTTP client over HttpURLConnection for GET and form-encoded POST. Both methods read the
 * whole response as UTF-8 text through readBody, which also closes the stream and disconnects.
 */
package cn.dornetec.framework.core.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * 简单的HTTP客户端
 */
public class HttpUtil {

	public static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Timeouts are in milliseconds: 5 s to connect and 30 s to read.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(30000);
		return readBody(conn);
	}

	/**
	 * 以表单方式提交参数
	 */
	public static String post(String url, Map<String, String> params, Map<String, String> headers) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Keys and values are URL-encoded as form pairs; a null value is sent as an empty
			// string.
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		// Caller headers are set after the default Content-Type, so a "Content-Type" entry
		// replaces it; headers must not be null.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		try {
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			return readBody(conn);
		} catch (Exception e) {
			// On failure the connection is released here before rethrowing; on success readBody
			// disconnects.
			conn.disconnect();
			throw e;
		}
	}

	private static String readBody(HttpURLConnection conn) throws Exception {
		// For status 400 and above the error stream is read, so error bodies come back as text
		// instead of an IOException; that stream can be null, which gives "".
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			return "";
		}
		try {
			// The body is decoded as UTF-8 whatever charset the response declares.
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			in.close();
			conn.disconnect();
		}
	}
}
