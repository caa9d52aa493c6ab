/*
 * Starts one HTTP server on a free loopback port the first time url() is called, and returns the
 * same base URL on every later call. One handler serves all paths. It stores each request body in
 * received, keyed by the method plus the URI with its query. It then answers from answers, which
 * is looked up by path alone. So a test fills answers before a node makes its call and reads
 * received afterwards.
 */
package cn.dornetec.etl.process.drive;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP service on this machine for the nodes to call: it answers a path with the body set for it
 * (404 without one) and keeps each request's body under "METHOD path?query".
 */
public class LocalHttpService {

	/**
	 * These are concurrent maps because the server's handler thread writes received while the test
	 * thread reads it and fills answers.
	 */
	public static final Map<String, String> received = new ConcurrentHashMap<String, String>();
	public static final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private static String url;

	/**
	 * The method is synchronized, so two first calls at the same time still start only one server.
	 */
	public static synchronized String url() {
		if (url == null) {
			try {
				// Port 0 lets the system choose a free port; the real port is read back after
				// start.
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				server.createContext("/", exchange -> {
					try (InputStream in = exchange.getRequestBody()) {
						received.put(exchange.getRequestMethod() + " " + exchange.getRequestURI(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
					}
					String answer = answers.get(exchange.getRequestURI().getPath());
					byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
					// An answer that starts with '<' is sent as XML, and any other answer as JSON.
					exchange.getResponseHeaders().set("Content-Type", answer != null && answer.startsWith("<") ? "text/xml" : "application/json");
					// A length of -1 tells HttpServer that no body follows, which is the case for
					// a 404 or an empty answer.
					exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				});
				server.start();
				url = "http://127.0.0.1:" + server.getAddress().getPort();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return url;
	}
}
