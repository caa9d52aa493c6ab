package cn.dornetec.gateway;

import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Backends for the gateway's tests: local HTTP servers that answer each request with what they got
 * (instance, method, path, query, the x- headers in lower case and the body) as JSON (as XML on /soap), and keep the
 * requests.
 */
abstract class GatewayTestBase extends BootTestBase {

	static final Backend backendA = new Backend("A");
	static final Backend backendB = new Backend("B");

	static class Backend {
		final String name;
		final HttpServer server;
		final List<JSONObject> requests = new CopyOnWriteArrayList<JSONObject>();

		Backend(String name) {
			this.name = name;
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/", exchange -> {
				JSONObject got = new JSONObject(true);
				got.put("instance", name);
				got.put("method", exchange.getRequestMethod());
				got.put("path", exchange.getRequestURI().getPath());
				got.put("query", exchange.getRequestURI().getRawQuery());
				exchange.getRequestHeaders().forEach((key, values) -> {
					if (key.toLowerCase().startsWith("x-")) {
						got.put(key.toLowerCase(), values.get(0));
					}
				});
				got.put("body", IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
				requests.add(got);
				if (got.getString("path").equals("/slow")) {
					sleep(1500);
				}
				boolean soap = got.getString("path").equals("/soap");
				byte[] answer = (soap ? "<result><instance>" + name + "</instance><got>" + got.getString("body") + "</got></result>" : got.toJSONString())
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", soap ? "text/xml;charset=utf-8" : "application/json;charset=utf-8");
				exchange.getResponseHeaders().set("X-Backend", name);
				exchange.sendResponseHeaders(got.getString("path").equals("/missing") ? 404 : 200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			});
			server.start();
		}

		String url() {
			return "http://127.0.0.1:" + server.getAddress().getPort();
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** saves a router through its url and returns its id */
	String saveRouter(String... keyValues) {
		assertState(post("/rest/gateway/router/save", form(keyValues), login()));
		JSONArray routers = JSON.parseArray(getText("/rest/gateway/router/list/select", login()).getBody());
		String routerName = form(keyValues).getFirst("routerName");
		for (int i = 0; i < routers.size(); i++) {
			if (routers.getJSONObject(i).getString("text").startsWith(routerName + "(")) {
				return routers.getJSONObject(i).getString("value");
			}
		}
		throw new IllegalStateException("router " + routerName + " not saved");
	}

	/** identitytoken of a new person saved through the org url: a member of appdesigner, no administrator */
	String newPerson(String userId) {
		post("/rest/core/org/user/save", form("userId", userId, "userName", userId, "password", "Secret5"), login());
		return post("/rest/core/auth/login", form("userName", userId, "password", "Secret5"), null).getBody().getString("identitytoken");
	}

	/** id of the services config named name, from the select list */
	String serviceId(String name) {
		JSONArray services = JSON.parseArray(getText("/rest/gateway/services/list/all", login()).getBody());
		for (int i = 0; i < services.size(); i++) {
			if (services.getJSONObject(i).getString("text").startsWith(name + "(")) {
				return services.getJSONObject(i).getString("value");
			}
		}
		throw new IllegalStateException("services " + name + " not saved");
	}

	static void assertState(ResponseEntity<JSONObject> response) {
		if (!Boolean.TRUE.equals(response.getBody().getBoolean("state"))) {
			throw new AssertionError(response.getBody().toJSONString());
		}
	}

	/** a request as a client sends it, with the headers given as name, value pairs */
	ResponseEntity<String> call(HttpMethod method, String url, String body, String... headers) {
		HttpHeaders httpHeaders = new HttpHeaders();
		for (int i = 0; i < headers.length; i += 2) {
			httpHeaders.set(headers[i], headers[i + 1]);
		}
		return rest.exchange(url, method, new HttpEntity<String>(body, httpHeaders), String.class);
	}

	/** a record as the program saves it (_id and its hex string in id); returns the id */
	static String insert(String table, Document doc) {
		ObjectId id = new ObjectId();
		doc.append("_id", id).append("id", id.toHexString());
		mongoClient.getDatabase("SYSDB").getCollection(table).insertOne(doc);
		return id.toHexString();
	}
}
