package cn.dornetec.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.algorithm.COREDESUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Security rules on routers (GatewaySecurityConfigRest, AutoAddRuleToStrategyRest) and the API data cache, as the gateway runs
 * them on the requests that it routes to backend A.
 */
class GatewaySecurityRulesTest extends GatewayTestBase {

	/** saves a security rule through its url, with the scope url when given; returns its id */
	String saveRule(String scopeUrl, String... keyValues) {
		assertState(post("/rest/core/security/config/save", form(keyValues), login()));
		// form is built again from the same pairs to read back configName and securityType. The
		// list is asked for 500 rows so the new rule lands on the first page. findFirst().get()
		// fails the test if no row has that name.
		String name = form(keyValues).getFirst("configName");
		JSONArray rows = get("/rest/core/security/config/list?pageSize=500&securityType=" + form(keyValues).getFirst("securityType"), login())
				.getBody().getJSONArray("rows");
		String id = rows.stream().map(o -> (JSONObject) o).filter(o -> name.equals(o.getString("configName"))).findFirst().get().getString("id");
		// Without a scope url the rule is saved unattached. The qps test attaches its rule through
		// addtolimiter instead.
		if (scopeUrl != null) {
			assertState(post("/rest/core/security/config/scopeitems/save", form("id", id, "url", scopeUrl, "title", name, "action", "contain"), login()));
		}
		return id;
	}

	@Test
	void personsDeleteOnlyTheSecurityRulesTheyCreated() {
		String rule = saveRule(null, "securityType", "3", "configName", "admin's rule");
		// The rule was created by the admin, so a person from newPerson("gw.security") deletes
		// none of it (number 0). The admin then deletes it (number 1).
		assertEquals(0, post("/rest/core/security/config/delete", form("ids", rule), newPerson("gw.security")).getBody().getIntValue("number"));
		assertEquals(1, post("/rest/core/security/config/delete", form("ids", rule), login()).getBody().getIntValue("number"));
	}

	String route(String name) {
		return saveRouter("routerName", name, "routerUrl", "/api/" + name + "/**", "serviceName", backendA.url());
	}

	@Test
	void ipBlackAndWhiteListsAndTheIpAutoAddedToTheBlacklist() {
		route("ipblack");
		String ruleId = saveRule("/api/ipblack", "securityType", "1", "configName", "ip black", "message", "ip refused", "responseCode", "403");
		// The rule's blacklist starts out without the caller's address, so the first call passes.
		assertEquals(200, call(HttpMethod.GET, "/api/ipblack/x", null).getStatusCodeValue());

		assertState(post("/rest/core/security/strategy/addtoipblack", new JSONObject().fluentPut("ruleId", ruleId).fluentPut("IP", "127.0.0.1"), login()));
		ResponseEntity<String> refused = call(HttpMethod.GET, "/api/ipblack/x", null);
		assertEquals(403, refused.getStatusCodeValue());
		assertEquals("ip refused", JSON.parseObject(refused.getBody()).getString("msg"));
		JSONObject details = get("/rest/core/security/config/details/" + ruleId, login()).getBody();
		assertEquals("127.0.0.1", details.getString("blacklist"));

		// a whitelisted caller passes before the blacklist is looked at
		route("ipwhite");
		saveRule("/api/ipwhite", "securityType", "1", "configName", "ip white", "whiteList", "127.0.0.1", "blacklist", "127.*.*.*", "responseCode", "403");
		assertEquals(200, call(HttpMethod.GET, "/api/ipwhite/x", null).getStatusCodeValue());
		// The scope list of the first rule still holds the /api/ipblack url it was saved with.
		JSONArray scope = get("/rest/core/security/config/scopeitems/list?id=" + ruleId, login()).getBody().getJSONArray("rows");
		assertEquals("/api/ipblack", scope.getJSONObject(0).getString("url"));
	}

	@Test
	void blackWordsInTheParametersOrTheBodyAreRefused() {
		route("words");
		// blackWord is a comma list. A hit in the query (drop+table decodes to drop table) or in a
		// JSON array body gives the rule's responseCode 400. A query without a listed word passes.
		saveRule("/api/words", "securityType", "2", "configName", "black words", "blackWord", "drop,truncate", "message", "black word", "responseCode", "400");
		assertEquals(400, call(HttpMethod.GET, "/api/words/x?q=drop+table", null).getStatusCodeValue());
		assertEquals(400, call(HttpMethod.POST, "/api/words/x", "[\"truncate\"]", "Content-Type", "application/json").getStatusCodeValue());
		assertEquals(200, call(HttpMethod.GET, "/api/words/x?q=select", null).getStatusCodeValue());
	}

