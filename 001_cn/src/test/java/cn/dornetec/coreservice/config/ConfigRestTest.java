/*
 * Checks the configuration endpoints against the running server and its SYSDB Mongo database. It
 * covers API url configs with their parameters, response codes, generated annotation and
 * documentation; apps, beans and environments; per-user visibility of app categories; bean
 * copying; and config export, serial numbers and the Spring bean monitor. Tests create records
 * through the REST calls and read them back the same way. Several then delete what they created
 * and check what remains, either through the API or with count on a Mongo collection. The static
 * block sets AttachmentsPath exactly as the attachment tests do.
 */
package cn.dornetec.coreservice.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.jupiter.api.Test;

class ConfigRestTest extends BootTestBase {

	static {
		System.setProperty("AttachmentsPath", System.getProperty("java.io.tmpdir") + "/dornetec-test-attachments");
	}

	/**
	 * Counts every document in the named SYSDB collection with no filter, so the result includes
	 * records left behind by any earlier step.
	 */
	private long count(String table) {
		return mongoClient.getDatabase("SYSDB").getCollection(table).countDocuments();
	}

	@Test
	void actionUrlConfigWithItsParamsAndResponseCodes() {
		// The first save answers with the new record's id and a success msg.
		JSONObject saved = post("/rest/core/services/save", form("mapUrl", "/rest/demo/hello", "configName", "问候", "appId", "demo", "methodType", "GET"), login()).getBody();
		String id = saved.getString("id");
		assertEquals("保存成功", saved.getString("msg"));
		// A second save with the same mapUrl and appId, and no version given, is refused as a
		// duplicate url and version.
		JSONObject same = post("/rest/core/services/save", form("mapUrl", "/rest/demo/hello", "appId", "demo"), login()).getBody();
		assertTrue(same.getString("msg").startsWith("保存失败,发现相同URL和版本号的API"));
		// A mapUrl ending in a slash is rejected with its own msg.
		assertEquals("公开的API URL不能以/结尾!", post("/rest/core/services/save", form("mapUrl", "/rest/demo/"), login()).getBody().getString("msg"));

		// paramsData is a JSON array string of field rows; required true later appears in the
		// annotation as required=true.
		post("/rest/core/services/inparams/save", form("id", id, "paramsData", "[{\"fieldId\":\"userId\",\"fieldName\":\"用户\",\"required\":true}]"), login());
		JSONArray params = JSON.parseArray(getText("/rest/core/services/inparams/list?id=" + id, login()).getBody());
		assertEquals("userId", params.getJSONObject(0).getString("fieldId"));
		// outparams/parser derives output rows from a sample body; for this body, row 1 is typed
		// Object, and data.name later appears as a String row with sample value x.
		post("/rest/core/services/outparams/parser", form("id", id, "jsonBody", "{\"state\":true,\"data\":{\"name\":\"x\"}}"), login());
		JSONArray out = JSON.parseArray(getText("/rest/core/services/outparams/list?id=" + id, login()).getBody());
		assertEquals("Object", out.getJSONObject(1).getString("fieldType"));
		// A body missing its closing brace is answered with a JSON format error msg.
		assertEquals("JSON格式错误", post("/rest/core/services/inparams/parser", form("id", id, "jsonBody", "{\"a\":1"), login()).getBody().getString("msg"));

		// Response codes are saved as a GridData JSON array, and the select list shows each one as
		// code|message, for example 404|没有数据.
		post("/rest/core/services/responsecode/save", form("configId", id, "GridData", "[{\"code\":\"404\",\"message\":\"没有数据\"}]"), login());
		assertTrue(getText("/rest/core/services/responsecode/listConfigs/select?configId=" + id, login()).getBody().contains("404|没有数据"));
		// The annotation text combines all three sources: an @Param per input field, an
		// @RestResponse per code, and the method chosen at save time.
		String annotation = get("/rest/core/services/inparams/annotation?configId=" + id, login()).getBody().getString("paramsStr");
		assertTrue(annotation.contains("@Param(id = \"userId\",name = \"用户\",type=\"string\",required=true)"), annotation);
		assertTrue(annotation.contains("@RestResponse(code = \"404\",message = \"没有数据\")"), annotation);
		assertTrue(annotation.contains("method = MethodType.GET)"), annotation);
		// the API's document, as JSON and as the view's HTML, with its input and output parameter tables
		JSONObject apiDoc = get("/rest/core/services/showdetails?format=json&id=" + id, login()).getBody();
		// The input row holds id, name, type string, location query and required true. The output
		// row for data.name has an empty name, type String, required true and the sample value x.
		assertTrue(apiDoc.getString("inputParamsHtmlCode").contains("<tr><td>userId</td><td>用户</td><td>string</td><td>query</td><td>true</td>"), apiDoc.toJSONString());
		assertTrue(apiDoc.getString("outputParamsHtmlCode").contains("<tr><td>data.name</td><td></td><td>String</td><td>true</td><td>x</td></tr>"), apiDoc.toJSONString());
		// Without format=json the answer carries the whole page in htmlCode, which contains the
		// same table cells.
		String html = get("/rest/core/services/showdetails?id=" + id, login()).getBody().getString("htmlCode");
		assertTrue(html.contains("<td>userId</td>") && html.contains("<td>data.name</td>"), html);

		// pageSize is 100, so the new url shows up on the first page.
		JSONObject page = get("/rest/core/services?pageSize=100", login()).getBody();
		assertTrue(page.getJSONArray("rows").toJSONString().contains("/rest/demo/hello"));
		assertEquals("/rest/demo/hello", get("/rest/core/services/" + id, login()).getBody().getString("mapUrl"));
		// copy adds a second config with the same url, which select/demo lists. Deleting the
		// original then leaves just the copy, so the collection count is 1.
		post("/rest/core/services/copy", form("ids", id), login());
		assertTrue(getText("/rest/core/services/select/demo", login()).getBody().contains("/rest/demo/hello"));
		post("/rest/core/services/delete", form("ids", id), login());
		assertEquals(1, count("P_ActionUrlConfig"));
	}

