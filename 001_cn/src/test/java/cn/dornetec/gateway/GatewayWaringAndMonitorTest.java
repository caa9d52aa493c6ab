/*
 * Tests the gateway's warning rules end to end: each test saves a router to a backend from
 * GatewayTestBase and a warning rule scoped to that router's path, sends requests through the
 * gateway with call, then reads the rule's trigger history back through the history url or, in the
 * RDB case, through the history DAO bean. The remaining tests read the request queue stream and
 * the monitoring urls after one routed request. All tests share the one started program and its
 * Mongo, so rules, routers and access logs saved by one test stay for the others; each test uses
 * its own router path so that one test's rules do not match another's requests.
 */
package cn.dornetec.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppThreadManager;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.gateway.waring.dao.IGatewayWaringTriggerHistoryDao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Filters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Warnings that the gateway's requests trigger (their history in Mongo, and in a MariaDB table when platform data is in an
 * RDB), the request queue info and the gateway's monitoring urls.
 */
class GatewayWaringAndMonitorTest extends GatewayTestBase {

	/** saves a warning rule of the scope url through its urls; returns its id */
	String saveWaring(String scopeUrl, String... keyValues) {
		// The rule is saved first without any scope; its id is then found by reading the rules
		// back.
		assertState(post("/rest/core/waring/save", form(keyValues), login()));
		String name = form(keyValues).getFirst("waringName");
		// Only the first 500 rules of the same waringType are read, so the rule's waringName must
		// be unique among them.
		JSONArray rows = get("/rest/core/waring/list?pageSize=500&waringType=" + form(keyValues).getFirst("waringType"), login()).getBody().getJSONArray("rows");
		// findFirst().get() throws NoSuchElementException when no row carries the name, so a
		// failed save shows up here rather than later.
		String id = rows.stream().map(o -> (JSONObject) o).filter(o -> name.equals(o.getString("waringName"))).findFirst().get().getString("id");
		// The scope item ties the rule to request urls containing scopeUrl, so a prefix such as
		// /api/warncode matches /api/warncode/missing.
		assertState(post("/rest/core/waring/scopeitems/save", form("id", id, "url", scopeUrl, "title", name, "action", "contain"), login()));
		return id;
	}

	@Test
	void personsDeleteOnlyTheWarningRulesTheyCreated() {
		String rule = saveWaring("/api/warnmine", "waringType", "2", "waringName", "admin's warning", "condition", "404");
		// The delete answer counts the rules removed: 0 for the new person, who did not create the
		// rule, then 1 for the administrator, who did. Reversing the two calls would leave nothing
		// for the second one to delete.
		assertEquals(0, post("/rest/core/waring/delete", form("ids", rule), newPerson("gw.waring")).getBody().getIntValue("number"));
		assertEquals(1, post("/rest/core/waring/delete", form("ids", rule), login()).getBody().getIntValue("number"));
	}

	/**
	 * Trigger history rows of one rule, read through the admin url; the RDB test compares this
	 * against its own store.
	 */
	JSONArray history(String ruleId) {
		return get("/rest/core/waring/history/list?parentId=" + ruleId, login()).getBody().getJSONArray("rows");
	}

	@Test
	void responseCodeAndTimeoutWarningsAreRecordedAndSentToTheirEventUrl() {
		saveRouter("routerName", "warncode", "routerUrl", "/api/warncode/**", "serviceName", backendA.url());
		// The rule lists 404 among its conditions and needs 2 matches (thresholdCount) within 10
		// requests; its body template has ${title} and ${responseCode} filled in before it is
		// posted to backend B's /event path.
		String codeRule = saveWaring("/api/warncode", "waringType", "2", "waringName", "not found twice", "condition", "5XX,4XX,404",
				"totalRequestCount", "10", "thresholdCount", "2", "eventUrl", backendB.url() + "/event", "body", "{\"title\":\"${title}\",\"code\":${responseCode}}");
		call(HttpMethod.GET, "/api/warncode/missing", null);
		// Backend A answers /missing with 404, but one match is below the threshold of 2, so
		// nothing is recorded yet.
		assertEquals(0, history(codeRule).size());
		call(HttpMethod.GET, "/api/warncode/missing", null);
		JSONArray rows = history(codeRule);
		// The second 404 reaches the threshold, giving exactly one history row.
		assertEquals(1, rows.size());
		assertEquals(404, rows.getJSONObject(0).getIntValue("responseCode"));
		// Backend B keeps every request it receives, so the posted event is found among them by
		// its path.
		JSONObject event = backendB.requests.stream().filter(r -> r.getString("path").equals("/event")).findFirst().get();
		assertEquals("{\"title\":\"not found twice\",\"code\":404}", event.getString("body"));
		JSONArray rules = get("/rest/core/waring/list?waringType=2", login()).getBody().getJSONArray("rows");
		// totalRunCount on the rule's list row counts the times the rule fired, which is once
		// here.
		assertEquals(1, rules.stream().map(o -> (JSONObject) o).filter(o -> o.getString("id").equals(codeRule)).findFirst().get().getIntValue("totalRunCount"));

		saveRouter("routerName", "warnslow", "routerUrl", "/api/warnslow/**", "serviceName", backendA.url());
		// With waringType 1 and condition 1000, backend A holds /slow for 1500 ms and answers
		// /fast at once, so only the /slow call is expected to be recorded.
		String slowRule = saveWaring("/api/warnslow", "waringType", "1", "waringName", "slow", "condition", "1000", "totalRequestCount", "10", "thresholdCount", "1");
		call(HttpMethod.GET, "/api/warnslow/fast", null);
		assertEquals(0, history(slowRule).size());
		call(HttpMethod.GET, "/api/warnslow/slow", null);
		assertEquals(1, history(slowRule).size());
		// the access log holds the time the request started
		Document log = mongoClient.getDatabase("SYSDB").getCollection("P_ActionUrlAccessLog").find(Filters.regex("requestUrl", "warnslow/slow")).first();
		// If requestTime held the end of the request, adding totalTime (about 1500 ms for /slow)
		// would reach past the current time and fail this check.
		assertTrue(log.getLong("requestTime") + log.getLong("totalTime") <= System.currentTimeMillis(), log.toJson());
		// Clearing removes every history row of the rule, which the next assertion checks.
		assertState(post("/rest/core/waring/history/clear", form("parentId", slowRule), login()));
		assertEquals(0, history(slowRule).size());
	}

