/*
 * Exercises the organisation REST endpoints: companies and departments with their trees and paths,
 * persons with login and password changes, department memberships, roles with their members, and
 * the scan code login paths. Helpers turn list pages into rows, find a row and its id by one
 * field, and log in as a given person to get a token. That token is how the tests show that a new
 * password, a role or a deletion takes effect. Each test uses its own code prefix (T-, R-, P-, U-,
 * t., m.), which keeps its codes apart from those of the other tests that share the database.
 */
package cn.dornetec.coreservice.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Filters;

import org.junit.jupiter.api.Test;

class OrgRestTest extends BootTestBase {

	private JSONArray array(String url) {
		return JSON.parseArray(getText(url, login()).getBody());
	}

	/**
	 * Returns the first row whose field equals value, or null when none does. value must not be
	 * null, because equals is called on it.
	 */
	static JSONObject find(JSONArray rows, String field, String value) {
		for (int i = 0; i < rows.size(); i++) {
			if (value.equals(rows.getJSONObject(i).getString(field))) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * A missing row gives null instead of an exception, which lets the delete checks assert that a
	 * row is gone.
	 */
	private String idOf(JSONArray rows, String field, String value) {
		JSONObject row = find(rows, field, value);
		return row == null ? null : row.getString("id");
	}

	/**
	 * Appends pageSize=100 after ? or &, depending on whether the url already has a query. The row
	 * searched for is then on the first page unless more than 100 rows exist.
	 */
	private JSONArray rows(String url) {
		return get(url + (url.contains("?") ? "&" : "?") + "pageSize=100", login()).getBody().getJSONArray("rows");
	}

	/**
	 * Posts the login form with no token and returns the identitytoken from the answer. The tests
	 * read null here as a refused login.
	 */
	private String loginAs(String userId, String password) {
		return post("/rest/core/auth/login", form("userName", userId, "password", password), null).getBody().getString("identitytoken");
	}

	@Test
	void companiesAndDepartmentsWithTheirTrees() {
		// Two companies are saved, and the branch is read back by its id and then deleted. After
		// the delete, idOf finds no T-BR row in the list and returns null.
		post("/rest/core/org/company/save", form("companyCode", "T-HQ", "companyName", "总部"), login());
		post("/rest/core/org/company/save", form("companyCode", "T-BR", "companyName", "分部"), login());
		String branchId = idOf(rows("/rest/core/org/company/list"), "companyCode", "T-BR");
		assertEquals("分部", get("/rest/core/org/company/" + branchId, login()).getBody().getString("companyName"));
		post("/rest/core/org/company/delete", form("ids", branchId), login());
		assertNull(idOf(rows("/rest/core/org/company/list"), "companyCode", "T-BR"));

		// T-D1 hangs under the company code T-HQ, and T-D2 and T-D3 hang under T-D1, which gives a
		// three-level tree.
		post("/rest/core/org/dept/save", form("departmentCode", "T-D1", "departmentName", "研发部", "parentDepartmentCode", "T-HQ"), login());
		post("/rest/core/org/dept/save", form("departmentCode", "T-D2", "departmentName", "平台组", "parentDepartmentCode", "T-D1"), login());
		post("/rest/core/org/dept/save", form("departmentCode", "T-D3", "departmentName", "测试组", "parentDepartmentCode", "T-D1"), login());
		// Without deptCode the tree starts at the top, and T-HQ has a child, so isLeaf is false.
		// With deptCode only the direct children come back: T-HQ gives its one department and T-D1
		// gives two.
		assertFalse(find(array("/rest/core/org/dept/getDeptTreeJsonByDeptCode"), "value", "T-HQ").getBooleanValue("isLeaf"));
		assertEquals("研发部", array("/rest/core/org/dept/getDeptTreeJsonByDeptCode?deptCode=T-HQ").getJSONObject(0).getString("title"));
		assertEquals(2, array("/rest/core/org/dept/getDeptTreeJsonByDeptCode?deptCode=T-D1").size());
		// getAllDeptTreeJson nests children under key/value nodes. listAllDeptJson builds paths by
		// joining codes and names with a slash, so T-D1 then T-D2 gives T-D1/T-D2.
		JSONObject d1 = find(array("/rest/core/org/dept/getAllDeptTreeJson"), "value", "T-HQ").getJSONArray("children").getJSONObject(0);
		assertEquals("T-D2", d1.getJSONArray("children").getJSONObject(0).getString("key"));
		JSONObject d2 = find(array("/rest/core/org/dept/listAllDeptJson"), "departmentCode", "T-D1").getJSONArray("children").getJSONObject(0);
		assertEquals("T-D1/T-D2", d2.getString("departmentCodePath"));
		assertEquals("研发部/平台组", d2.getString("departmentNamePath"));

		String d3 = idOf(rows("/rest/core/org/dept/list"), "departmentCode", "T-D3");
		assertEquals("测试组", get("/rest/core/org/dept/" + d3, login()).getBody().getString("departmentName"));
		// After the delete, T-D1 has one child left, and the record can still be read by id with
		// state false.
		post("/rest/core/org/dept/delete", form("ids", d3), login());
		assertEquals(1, array("/rest/core/org/dept/getDeptTreeJsonByDeptCode?deptCode=T-D1").size());
		assertFalse(get("/rest/core/org/dept/" + d3, login()).getBody().getBooleanValue("state"));
	}

	@Test
	void departmentCodeRulesAndChangeOfCode() {
		post("/rest/core/org/company/save", form("companyCode", "R-HQ", "companyName", "总部"), login());
		// A department code may not equal an existing company code. A second save of an existing
		// department code without an id is refused.
		assertEquals("部门编码(R-HQ)不能与机构编码重复!",
				post("/rest/core/org/dept/save", form("departmentCode", "R-HQ", "departmentName", "x"), login()).getBody().getString("msg"));
		post("/rest/core/org/dept/save", form("departmentCode", "R-A", "departmentName", "甲", "parentDepartmentCode", "R-HQ"), login());
		assertEquals("部门编码(R-A)已经存在", post("/rest/core/org/dept/save", form("departmentCode", "R-A", "departmentName", "x"), login()).getBody().getString("msg"));
		post("/rest/core/org/dept/save", form("departmentCode", "R-B", "departmentName", "乙", "parentDepartmentCode", "R-A"), login());
		post("/rest/core/org/dept/save", form("departmentCode", "R-C", "departmentName", "丙", "parentDepartmentCode", "R-B"), login());

		String a = idOf(rows("/rest/core/org/dept/list"), "departmentCode", "R-A");
		// Saving R-A with its id and the new code R-A2 carries through to its descendants. R-B's
		// parentDepartmentCode changes, and the code and name paths of both R-B and its child R-C
		// are rewritten to start with R-A2.
		post("/rest/core/org/dept/save", form("id", a, "departmentCode", "R-A2", "departmentName", "甲二", "parentDepartmentCode", "R-HQ"), login());
		JSONObject b = get("/rest/core/org/dept/" + idOf(rows("/rest/core/org/dept/list"), "departmentCode", "R-B"), login()).getBody();
		assertEquals("R-A2", b.getString("parentDepartmentCode"));
		assertEquals("R-A2/R-B", b.getString("departmentCodePath"));
		assertEquals("甲二/乙", b.getString("departmentNamePath"));
		JSONObject c = get("/rest/core/org/dept/" + idOf(rows("/rest/core/org/dept/list"), "departmentCode", "R-C"), login()).getBody();
		assertEquals("R-A2/R-B/R-C", c.getString("departmentCodePath"));
		assertEquals("甲二/乙/丙", c.getString("departmentNamePath"));
	}

	@Test
	void personsLogInChangePasswordAndBelongToDepartments() {
		post("/rest/core/org/dept/save", form("departmentCode", "P-D", "departmentName", "人事部"), login());
		// The save of p.two succeeds although it names the department P-X, which none of these
		// steps created. The person list shows the password of its first row as -.
		assertTrue(post("/rest/core/org/user/save", form("userId", "p.one", "userName", "张三", "password", "Secret1", "departmentCode", "P-D"), login())
				.getBody().getBooleanValue("state"));
		post("/rest/core/org/user/save", form("userId", "p.two", "userName", "李四", "password", "Secret2", "departmentCode", "P-X"), login());
		assertNotNull(loginAs("p.one", "Secret1"));
		JSONArray all = rows("/rest/core/org/user/list");
		assertNotNull(idOf(all, "userId", "p.two"));
		assertEquals("-", all.getJSONObject(0).getString("password"));
		// The list under P-D holds only the one person saved to it, with modules ds,etl,org.
		JSONArray inDept = rows("/rest/core/org/user/list/P-D");
		assertEquals(1, inDept.size());
		assertEquals("ds,etl,org", inDept.getJSONObject(0).getString("modules"));

		String id = get("/rest/core/org/userinfo/byuserid?userId=p.one", login()).getBody().getString("id");
		// A save with password - keeps the stored password, so the old password still logs in. A
		// save that omits departmentCode keeps P-D.
		post("/rest/core/org/user/save", form("id", id, "userId", "p.one", "userName", "张三丰", "password", "-"), login());
		JSONObject one = get("/rest/core/org/user/" + id, login()).getBody();
		assertEquals("张三丰", one.getString("userName"));
		assertEquals("P-D", one.getString("departmentCode"));
		assertNotNull(loginAs("p.one", "Secret1"));
		// A new password replaces the old one: the old password now fails and the new one logs in.
		post("/rest/core/org/user/save", form("id", id, "userId", "p.one", "password", "Changed9"), login());
		assertNull(loginAs("p.one", "Secret1"));
		assertNotNull(loginAs("p.one", "Changed9"));
		// a save without a password leaves it as it is
		assertTrue(post("/rest/core/org/user/save", form("id", id, "userId", "p.one", "userName", "张三"), login()).getBody().getBooleanValue("state"));
		assertNotNull(loginAs("p.one", "Changed9"));

		// Adds p.two to P-D as a part-time member, so P-D lists two persons. The map row found
		// through listByPartTime gives the id used to read it and later to delete it.
		post("/rest/core/org/usermap/save", form("userId", "p.two", "userName", "李四", "departmentCode", "P-D", "partTimeFlag", "1"), login());
		assertEquals(2, rows("/rest/core/org/usermap/listPersonsByDeptCode?deptCode=P-D").size());
		JSONArray partTime = rows("/rest/core/org/usermap/listByPartTime");
		String mapId = idOf(partTime, "userId", "p.two");
		assertEquals("0", get("/rest/core/org/usermap/" + mapId, login()).getBody().getString("partTimeFlag"));
		// The person tree for P-D lists p.one first and holds both persons. Deleting the map row
		// takes p.two out of P-D again.
		JSONArray personTree = array("/rest/base/org/dept/getPersonJsonByDeptId?deptCode=P-D");
		assertEquals("p.one", personTree.getJSONObject(0).getString("value"));
		assertEquals(2, personTree.size());
		post("/rest/core/org/usermap/delete", form("ids", mapId), login());
		assertEquals(1, rows("/rest/core/org/usermap/listPersonsByDeptCode?deptCode=P-D").size());

		// Deleting a person by userId leaves the record with state false and blocks that person's
		// login, while admin can still log in.
		post("/rest/core/org/user/delete", form("userId", "p.two"), login());
		assertFalse(get("/rest/core/org/userinfo/byuserid?userId=p.two", login()).getBody().getBooleanValue("state"));
		assertNull(loginAs("p.two", "Secret2"));
		assertNotNull(loginAs("admin", "admin123"));
	}

	@Test
	void personRules() {
		post("/rest/core/org/company/save", form("companyCode", "U-HQ", "companyName", "总部"), login());
		post("/rest/core/org/dept/save", form("departmentCode", "U-D", "departmentName", "部"), login());
		// A userId is checked against company codes and against department codes. A
		// tokenExpiresTime that is not valid is refused, and so is an existing userId. validate
		// answers state true for the existing userId admin.
		assertEquals("用户Id(U-HQ)不能与机构编码重复!", post("/rest/core/org/user/save", form("userId", "U-HQ", "password", "x"), login()).getBody().getString("msg"));
		assertEquals("用户id(U-D)不能与部门id重复!", post("/rest/core/org/user/save", form("userId", "U-D", "password", "x"), login()).getBody().getString("msg"));
		assertEquals("用户token有效期设置错误!",
				post("/rest/core/org/user/save", form("userId", "u.t", "password", "x", "tokenExpiresTime", "soon"), login()).getBody().getString("msg"));
		assertEquals("用户id(admin已经存在!)", post("/rest/core/org/user/save", form("userId", "admin", "password", "x"), login()).getBody().getString("msg"));
		assertTrue(post("/rest/core/org/user/validate", form("fieldName", "userId", "fieldValue", "admin"), login()).getBody().getBooleanValue("state"));

		// The password rule comes from the system property user.password.rule. This regex needs a
		// digit, a lower case letter and at least eight characters, so abc fails and abcdef12
		// passes. The finally block clears the property so it does not stay set for later tests.
		System.setProperty("user.password.rule", "^(?=.*[0-9])(?=.*[a-z]).{8,}$");
		try {
			assertEquals("密码复杂度不够,密码建议由大写字母，小写字母、数字、特殊字符组成!",
					post("/rest/core/org/user/save", form("userId", "u.weak", "password", "abc"), login()).getBody().getString("msg"));
			assertTrue(post("/rest/core/org/user/save", form("userId", "u.strong", "password", "abcdef12"), login()).getBody().getBooleanValue("state"));
		} finally {
			System.clearProperty("user.password.rule");
		}
	}

	@Test
	void rolesAndTheirMembersTakeEffectAtLogin() {
		// Roles are listed by /rest/core/org/roles as text/value pairs, and a deleted role no
		// longer appears in the role list.
		post("/rest/core/org/roles/save", form("roleCode", "t.auditor", "roleName", "审计"), login());
		post("/rest/core/org/roles/save", form("roleCode", "t.guest", "roleName", "访客"), login());
		assertTrue(getText("/rest/core/org/roles", login()).getBody().contains("{\"text\":\"审计\",\"value\":\"t.auditor\"}"));
		assertTrue(post("/rest/core/org/roles/validate", form("fieldName", "roleCode", "fieldValue", "t.guest"), login()).getBody().getBooleanValue("state"));
		String guest = idOf(rows("/rest/core/org/roles/list"), "roleCode", "t.guest");
		assertEquals("访客", get("/rest/core/org/roles/" + guest, login()).getBody().getString("roleName"));
		post("/rest/core/org/roles/delete", form("ids", guest), login());
		assertNull(idOf(rows("/rest/core/org/roles/list"), "roleCode", "t.guest"));

		post("/rest/core/org/user/save", form("userId", "m.one", "userName", "王五", "password", "Secret3"), login());
		// Member rows with empty ids put m.one into core.superadmin and t.auditor. Saving them
		// answers 2 the first time and 0 the second, because pairs that already exist are not
		// added again.
		String member = "[{\"id\":\"\",\"roleCode\":\"core.superadmin\",\"memberCode\":\"m.one\",\"memberName\":\"王五\",\"memberType\":\"USER\"},"
				+ "{\"id\":\"\",\"roleCode\":\"t.auditor\",\"memberCode\":\"m.one\",\"memberName\":\"王五\",\"memberType\":\"USER\"}]";
		// The token is taken before the roles are granted. t.rolecheck is absent from
		// appProperties/list for this token until the members are saved, and present afterwards
		// for the same token.
		String token = loginAs("m.one", "Secret3");
		post("/rest/core/appProperties/save", form("configId", "t.rolecheck", "configValue", "1"), login());
		assertFalse(get("/rest/core/appProperties/list", token).getBody().toJSONString().contains("t.rolecheck"));
		assertEquals(2, post("/rest/core/org/roles/members/save", form("GridData", member), login()).getBody().getIntValue("msg"));
		assertEquals(0, post("/rest/core/org/roles/members/save", form("GridData", member), login()).getBody().getIntValue("msg"));
		assertTrue(getText("/rest/core/org/roles/members/listAll?roleCode=t.auditor", login()).getBody().contains("\"roleName\":\"审计\""));
		JSONArray roles = array("/rest/core/org/roles/members/listAllRolesMapMember?memberCode=m.one&memberType=USER");
		// m.one's roles come back as appdesigner, core.superadmin and t.auditor, in that order.
		assertEquals("appdesigner,core.superadmin,t.auditor",
				roles.getJSONObject(0).getString("roleCode") + "," + roles.getJSONObject(1).getString("roleCode") + "," + roles.getJSONObject(2).getString("roleCode"));
		assertTrue(get("/rest/core/appProperties/list", token).getBody().toJSONString().contains("t.rolecheck"));
		// The property is removed directly from the P_AppProperties collection.
		mongoClient.getDatabase("SYSDB").getCollection("P_AppProperties").deleteOne(Filters.eq("configId", "t.rolecheck"));

		String auditorId = idOf(array("/rest/core/org/roles/members/listByPage?roleCode=t.auditor"), "memberCode", "m.one");
		assertEquals("m.one", get("/rest/core/org/roles/members/" + auditorId, login()).getBody().getString("memberCode"));
		// After the member is deleted, listAll for t.auditor is an empty array. listAll without
		// roleCode is refused with a message.
		post("/rest/core/org/roles/members/delete", form("ids", auditorId, "roleCode", "t.auditor"), login());
		assertEquals("[]", getText("/rest/core/org/roles/members/listAll?roleCode=t.auditor", login()).getBody());
		assertEquals("参数(roleCode)不能为空!", get("/rest/core/org/roles/members/listAll", login()).getBody().getString("msg"));
	}

	@Test
	void scanCodeUrlsReachTheirOutsideServiceAndAnswerWithTheErrorView() {
		// Without a scene, both the scan login and the scan code save answer with the
		// expired-login message. With the unknown scene abc both answer state false, and scanLogin
		// returns no token.
		assertEquals("登录信息过期！请重新扫码登录", post("/rest/core/auth/scanLogin", form(), null).getBody().getString("msg"));
		JSONObject scanned = post("/rest/core/auth/scanLogin", form("scene", "abc"), null).getBody();
		assertFalse(scanned.getBooleanValue("state"));
		assertNull(scanned.getString("identitytoken"));
		assertEquals("登录信息过期！请重新扫码登录", post("/rest/core/org/user/scancode/save", form(), null).getBody().getString("msg"));
		assertFalse(post("/rest/core/org/user/scancode/save", form("scene", "abc"), null).getBody().getBooleanValue("state"));
	}
}
