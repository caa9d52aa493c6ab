/*
 * Exercises the setting endpoints: language tags, app properties, platform configs with their
 * categories and templates, platform info, the full data export and import, and the cleanup of
 * model columns. Each platform config save is checked through REST and through
 * ConfigUtil.getConfig, so the running value is shown to follow every kind of save. A static block
 * sets AttachmentsPath when the class loads, because the export zip is read back from under that
 * path. table reads collections of SYSDB directly to check what the endpoints stored.
 */
package cn.dornetec.coreservice.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.coreservice.attachment.AttachmentRestTest;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.jupiter.api.Test;

class SettingRestTest extends BootTestBase {

	static {
		// The export is looked for under AttachmentsPath/platformdata/exports, so the service and
		// the test must use this same folder.
		System.setProperty("AttachmentsPath", System.getProperty("java.io.tmpdir") + "/dornetec-test-attachments");
	}

	private MongoCollection<Document> table(String name) {
		return mongoClient.getDatabase("SYSDB").getCollection(name);
	}

	@Test
	void appLanguagesAndAppProperties() {
		post("/rest/core/langs/save", form("tagId", "hello", "tagName", "你好", "langId", "zh"), login());
		JSONObject page = get("/rest/core/langs/list", login()).getBody();
		String id = page.getJSONArray("rows").getJSONObject(0).getString("id");
		assertEquals("你好", get("/rest/core/langs/" + id, login()).getBody().getString("tagName"));
		post("/rest/core/langs/delete", form("ids", id), login());
		// Deleting the one saved tag brings the total to zero, so the langs table must be empty
		// when the test starts.
		assertEquals(0, get("/rest/core/langs/list", login()).getBody().getIntValue("total"));

		post("/rest/core/appProperties/save", form("configId", "demo.url", "configName", "地址", "configValue", "http://x"), login());
		// A second save with an existing configId is refused even though it carries no other
		// fields.
		assertEquals("配置Id(demo.url)已经存在!", post("/rest/core/appProperties/save", form("configId", "demo.url"), login()).getBody().getString("msg"));
		assertEquals("http://x", get("/rest/core/appProperties/value?configId=demo.url", login()).getBody().getString("configValue"));
		post("/rest/core/appProperties/save", form("configId", "demo.pwd", "configValue", "secret", "passwordValue", "true"), login());
		// With passwordValue true the stored configValue is not the plain text, and the jsonvalue
		// read of such a property reports state false.
		assertNotEquals("secret", table("P_AppProperties").find(Filters.eq("configId", "demo.pwd")).first().getString("configValue"));
		assertFalse(get("/rest/core/appProperties/jsonvalue?configId=demo.pwd", login()).getBody().getBooleanValue("state"));
		// Two properties: demo.url and demo.pwd.
		assertEquals(2, get("/rest/core/appProperties/list/all", login()).getBody().getIntValue("total"));
	}