	@Test
	void requestSpeedWarningFiresOnceWithinItsInterval() {
		saveRouter("routerName", "warnspeed", "routerUrl", "/api/warnspeed/**", "serviceName", backendA.url());
		// The rule needs 3 requests to the url within its intervalTime of 60, and it is expected
		// to record only one row in that interval however many requests follow.
		String rule = saveWaring("/api/warnspeed", "waringType", "3", "waringName", "busy url", "condition", "requestUrl", "totalRequestCount", "100",
				"thresholdCount", "3", "intervalTime", "60");
		for (int i = 0; i < 4; i++) {
			call(HttpMethod.GET, "/api/warnspeed/x", null, "identitytoken", login());
			// Traced: after the calls with i = 0 and 1 there are no rows; the third call (i = 2)
			// records one; the fourth (i = 3) still leaves one.
			assertEquals(i < 2 ? 0 : 1, history(rule).size());
		}
		// The recorded qps text carries 3, the count that fired the rule.
		assertEquals("3/次", history(rule).getJSONObject(0).getString("qps"));
	}

	@Test
	void businessDataWarningRunsItsPluginOnTheRequest() {
		saveRouter("routerName", "warnbiz", "routerUrl", "/api/warnbiz/**", "serviceName", backendA.url());
		String rule = saveWaring("/api/warnbiz", "waringType", "4", "waringName", "big total", "filtersBeanId", "GatewayBusinessDataDemo");
		// The plugin bean named in filtersBeanId judges each request; the two requests differ only
		// in the body's total, so total 1 records nothing and total 5 records one row.
		call(HttpMethod.POST, "/api/warnbiz/x", "{\"total\":1}", "Content-Type", "application/json");
		assertEquals(0, history(rule).size());
		call(HttpMethod.POST, "/api/warnbiz/x", "{\"total\":5}", "Content-Type", "application/json");
		assertEquals(1, history(rule).size());
	}

