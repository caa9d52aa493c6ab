/*
 * Exercises the permission endpoints and the service control strategy endpoints, and each call
 * carries the token from login(). The first test creates permissions and maps one of them to a
 * service resource and to role and user org resources, then checks the select lists and the
 * permission and role tree. The second test saves two strategies and checks paging, exact and
 * partial filtering, sorting, export and delete. The static block sets AttachmentsPath under
 * java.io.tmpdir when the class is initialised, before its tests run.
 */
package cn.dornetec.coreservice.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.util.MultiValueMap;

class PermissionRestTest extends BootTestBase {

	static {
		System.setProperty("AttachmentsPath", System.getProperty("java.io.tmpdir") + "/dornetec-test-attachments");
	}

	private JSONArray array(String url) {
		return JSON.parseArray(getText(url, login()).getBody());
	}

	/**
	 * Returns the id of the first row whose field equals value, or null when no row matches.
	 */
	private String idOf(JSONArray rows, String field, String value) {
		for (int i = 0; i < rows.size(); i++) {
			if (value.equals(rows.getJSONObject(i).getString(field))) {
				return rows.getJSONObject(i).getString("id");
			}
		}
		return null;
	}

	@Test
	void permissionsWithTheirResourcesAndOrgMembers() {
		post("/rest/core/permissions/save", form("appId", "core", "permissionId", "t.read", "permissionName", "读"), login());
		// The name holds embedded quotes. The select text is appId and name joined by a dot, and
		// both the raw text and the parsed array hold that value.
		post("/rest/core/permissions/save", form("appId", "core", "permissionId", "t.write", "permissionName", "写\"全\""), login());
		JSONArray configs = get("/rest/core/permissions/listByPage?pageSize=100", login()).getBody().getJSONArray("rows");
		String read = idOf(configs, "permissionId", "t.read");
		String write = idOf(configs, "permissionId", "t.write");
		assertTrue(getText("/rest/core/permission/select", login()).getBody().contains("{\"text\":\"core.读\",\"value\":\"t.read\"}"));
		assertTrue(array("/rest/core/permission/select").contains(new JSONObject().fluentPut("text", "core.写\"全\"").fluentPut("value", "t.write")));
		// validatePermissionId answers state true when t.read is checked without an id, and false
		// when the id of the record that holds t.read is passed.
		assertTrue(post("/rest/core/permissions/validatePermissionId", form("fieldName", "permissionId", "fieldValue", "t.read"), login()).getBody().getBooleanValue("state"));
		assertFalse(post("/rest/core/permissions/validatePermissionId", form("id", read, "fieldName", "permissionId", "fieldValue", "t.read"), login())
				.getBody().getBooleanValue("state"));
		// After the delete, the record can still be read by id with state false, while t.read is
		// unchanged.
		post("/rest/core/permissions/delete", form("ids", write), login());
		assertFalse(get("/rest/core/permissions/" + write, login()).getBody().getBooleanValue("state"));
		assertEquals("读", get("/rest/core/permissions/" + read, login()).getBody().getString("permissionName"));

		// A service is saved only for the mapping, and the finally block deletes it even when an
		// assertion fails.
		String service = post("/rest/core/services/save", form("mapUrl", "/rest/t/secured", "configName", "受保护", "appId", "t", "methodType", "GET"), login())
				.getBody().getString("id");
		try {
			String selectable = get("/rest/core/services/permissions/select?pageSize=100", login()).getBody().toJSONString();
			assertTrue(selectable.contains("\"resourceName\":\"受保护\""));
			// serviceIds holds a blank entry and the same id twice, yet one resource is mapped, so
			// msg is 1.
			JSONObject mapped = post("/rest/core/permissions/resources/saveServiceMap",
					form("serviceIds", service + ",," + service, "permissionId", "t.read", "permissionName", "读", "appId", "core"), login()).getBody();
			assertEquals(1, mapped.getIntValue("msg"));
			// The resource keeps the service's url as resourceDesc and its method as
			// serviceMethod. The service list then names the permission. Deleting the resource
			// empties the permission's resources.
			JSONObject resource = array("/rest/core/permissions/resources/t.read").getJSONObject(0);
			assertEquals("/rest/t/secured", resource.getString("resourceDesc"));
			assertEquals("GET", resource.getString("serviceMethod"));
			assertEquals("t.read", array("/rest/core/permissions/getByServiceId?serviceId=" + service).getJSONObject(0).getString("permissionId"));
			assertEquals(1, get("/rest/core/permissions/resources/listByPage/t.read", login()).getBody().getIntValue("total"));
			assertTrue(get("/rest/core/services?pageSize=100", login()).getBody().toJSONString().contains("\"permission\":\"读\""));
			post("/rest/core/permissions/resources/delete", form("ids", resource.getString("id")), login());
			assertEquals(0, array("/rest/core/permissions/resources/t.read").size());
		} finally {
			post("/rest/core/services/delete", form("ids", service), login());
		}

		MultiValueMap<String, String> map = form("orgResCode", "t.auditor", "orgResType", "ROLE", "orgResName", "审计", "permissionId", "t.read",
				"permissionName", "读", "appId", "core");
		// addmap answers 1 for a new role mapping and 0 for the same one again. The grid save adds
		// only the t.user row, because t.auditor is already mapped, so t.read then has two org
		// resources.
		assertEquals(1, post("/rest/core/permissions/permissionMapOrg/addmap", map, login()).getBody().getIntValue("msg"));
		assertEquals(0, post("/rest/core/permissions/permissionMapOrg/addmap", map, login()).getBody().getIntValue("msg"));
		String grid = "[{\"id\":\"\",\"appId\":\"core\",\"permissionId\":\"t.read\",\"permissionName\":\"读\",\"orgResCode\":\"t.user\",\"orgResType\":\"USER\"},"
				+ "{\"id\":\"\",\"permissionId\":\"t.read\",\"orgResCode\":\"t.auditor\"}]";
		assertEquals(1, post("/rest/core/permissions/permissionMapOrg/save", form("GridData", grid), login()).getBody().getIntValue("msg"));
		JSONArray orgs = array("/rest/core/permissions/listAllOrgRes/t.read");
		assertEquals(2, orgs.size());
		String userMap = idOf(array("/rest/core/permissions/listAllPermissionsByResCode?orgResCode=t.user"), "permissionId", "t.read");
		post("/rest/core/permissions/permissionMapOrg/delete", form("ids", userMap), login());
		assertEquals(1, array("/rest/core/permissions/listAllOrgRes/t.read").size());

		// The tree has aclList first, with the permissions as its children, and the roles in its
		// second node.
		JSONArray tree = array("/rest/base/org/permission_roles/select");
		assertEquals("aclList", tree.getJSONObject(0).getString("key"));
		assertTrue(tree.getJSONObject(0).getJSONArray("children").toJSONString().contains("\"key\":\"t.read\""));
		assertTrue(tree.getJSONObject(1).getJSONArray("children").toJSONString().contains("\"key\":\"core.superadmin\""));
	}