	@Test
	void maxQpsAddedToTheRouterRefusesTheRequestsPastTheLimit() {
		route("qps");
		String ruleId = saveRule(null, "securityType", "4", "configName", "max qps", "maxqps", "1", "message", "too fast", "responseCode", "429");
		// The rule has no scope yet, so this first call passes. addtolimiter then ties it to
		// /api/qps, and adding the same rule and url a second time is refused.
		assertEquals(200, call(HttpMethod.GET, "/api/qps/x", null).getStatusCodeValue());
		assertState(post("/rest/core/security/strategy/addtolimiter", new JSONObject().fluentPut("ruleId", ruleId).fluentPut("mapUrl", "/api/qps"), login()));
		assertFalse(post("/rest/core/security/strategy/addtolimiter", new JSONObject().fluentPut("ruleId", ruleId).fluentPut("mapUrl", "/api/qps"), login())
				.getBody().getBooleanValue("state"));

		List<Integer> codes = new ArrayList<Integer>();
		String refused = null;
		// With maxqps 1, which of the four quick calls get 429 depends on timing. So only the
		// first 200 and the presence of some 429 are asserted, and refused keeps the message of
		// the last 429.
		for (int i = 0; i < 4; i++) {
			ResponseEntity<String> answer = call(HttpMethod.GET, "/api/qps/x", null);
			codes.add(answer.getStatusCodeValue());
			refused = answer.getStatusCodeValue() == 429 ? JSON.parseObject(answer.getBody()).getString("msg") : refused;
		}
		assertEquals(200, codes.get(0));
		assertTrue(codes.contains(429), codes.toString());
		assertEquals("too fast", refused);

		// a call limit for the user admin2 leaves admin alone
		route("userqps");
		saveRule("/api/userqps", "securityType", "4", "configName", "admin2 once", "qpsUserId", "admin2", "maxcount", "1", "maxCountMessage", "no more", "responseCode", "429");
		// This first admin call would use up a one-call limit if the rule applied to admin, so the
		// second call still getting 200 shows the limit follows qpsUserId.
		call(HttpMethod.GET, "/api/userqps/x", null, "identitytoken", login());
		assertEquals(200, call(HttpMethod.GET, "/api/userqps/x", null, "identitytoken", login()).getStatusCodeValue());
	}

	@Test
	void permissionCheckLetsThroughTheCallersWithThePermission() {
		route("perm");
		saveRule("/api/perm", "securityType", "6", "configName", "permission", "permissionId", "perm.gw", "message", "no permission", "responseCode", "403");
		insert("P_OrgPersons", new Document("userId", "gwuser1").append("userName", "gw user 1").append("password", CommonUtil.md5("pw")));
		insert("P_OrgPersons", new Document("userId", "gwuser2").append("userName", "gw user 2").append("password", CommonUtil.md5("pw")));
		// Only gwuser1 is granted perm.gw. No token and gwuser2 get 403, while gwuser1 and the
		// admin from login() get through, the admin with no grant row.
		insert("P_PermissionsMapOrg", new Document("orgResCode", "gwuser1").append("permissionId", "perm.gw"));

		assertEquals(403, call(HttpMethod.GET, "/api/perm/x", null).getStatusCodeValue());
		assertEquals(403, call(HttpMethod.GET, "/api/perm/x", null, "identitytoken", loginAs("gwuser2")).getStatusCodeValue());
		assertEquals(200, call(HttpMethod.GET, "/api/perm/x", null, "identitytoken", loginAs("gwuser1")).getStatusCodeValue());
		assertEquals(200, call(HttpMethod.GET, "/api/perm/x", null, "identitytoken", login()).getStatusCodeValue());
	}

	String loginAs(String userId) {
		// Users inserted by the permission test all have the md5 of pw as their password, so this
		// logs in with pw.
		return post("/rest/core/auth/login", form("userName", userId, "password", "pw"), null).getBody().getString("identitytoken");
	}

