/*
 * Checks admin reads of gateway data: the API list, the per-application select, the application
 * select list and the left menu. It also checks that the sample data filter and data warning
 * plugins can be fetched as beans and give the expected results. Rows are inserted directly or
 * saved through the REST urls, then read back with the admin token from login(). Most checks look
 * at one chosen row.
 */
package cn.dornetec.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.gateway.base.IGatewayDataFilters;
import cn.dornetec.gateway.base.IGatewayDataWaring;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class GatewayListsAndFiltersTest extends GatewayTestBase {

	@Test
	void apiConfigListShowsRegisteredApisAndApplications() {
		// paramsDocs is given a non-empty value so that the list can be checked for leaving it out
		// of each row.
		insert("P_ActionUrlConfig", new Document("configId", "API-LIST").append("configName", "listed api").append("mapUrl", "/api/listed")
				.append("appId", "crm").append("paramsDocs", "big").append("creator", "admin"));
		insert("P_ApiProtalApplication", new Document("portalAppId", "portal1").append("portalAppName", "Portal"));
		insert("P_ApplicationConfig", new Document("appId", "crm").append("appName", "CRM").append("creator", "admin"));

		JSONObject page = get("/rest/gateway/api/list", login()).getBody();
		JSONObject api = page.getJSONArray("rows").stream().map(JSONObject.class::cast)
				.filter(row -> "/api/listed".equals(row.getString("mapUrl"))).findFirst().get();
		// An API saved with no permission field comes back with permission as an empty string.
		assertEquals("", api.getString("permission"));
		assertTrue(!api.containsKey("paramsDocs"));
		// The total of 1 expects API-LIST to be the only API with appId crm.
		assertEquals(1, get("/rest/gateway/api/select?appId=crm", login()).getBody().getIntValue("total"));

		JSONArray apps = JSON.parseArray(getText("/rest/gateway/api/applications/select", login()).getBody());
		// Portal applications and application configs share one list, with each name shown as
		// name(id).
		assertTrue(apps.stream().anyMatch(app -> "Portal(portal1)".equals(((JSONObject) app).getString("portalAppName"))));
		assertTrue(apps.stream().anyMatch(app -> "CRM(crm)".equals(((JSONObject) app).getString("portalAppName"))));
	}

	@Test
	void leftMenuListsTheUsersGatewayAppsWithTheirRouterCounts() {
		assertState(post("/rest/gateway/appconfig/save", form("gatewayAppId", "menuapp", "gatewayAppName", "Menu App"), login()));
		saveRouter("routerName", "menuRouter", "gatewayAppId", "menuapp", "routerUrl", "/api/menu/**", "serviceName", backendA.url());

		JSONObject menus = get("/rest/gateway/menus", login()).getBody();
		assertEquals("API网关", menus.getString("appName"));
		// The first menu is the router menu, and its first child is the node for all routers.
		JSONObject routerMenu = menus.getJSONArray("menus").getJSONObject(0);
		assertEquals("RouterConfig", routerMenu.getString("value"));
		JSONArray children = routerMenu.getJSONArray("children");
		assertEquals("router.all", children.getJSONObject(0).getString("nodeId"));
		JSONObject app = children.stream().map(JSONObject.class::cast).filter(child -> "menuapp".equals(child.getString("nodeId"))).findFirst().get();
		assertEquals("Menu App", app.getString("label"));
		// count is the number of routers bound to the app, given as a string: one here, from
		// menuRouter.
		assertEquals("1", app.getString("count"));
	}

	@Test
	void dataFiltersRegisteredAsPluginsRun() throws Exception {
		DocAndView view = new DocAndView();
		// The IP filter returns the ip value from the semicolon-separated key=value text.
		assertEquals("10.1.1.1", BeanFactory.<IGatewayDataFilters>getBean("GatewayDataFiltersIP").run("ip=10.1.1.1;port=80", view));
		assertEquals("body", BeanFactory.<IGatewayDataFilters>getBean("GatewayDataFiltersDemo").run("body", view));
		// The demo filter returns its input unchanged and sets user-test on the view's response
		// headers.
		assertEquals("000001002", view.getResponseHeader().get("user-test"));
		IGatewayDataWaring waring = BeanFactory.getBean("GatewayBusinessDataDemo");
		// The warning plugin gives 1 for a total of 4 and 0 for 3, so its boundary lies between
		// those two totals.
		assertEquals(1, waring.run(new Document("total", 4), new Document()));
		assertEquals(0, waring.run(new Document("total", 3), new Document()));
	}
}