	@Test
	void serviceControlStrategies() {
		String url = "/rest/core/service/controlstrategy";
		// TLimit is saved with a control point, and TLog is saved with state N.
		post(url + "/save", form("appId", "gateway", "configName", "t限流", "beanId", "TLimit", "controlPoint", "BeforeServiceExecution"), login());
		post(url + "/save", form("appId", "gateway", "configName", "t日志", "beanId", "TLog", "state", "N"), login());
		JSONArray all = array(url + "/listAll");
		String limit = idOf(all, "beanId", "TLimit");
		String log = idOf(all, "beanId", "TLog");
		assertEquals("BeforeServiceExecution", get(url + "/" + limit, login()).getBody().getString("controlPoint"));
		assertTrue(get(url + "/listByPage?pageSize=100", login()).getBody().getJSONArray("rows").toJSONString().contains("\"beanId\":\"TLog\""));
		// a page keeps to the request's filters, search filters and order, and counts its pages
		JSONObject filtered = get(url + "/listByPage?filters={f}", login(), "{\"beanId\":\"TLimit\"}").getBody();
		assertEquals(1, filtered.getIntValue("total"));
		assertEquals(1, filtered.getIntValue("totalPages"));
		assertEquals("TLog", get(url + "/listByPage?searchFilters={f}", login(), "{\"configName\":\"日志\"}").getBody().getJSONArray("rows").getJSONObject(0).getString("beanId"));
		// With pageSize 1, the two TL matches make two pages, and sorting configName DESC puts
		// TLimit first.
		JSONObject ordered = get(url + "/listByPage?pageSize=1&sort=configName&order=DESC&searchFilters={f}", login(), "{\"beanId\":\"TL\"}").getBody();
		assertEquals("TLimit", ordered.getJSONArray("rows").getJSONObject(0).getString("beanId"));
		assertEquals(2, ordered.getIntValue("totalPages"));

		// Export answers with a file path whose file name starts with the configName followed by
		// an underscore.
		String file = post(url + "/export", form("ids", limit), login()).getBody().getString("msg");
		assertTrue(new File(file).getName().startsWith("t限流_"));
		// Delete without ids is refused with a message. With one id it answers number 1, and the
		// record then reads state false.
		assertEquals("ids不能为空", post(url + "/delete", form(), login()).getBody().getString("msg"));
		assertEquals(1, post(url + "/delete", form("ids", log), login()).getBody().getIntValue("number"));
		assertFalse(get(url + "/" + log, login()).getBody().getBooleanValue("state"));
	}
}
