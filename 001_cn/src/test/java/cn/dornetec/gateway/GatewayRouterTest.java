/*
 * Drives requests through routers saved with saveRouter and checks what stub backends A and B
 * receive and what the caller gets back. The cases cover services bound to a router with load
 * balancing, backend status codes passed through, url extensions across two routers, plugins at
 * the control points, parameter and header mapping, traffic mirroring and stopped services.
 * TestRouterPlugin is a bean registered under beanId TestRouterPlugin. The plugin test reaches it
 * through the P_ServiceControlStrategy row it inserts and the map row that links that row to its
 * router.
 */
package cn.dornetec.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class GatewayRouterTest extends GatewayTestBase {

	/** a router plugin: refuses a request with the parameter block before it is sent, marks the answer after */
	@BeanConfig(appId = "gateway", beanId = "TestRouterPlugin", beanType = "Plugin")
	public static class TestRouterPlugin {
		/**
		 * Returning a view ends the request with that view, and returning null lets the request go
		 * on, as the two calls in the plugin test show. At BeforeServiceExecution, a non-empty
		 * block parameter gives a 403 error view. Otherwise, when a view is present, the control
		 * point name is written into X-Plugin, which is why a request that passes comes back
		 * marked AfterServiceExecution.
		 */
		public DocAndView execute(String requestUrl, Object config, String controlPoint, DocAndView dv, HashMap<String, Object> extParams) {
			if (controlPoint.equals("BeforeServiceExecution") && !RequestUtil.getString("block").isEmpty()) {
				return ViewUtil.getErrorView("blocked by plugin", 403);
			}
			// dv can be null, so the header is set only when a view exists.
			if (dv != null) {
				dv.getResponseHeader().put("X-Plugin", controlPoint);
			}
			return null;
		}
	}

	@Test
	void appServicesAndRouterSpreadRequestsOverBothInstances() {
		assertState(post("/rest/gateway/appconfig/save", form("gatewayAppId", "shop", "gatewayAppName", "Shop"), login()));
		// host and port are comma lists read in pairs, giving one instance on backend A's port and
		// one on backend B's. The last check of stoppedServicesAnswerTheirStopMessage shows that
		// two hosts with a single port are refused.
		assertState(post("/rest/gateway/services/save", form("name", "shop-backend", "host", "127.0.0.1,127.0.0.1",
				"port", backendA.server.getAddress().getPort() + "," + backendB.server.getAddress().getPort()), login()));
		saveRouter("routerName", "shop", "gatewayAppId", "shop", "routerUrl", "/api/shop/**",
				"bindServicesConfigId", serviceId("shop-backend"), "loadBalanceId", "WeightRoundRobinServer");

		List<String> instances = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			ResponseEntity<String> answer = call(HttpMethod.GET, "/api/shop/orders?n=" + i, null);
			assertEquals(200, answer.getStatusCodeValue());
			JSONObject got = JSON.parseObject(answer.getBody());
			// The part of the url matched by ** is what reaches the backend, so /api/shop/orders
			// arrives as /orders and keeps its query.
			assertEquals("/orders", got.getString("path"));
			assertEquals("n=" + i, got.getString("query"));
			assertEquals(got.getString("instance"), answer.getHeaders().getFirst("X-Backend"));
			instances.add(got.getString("instance"));
		}
		assertEquals(List.of("A", "B", "A", "B"), instances);

		JSONArray apps = JSON.parseArray(getText("/rest/gateway/appconfig/listall", login()).getBody());
		// routerCount counts the routers saved with this gatewayAppId, and shop has one.
		assertEquals(1, apps.getJSONObject(0).getIntValue("routerCount"));
	}

	@Test
	void backendStatusAndUnknownUrls() {
		saveRouter("routerName", "status", "routerUrl", "/api/status/**", "serviceName", backendA.url());
		ResponseEntity<String> missing = call(HttpMethod.GET, "/api/status/missing", null);
		assertEquals(404, missing.getStatusCodeValue());
		// A 404 from the backend is passed to the caller with the backend's own body. A url that
		// no router matches instead gets the gateway's 404 with its own message.
		assertEquals("A", JSON.parseObject(missing.getBody()).getString("instance"));

		ResponseEntity<JSONObject> unknown = get("/api/nowhere/x", null);
		assertEquals(404, unknown.getStatusCodeValue());
		assertEquals("服务(/api/nowhere/x)不存在!", unknown.getBody().getString("msg"));
	}

	@Test
	void urlExtensionOfOneRouterLeavesTheUrlOfTheNextRouter() {
		// The expected B answer shows that the .json extension rule of the first router does not
		// take over the exact url of the second router.
		saveRouter("routerName", "extJson", "routerUrl", "/api/ext/page", "serviceName", backendA.url(), "urlExtName", ".json", "sortNum", "-2");
		saveRouter("routerName", "extFile", "routerUrl", "/api/files/report.json", "serviceName", backendB.url(), "sortNum", "-1");
		assertEquals("B", call(HttpMethod.GET, "/api/files/report.json", null).getHeaders().getFirst("X-Backend"));
	}

	@Test
	void routerWithPluginsRunsThemBeforeAndAfter() {
		String routerId = saveRouter("routerName", "plugged", "routerUrl", "/api/plugged/**", "serviceName", backendA.url());
		String strategyId = insert("P_ServiceControlStrategy", new Document("configName", "test plugin").append("beanId", "TestRouterPlugin"));
		// The plugin is attached in two steps: a strategy row names the bean, and a map row ties
		// that row to the router with a sort order.
		insert("P_RouterPluginMapConfig", new Document("routerId", routerId).append("pluginConfigId", strategyId).append("sortNum", 1));

		ResponseEntity<String> blocked = call(HttpMethod.GET, "/api/plugged/x?block=1", null);
		assertEquals(403, blocked.getStatusCodeValue());
		assertEquals("blocked by plugin", JSON.parseObject(blocked.getBody()).getString("msg"));

		ResponseEntity<String> passed = call(HttpMethod.GET, "/api/plugged/x", null);
		assertEquals(200, passed.getStatusCodeValue());
		assertEquals("AfterServiceExecution", passed.getHeaders().getFirst("X-Plugin"));
	}

	@Test
	void requestParametersAndHeadersAreMappedAsTheRouterSays() {
		// perfixPath is put before the remaining path. transferHeader lists the incoming headers
		// that are passed on. addTransferHeader adds headers whose ${} values come from the query
		// (name) or the JSON body (id).
		saveRouter("routerName", "mapped", "routerUrl", "/api/mapped/**", "serviceName", backendA.url(), "perfixPath", "/v1",
				"transferHeader", "X-Token,Content-Type", "addTransferHeader", "{\"X-User\":\"${name}\",\"X-Id\":\"${id}\"}");
		ResponseEntity<String> answer = call(HttpMethod.POST, "/api/mapped/echo?name=abc", "{\"id\":\"7\"}",
				"X-Token", "t1", "X-Other", "o", "Content-Type", "application/json");
		JSONObject got = JSON.parseObject(answer.getBody());
		assertEquals("/v1/echo", got.getString("path"));
		assertEquals("POST", got.getString("method"));
		assertEquals("{\"id\":\"7\"}", got.getString("body"));
		// The backend echoes headers under lower-case names.
		assertEquals("t1", got.getString("x-token"));
		assertEquals("abc", got.getString("x-user"));
		assertEquals("7", got.getString("x-id"));
		// X-Other is not listed in transferHeader, so it does not reach the backend.
		assertNull(got.getString("x-other"));
	}

	@Test
	void trafficMirroringSendsACopyToTheMirror() {
		saveRouter("routerName", "mirrored", "routerUrl", "/api/mirrored/**", "serviceName", backendA.url(), "mirroringServiceName", backendB.url());
		assertEquals("A", JSON.parseObject(call(HttpMethod.GET, "/api/mirrored/copy?k=1", null).getBody()).getString("instance"));
		// The copy to the mirror arrives apart from the caller's answer, so this polls backend B's
		// request log for about 5 seconds at most before asserting.
		for (int i = 0; i < 50 && backendB.requests.stream().noneMatch(r -> r.getString("path").equals("/copy")); i++) {
			sleep(100);
		}
		assertTrue(backendB.requests.stream().anyMatch(r -> r.getString("path").equals("/copy") && "k=1".equals(r.getString("query"))));
	}

	@Test
	void stoppedServicesAnswerTheirStopMessage() {
		// status 0 marks the service stopped. The caller then gets stopmsg with status 500 rather
		// than any answer from port 1.
		assertState(post("/rest/gateway/services/save", form("name", "stopped", "host", "127.0.0.1", "port", "1", "status", "0",
				"stopmsg", "service is down for maintenance"), login()));
		saveRouter("routerName", "stoppedRouter", "routerUrl", "/api/stopped/**", "bindServicesConfigId", serviceId("stopped"));
		ResponseEntity<String> answer = call(HttpMethod.GET, "/api/stopped/x", null);
		assertEquals(500, answer.getStatusCodeValue());
		assertEquals("service is down for maintenance", JSON.parseObject(answer.getBody()).getString("msg"));
		// A host list whose length differs from the port list is refused with state false.
		assertFalse(post("/rest/gateway/services/save", form("name", "bad", "host", "h1,h2", "port", "80"), login()).getBody().getBoolean("state"));
	}
}