	@Test
	void requestAndResponseDataFiltersRewriteTheBodies() {
		route("filter");
		// Type 0 drops the fields listed in fieldId, where [items].id names id inside each element
		// of items. So secret goes, the top-level id stays and items becomes [{}]. In the type 2
		// rule below, sourceFieldValue is replaced by targetFieldValue in the raw text, turning
		// "keep":"k into "keep":"xk.
		saveRule("/api/filter", "securityType", "5", "configName", "drop secret", "dataDirection", "IN", "filtersType", "0", "fieldId", "secret,[items].id");
		saveRule("/api/filter", "securityType", "5", "configName", "prefix keep", "dataDirection", "IN", "filtersType", "2", "fieldId", "a,b",
				"sourceFieldValue", "\"keep\":\"", "targetFieldValue", "\"keep\":\"x");
		// As an OUT rule this rewrites backend A's answer, so instance comes back as masked.
		saveRule("/api/filter", "securityType", "5", "configName", "mask instance", "dataDirection", "OUT", "filtersType", "2", "fieldId", "x",
				"sourceFieldValue", "\"instance\":\"A\"", "targetFieldValue", "\"instance\":\"masked\"");
		ResponseEntity<String> answer = call(HttpMethod.POST, "/api/filter/x", "{\"secret\":\"s\",\"keep\":\"k\",\"id\":\"1\",\"items\":[{\"id\":\"2\"}]}",
				"Content-Type", "application/json");
		JSONObject got = JSON.parseObject(answer.getBody());
		assertEquals("masked", got.getString("instance"));
		assertEquals("{\"keep\":\"xk\",\"id\":\"1\",\"items\":[{}]}", got.getString("body"));
	}

	@Test
	void requestBodyIsDecryptedAndTheResponseEncrypted() {
		route("crypt");
		// The IN rule base64-decodes the body, so backend A receives the plain JSON. The OUT rule
		// DES-encrypts the answer with key k1, which decrypt undoes with the same key.
		saveRule("/api/crypt", "securityType", "3", "configName", "decrypt in", "direction", "IN", "action", "decry", "algorithm", "BASE64");
		saveRule("/api/crypt", "securityType", "3", "configName", "encrypt out", "direction", "OUT", "action", "encry", "algorithm", "DES", "secretkey", "k1");
		ResponseEntity<String> answer = call(HttpMethod.POST, "/api/crypt/x", CommonUtil.enBase64("{\"a\":1}"), "Content-Type", "application/json");
		JSONObject got = JSON.parseObject(decrypt(answer.getBody()));
		assertEquals("A", got.getString("instance"));
		assertEquals("{\"a\":1}", got.getString("body"));
	}

	static String decrypt(String body) {
		try {
			return COREDESUtil.decryptor(body, "k1");
		} catch (Exception e) {
			// A body that fails to decrypt fails the test, with that body as the message.
			throw new AssertionError(body, e);
		}
	}

	@Test
	void apiDataCacheAnswersTheSecondRequestAndItsUrlsListAndClearIt() {
		// The same checks run for a mongo store and a map store. The second identical call must be
		// answered from the cache, so the backend count grows by only one.
		for (String store : new String[] { "mongo", "map" }) {
			route("cache" + store);
			String ruleId = saveRule("/api/cache" + store, "securityType", "7", "configName", "cache " + store, "storeType", store, "keyType", "1");
			int before = backendA.requests.size();
			String first = call(HttpMethod.GET, "/api/cache" + store + "/x?n=1", null).getBody();
			assertEquals(first, call(HttpMethod.GET, "/api/cache" + store + "/x?n=1", null).getBody());
			assertEquals(before + 1, backendA.requests.size());

			// The cache list shows one entry holding backend A's answer. Deleting by parentId
			// clears the rule's entries, so the next call reaches the backend again and the count
			// becomes before + 2.
			JSONArray rows = get("/rest/core/security/datacache/list?id=" + ruleId, login()).getBody().getJSONArray("rows");
			assertEquals(1, rows.size());
			assertTrue(rows.getJSONObject(0).getString("body").contains("\"instance\":\"A\""), rows.toJSONString());
			assertState(post("/rest/core/security/datacache/delete", form("parentId", ruleId), login()));
			assertEquals(0, get("/rest/core/security/datacache/list?id=" + ruleId, login()).getBody().getIntValue("total"));
			call(HttpMethod.GET, "/api/cache" + store + "/x?n=1", null);
			assertEquals(before + 2, backendA.requests.size());
		}
		// keyType 3 keys on the parameters; "Aa" and "BB" have the same hash code
		route("cachekey");
		saveRule("/api/cachekey", "securityType", "7", "configName", "cache params", "storeType", "map", "keyType", "3");
		int before = backendA.requests.size();
		call(HttpMethod.GET, "/api/cachekey/x?n=Aa", null);
		call(HttpMethod.GET, "/api/cachekey/x?n=Aa", null);
		// If the key were the hash code alone, BB would hit the entry for Aa. The n=BB answer and
		// a total of two backend calls (Aa once, BB once) show the two keys are kept apart.
		assertTrue(call(HttpMethod.GET, "/api/cachekey/x?n=BB", null).getBody().contains("n=BB"));
		assertEquals(before + 2, backendA.requests.size());
	}
}