	@Test
	void triggerHistoryGoesToTheRdbTableWhenPlatformDataIsInAnRdb() throws Exception {
		// Registers the RDB as the datasource ds_platform, the name that the
		// platform.rdb.datasource property points to below.
		assertState(post("/rest/core/datasource/save", form("configId", "ds_platform", "configName", "MariaDB", "configType", "RDB", "categoryId", "ds.mysql",
				"dataSource", "druid", "driverClass", "com.mysql.cj.jdbc.Driver", "jdbcUrl", "jdbc:mysql://127.0.0.1:3306/dornetec_test", "port", "3306",
				"userId", "dornetec", "password", "dornetec", "changePassword", "true", "state", "1"), login()));
		try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/dornetec_test", "dornetec", "dornetec")) {
			// Dropping and recreating the table makes each run start with no rows, so the counts
			// below are this test's alone.
			conn.createStatement().execute("drop table if exists P_GatewayWaringTriggerHistory");
			conn.createStatement().execute("create table P_GatewayWaringTriggerHistory (id varchar(50) primary key, parentId varchar(50), waringName varchar(100),"
					+ " reqdate varchar(10), responseTime bigint, responseCode int, qps varchar(20), creator varchar(50), createTime varchar(30))");
		}
		saveRouter("routerName", "warnrdb", "routerUrl", "/api/warnrdb/**", "serviceName", backendA.url());
		// A threshold of 1 within 5 requests means every 404 records a row, so the two calls below
		// give 2 rows.
		String rule = saveWaring("/api/warnrdb", "waringType", "2", "waringName", "rdb it's 404", "condition", "404", "totalRequestCount", "5", "thresholdCount", "1");
		// The DAO bean for the RDB store is fetched directly, so its reads go to the table
		// regardless of what the history url reads.
		IGatewayWaringTriggerHistoryDao dao = BeanFactory.getBean("rdb.GatewayWaringTriggerHistory");
		// These properties send trigger history to ds_platform only while they are set; the
		// finally block clears them so that later tests use Mongo again.
		System.setProperty("platform.data.location", "rdb");
		System.setProperty("platform.rdb.datasource", "ds_platform");
		try {
			call(HttpMethod.GET, "/api/warnrdb/missing", null);
			call(HttpMethod.GET, "/api/warnrdb/missing", null);
			// getCount counts the rule's rows for today's date in yyyy-MM-dd form, the format of
			// the reqdate column.
			assertEquals(2, dao.getCount(DateTimeUtil.getNow("yyyy-MM-dd"), rule));
			assertEquals(2, dao.listByPage(rule).getPageBeans().size());
			String id = dao.listByPage(rule).getPageBeans().get(0).getId();
			assertEquals("rdb it's 404", dao.getById(id).getWaringName());
			// deleteByIds answers the number of rows removed, 1 here; clear then removes the
			// remaining row, so the count drops to 0.
			assertEquals(1, dao.deleteByIds(id));
			dao.clear(rule);
			assertEquals(0, dao.getCount(DateTimeUtil.getNow("yyyy-MM-dd"), rule));
		} finally {
			System.clearProperty("platform.data.location");
			System.clearProperty("platform.rdb.datasource");
			AppThreadManager.close();
		}
		// With the properties cleared, the history url reads Mongo, where none of this rule's
		// triggers were written.
		assertEquals(0, history(rule).size());
	}

	@Test
	void requestQueueInfoStreamsTheRecentRequests() throws Exception {
		saveRouter("routerName", "queued", "routerUrl", "/api/queued/**", "serviceName", backendA.url());
		call(HttpMethod.GET, "/api/queued/x", null);
		// A plain connection lets the stream be read line by line; only the first event is read,
		// and disconnect then ends the stream.
		HttpURLConnection conn = (HttpURLConnection) new URL(rest.getRootUri() + "/rest/core/health/requestinfo").openConnection();
		conn.setRequestProperty("identitytoken", login());
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
			String line = reader.readLine();
			// The stream sends events as lines starting with "data: ".
			assertTrue(line.startsWith("data: "), line);
			// Cutting the six characters of "data: " leaves a JSON array of recent requests, which
			// must include the call just made.
			JSONArray requests = JSON.parseArray(line.substring(6));
			assertTrue(requests.stream().anyMatch(r -> "/api/queued/x".equals(((JSONObject) r).getString("requestUrl"))), line);
		} finally {
			conn.disconnect();
		}
	}

	@Test
	void monitorStarArchitectureAndTopologyShowTheSavedAppsAndRouters() {
		insert("P_ApiProtalApplication", new Document("portalAppId", "monapp").append("portalAppName", "Monitored app"));
		insert("P_ActionUrlConfig", new Document("appId", "monapp").append("mapUrl", "/rest/monapp/one"));
		String routerId = saveRouter("routerName", "monitored", "routerUrl", "/api/monitored/**", "serviceName", backendA.url());
		call(HttpMethod.GET, "/api/monitored/x", null);

		JSONObject star = get("/rest/core/gateway/star/architecture", login()).getBody();
		JSONObject app = star.getJSONArray("nodes").stream().map(o -> (JSONObject) o).filter(o -> "Monitored app".equals(o.getString("name"))).findFirst().get();
		// The app node's total is 1, matching the single url config inserted for monapp.
		assertEquals(1, app.getIntValue("total"));
		// Equal lengths mean the graph has as many links as nodes.
		assertEquals(star.getJSONArray("nodes").size(), star.getJSONArray("links").size());

		JSONArray categories = get("/rest/gateway/monitor/topologicalgraph", login()).getBody().getJSONArray("children");
		// The graph's children are read by position: index 1 must list the app monapp, and index 2
		// the router with the saved path.
		assertTrue(categories.getJSONObject(1).getJSONArray("children").toJSONString().contains("\"value\":\"monapp\""));
		JSONObject router = categories.getJSONObject(2).getJSONArray("children").stream().map(o -> (JSONObject) o)
				.filter(o -> "/api/monitored/**".equals(o.getString("value"))).findFirst().get();
		// The router's total of 1 is the single call made above; no other test routes to
		// /api/monitored.
		assertEquals(1, router.getIntValue("total"));
		assertNotNull(routerId);

		JSONArray hosts = get("/rest/gateway/monitor/topologicalgraph/hosts", login()).getBody().getJSONArray("children");
		assertTrue(hosts.toJSONString().contains("IP:" + backendA.url().substring(7)), hosts.toJSONString());
		JSONObject statistics = get("/rest/gateway/monitor/statistics", login()).getBody();
		// Calls from other tests may also be counted, so only a lower bound of 1 is checked.
		assertTrue(statistics.getIntValue("totalAccessNum") >= 1, statistics.toJSONString());
		assertTrue(statistics.containsKey("averageResTime") && statistics.containsKey("totalServerNum"), statistics.toJSONString());
	}
}