	@Test
	void platformConfigsWithCategoriesAndTemplates() {
		post("/rest/core/platformConfig/save", form("configId", "demo.timeout", "configName", "超时", "configValue", "30"), login());
		// The saved value is at once visible through ConfigUtil.
		assertEquals("30", ConfigUtil.getConfig("demo.timeout"));
		JSONObject page = get("/rest/core/platformConfig/list", login()).getBody();
		JSONObject config = page.getJSONArray("rows").getJSONObject(0);
		// A config saved without a categoryId is placed in custom, which the category menu lists
		// first.
		assertEquals("custom", config.getString("categoryId"));
		JSONArray menu = JSON.parseArray(getText("/rest/core/platformConfig/category/menu", login()).getBody());
		assertEquals("custom", menu.getJSONObject(0).getString("nodeId"));
		assertEquals("30", JSON.parseArray(getText("/rest/core/platformConfig/default/list?nodeId=custom", login()).getBody()).getJSONObject(0).getString("configValue"));

		JSONObject values = new JSONObject();
		values.put(config.getString("id"), "60");
		// This save takes a JSON object that maps a record id to its new value, as {id: "60"}.
		post("/rest/core/platformConfig/default/save", values, login());
		assertEquals("60", get("/rest/core/platformConfig/value?configId=demo.timeout", login()).getBody().getString("configValue"));
		assertEquals("60", ConfigUtil.getConfig("demo.timeout"));
		// Sending the id updates the same record, and ConfigUtil moves from 60 to 90.
		post("/rest/core/platformConfig/save", form("id", config.getString("id"), "configId", "demo.timeout", "configValue", "90", "categoryId", "custom"), login());
		assertEquals("90", ConfigUtil.getConfig("demo.timeout"));

		post("/rest/core/platformConfig/save", form("configId", "demo.key", "configValue", "k", "passwordValue", "true"), login());
		// A password config is withheld from the value endpoint (state false), yet ConfigUtil
		// still returns the plain k.
		assertFalse(get("/rest/core/platformConfig/value?configId=demo.key", login()).getBody().getBooleanValue("state"));
		assertEquals("k", ConfigUtil.getConfig("demo.key"));

		post("/rest/core/platform/temlateconfigs/save", form("configId", "JavaBeanTemplateCode.Controller", "configName", "控制器模板", "configValue", "class {className} {}"), login());
		assertEquals("class {className} {}", post("/rest/core/platform/temlateconfigs/value", form("configId", "JavaBeanTemplateCode.Controller"), login()).getBody().getString("configValue"));
		post("/rest/core/beans/save", form("beanId", "TplRest", "beanName", "模板", "beanType", "Controller", "appId", "demo"), login());
		// Saving a bean of type Controller puts the beanId TplRest in place of {className} in the
		// template saved above and stores the result in P_CodeRepository.
		assertEquals("class TplRest {}", table("P_CodeRepository").find(Filters.eq("beanId", "TplRest")).first().getString("code"));
	}

	@Test
	void basePlatformInfoAndDataMaintenance() throws Exception {
		JSONObject info = get("/rest/base/platformConfig/platforminfo", login()).getBody();
		assertEquals("SYSDB", info.getString("MongoDbName"));
		assertEquals("4.5", info.getString("version"));
		// The permissions URL answers 200 without any login token.
		assertEquals(200, get("/rest/base/platformConfig/system/permissions", null).getStatusCodeValue());

		// The export answers with the name of the zip file in msg.
		String zipName = post("/rest/core/datamaintenance/all/exports", form(), login()).getBody().getString("msg");
		File zip = new File(System.getProperty("AttachmentsPath") + "/platformdata/exports/" + zipName);
		try (ZipFile zipFile = new ZipFile(zip)) {
			assertTrue(zipFile.getEntry("P_OrgPersons.json") != null);
		}
		// the export imported again replaces each record by its id
		long persons = table("P_OrgPersons").countDocuments();
		String imported = AttachmentRestTest.upload("/rest/core/datamaintenance/all/imports", zipName, FileUtils.readFileToByteArray(zip), login());
		assertTrue(imported.contains("个数据包文件"), imported);
		// Importing the zip keeps the person count, and the admin user is still found under its
		// fixed id.
		assertEquals(persons, table("P_OrgPersons").countDocuments());
		assertEquals("admin", get("/rest/core/org/user/65a000000000000000000001", login()).getBody().getString("userId"));

		// The model has a fixed _id. One column record points at it by hex id and the other at a
		// parent with no model, so only the orphan is cleared and one record stays.
		table("P_ModelConfig").insertOne(new Document("modelId", "m1").append("_id", new org.bson.types.ObjectId("65a000000000000000000901")));
		table("P_ModelColumnsConfig").insertOne(new Document("parentId", "65a000000000000000000901"));
		table("P_ModelColumnsConfig").insertOne(new Document("parentId", "65a0000000000000000009ff"));
		assertEquals("共成功清除(1)个数据模型的列", get("/rest/core/datamaintenance/deleteCloumns", login()).getBody().getString("msg"));
		assertEquals(1, table("P_ModelColumnsConfig").countDocuments());
	}
}