	@Test
	void applicationBeanAndEnvironmentConfigs() {
		// The app save answers with a number in msg, 1 here, and a second save with the same appId
		// answers with the already-exists msg.
		assertEquals(1, post("/rest/core/apps/save", form("appId", "demo", "appName", "演示应用"), login()).getBody().getIntValue("msg"));
		assertEquals("应用id(demo)已经存在请更换其他id!", post("/rest/core/apps/save", form("appId", "demo"), login()).getBody().getString("msg"));
		// The app list is a bare JSON array, so it is read as text and parsed; after the delete it
		// is exactly [].
		JSONArray apps = JSON.parseArray(getText("/rest/core/apps", login()).getBody());
		JSONObject app = apps.getJSONObject(0);
		assertEquals("演示应用", app.getString("appName"));
		post("/rest/core/apps/delete", form("ids", app.getString("id")), login());
		assertEquals("[]", getText("/rest/core/apps", login()).getBody());

		assertEquals("ok", post("/rest/core/beans/save", form("beanId", "DemoRest", "beanName", "演示", "beanType", "Controller", "appId", "demo", "classPath", "cn.demo.DemoRest"), login()).getBody().getString("msg"));
		JSONObject bean = get("/rest/core/beans/beanid?beanId=DemoRest", login()).getBody();
		assertEquals("cn.demo.DemoRest", bean.getString("classPath"));
		assertEquals(1, get("/rest/core/beans", login()).getBody().getIntValue("total"));
		// Saving a bean also writes one P_CodeRepository entry, which this count checks.
		assertEquals(1, count("P_CodeRepository"));
		// validate answers state true for the bean id DemoRest saved above.
		assertTrue(post("/rest/core/beans/validate", form("fieldName", "beanId", "fieldValue", "DemoRest"), login()).getBody().getBooleanValue("state"));
		post("/rest/core/beans/delete", form("ids", bean.getString("id")), login());
		assertEquals(0, get("/rest/core/beans", login()).getBody().getIntValue("total"));

		post("/rest/core/environment/save", form("configId", "dev", "configName", "开发环境"), login());
		// Environments are listed as a bare array, read and compared as text in the same way as
		// the apps.
		JSONArray envs = JSON.parseArray(getText("/rest/core/environment/list/all", login()).getBody());
		assertEquals("开发环境", envs.getJSONObject(0).getString("configName"));
		post("/rest/core/environment/delete", form("ids", envs.getJSONObject(0).getString("id")), login());
		assertEquals("[]", getText("/rest/core/environment/list/all", login()).getBody());
	}

	@Test
	void appCategoriesAreShownOnlyToTheirListedUsers() {
		post("/rest/core/org/user/save", form("userId", "catuser", "userName", "分类用户", "password", "Secret4"), login());
		// The new user logs in, and that user's own token is used below, so the category filter
		// applies to catuser rather than to the admin login.
		String token = post("/rest/core/auth/login", form("userName", "catuser", "password", "Secret4"), null).getBody().getString("identitytoken");
		MongoCollection<Document> tree = mongoClient.getDatabase("SYSDB").getCollection("P_CategoryTree");
		// Two AppCategory nodes are written straight into Mongo: one lists catuser in showUserIds
		// and the other lists x.catuser.
		tree.insertOne(new Document("categoryId", "AppCategory").append("nodeId", "cat.mine").append("showUserIds", "catuser").append("creator", "admin"));
		tree.insertOne(new Document("categoryId", "AppCategory").append("nodeId", "cat.other").append("showUserIds", "x.catuser").append("creator", "admin"));
		try {
			String categories = getText("/rest/core/apps/categorys", token).getBody();
			// Only cat.mine may come back, so catuser must be matched as a whole id, not as part
			// of x.catuser.
			assertTrue(categories.contains("cat.mine") && !categories.contains("cat.other"), categories);
		} finally {
			// The nodes were written directly, so finally removes them even when the assertion
			// fails.
			tree.deleteMany(Filters.in("nodeId", "cat.mine", "cat.other"));
		}
	}

	@Test
	void beanWithoutCodeInTheRepositoryIsCopied() {
		post("/rest/core/beans/save", form("beanId", "CopiedRest", "beanName", "复制", "beanType", "Controller", "appId", "copydemo", "classPath", "cn.demo.CopiedRest"), login());
		// The repository entry created by the save is deleted at once, so the copy runs on a bean
		// that has no code in the repository.
		mongoClient.getDatabase("SYSDB").getCollection("P_CodeRepository").deleteMany(new Document("beanId", "CopiedRest"));
		String id = get("/rest/core/beans/beanid?beanId=CopiedRest", login()).getBody().getString("id");
		// copy answers with the number of beans copied in number, which is 1 for one id.
		assertEquals(1, post("/rest/core/beans/copy", form("ids", id), login()).getBody().getIntValue("number"));
		// The JSON filter is passed as the value of the template variable {f} instead of being
		// written into the url. Written inline, its braces would be read as template variables.
		JSONArray beans = get("/rest/core/beans?filters={f}", login(), "{\"appId\":\"copydemo\"}").getBody().getJSONArray("rows");
		// The original plus its copy in the copydemo app make 2 rows.
		assertEquals(2, beans.size());
		for (Object bean : beans) {
			post("/rest/core/beans/delete", form("ids", ((JSONObject) bean).getString("id")), login());
		}
	}

	@Test
	void exportSerialNumbersAndSpringBeans() throws Exception {
		post("/rest/core/environment/save", form("configId", "test", "configName", "测试环境"), login());
		// The new environment's id field is read from the first document in P_EnvironmentConfig.
		String id = mongoClient.getDatabase("SYSDB").getCollection("P_EnvironmentConfig").find().first().getString("id");
		// exportById answers with the written file's path in msg, and the file's text must contain
		// the environment name.
		String filePath = post("/rest/core/config/exportById", form("tableName", "P_EnvironmentConfig", "ids", id), login()).getBody().getString("msg");
		assertTrue(FileUtils.readFileToString(new File(filePath), StandardCharsets.UTF_8).contains("测试环境"));
		post("/rest/core/environment/delete", form("ids", id), login());

		String first = get("/rest/core/serialnumber/new?appId=demo&type=API", login()).getBody().getString("serialNumber");
		String second = get("/rest/core/serialnumber/new?appId=demo&type=API", login()).getBody().getString("serialNumber");
		// substring(7) drops the first seven characters and the rest parses as an integer. If the
		// first number ends in 12, the next must end in 13.
		assertEquals(Integer.parseInt(first.substring(7)) + 1, Integer.parseInt(second.substring(7)));
		// Without type, the request fails with state false.
		assertFalse(get("/rest/core/serialnumber/new?appId=demo", login()).getBody().getBooleanValue("state"));

		// The monitor search by serarchBeanId finds dorneTecServlet, and row 0 reports its class
		// as ServletRegistrationBean.
		JSONObject springBeans = get("/rest/core/monitor/springbean?serarchBeanId=dorneTecServlet", login()).getBody();
		assertEquals("org.springframework.boot.web.servlet.ServletRegistrationBean", springBeans.getJSONArray("rows").getJSONObject(0).getString("classPath"));
	}
}
