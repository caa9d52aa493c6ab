/*
 * Saves data sources for a local MariaDB and PostgreSQL, named by the JDBC URLs below, and checks
 * the connection tests, the list, the category views and the save rules. mysql and postgresql
 * build the save form. postgresql takes the configType, so one builder makes either a pooled RDB
 * source or a Driver short connection. A saved source is tested through the id field of its record
 * in P_DataSourceConfig, which idOf reads back. An unsaved source is tested by posting the whole
 * form to the test endpoint.
 */
package cn.dornetec.coreservice.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.util.MultiValueMap;

/**
 * Data sources on the MariaDB and PostgreSQL that .ci/run starts (user dornetec, database dornetec_test).
 */
class DataSourceConfigRestTest extends BootTestBase {

	/**
	 * Only the password varies, so the same form gives a right and a wrong login; it asks for a
	 * druid pool through dataSource.
	 */
	static MultiValueMap<String, String> mysql(String configId, String password) {
		return form("configId", configId, "configName", "MariaDB", "configType", "RDB", "categoryId", "ds.mysql", "dataSource", "druid",
				"driverClass", "com.mysql.cj.jdbc.Driver", "jdbcUrl", "jdbc:mysql://127.0.0.1:3306/dornetec_test", "port", "3306",
				"userId", "dornetec", "password", password, "changePassword", "true", "state", "1");
	}

	/**
	 * Unlike mysql, this form carries no dataSource key.
	 */
	static MultiValueMap<String, String> postgresql(String configId, String configType) {
		return form("configId", configId, "configName", "PostgreSQL", "configType", configType, "categoryId", "ds.postgresql",
				"driverClass", "org.postgresql.Driver", "jdbcUrl", "jdbc:postgresql://127.0.0.1:5432/dornetec_test", "port", "5432",
				"userId", "dornetec", "password", "dornetec", "changePassword", "true", "state", "1");
	}

	/**
	 * Returns the stored id field, not the Mongo _id, because the connect URL takes that id; it
	 * throws if no record has this configId.
	 */
	private String idOf(String configId) {
		return mongoClient.getDatabase("SYSDB").getCollection("P_DataSourceConfig").find(Filters.eq("configId", configId)).first().getString("id");
	}

	@Test
	void savedDataSourcesConnectListAndShowInTheirCategories() {
		assertTrue(post("/rest/core/datasource/save", mysql("ds_maria", "dornetec"), login()).getBody().getBooleanValue("state"));
		assertTrue(post("/rest/core/datasource/save", postgresql("ds_pg", "RDB"), login()).getBody().getBooleanValue("state"));

		// Each connect test uses the stored record, so the save must succeed first.
		JSONObject maria = get("/rest/core/datasource/test/connect?id=" + idOf("ds_maria"), login()).getBody();
		assertEquals("链接成功", maria.getString("msg"));
		JSONObject pg = get("/rest/core/datasource/test/connect?id=" + idOf("ds_pg"), login()).getBody();
		assertEquals("链接成功", pg.getString("msg"));

		// the list marks the connected pools and hides the secrets
		JSONArray rows = get("/rest/core/datasource/list?pageSize=100", login()).getBody().getJSONArray("rows");
		JSONObject row = (JSONObject) rows.stream().filter(o -> "ds_maria".equals(((JSONObject) o).getString("configId"))).findFirst().get();
		// The source was saved with state 1 and the list shows 2 after the connect test opened its
		// pool.
		assertEquals("2", row.getString("state"));
		// The list drops the password and the JDBC URL from each row.
		assertNull(row.get("password"));
		assertNull(row.get("jdbcUrl"));

		JSONArray leftnav = JSON.parseArray(getText("/rest/core/datasource/category/leftnav", login()).getBody());
		// Each left-nav entry joins the categoryId and a lower-case type with '#', as in
		// ds.mysql#mysql.
		assertTrue(leftnav.toJSONString().contains("ds.mysql#mysql"));
		assertTrue(leftnav.toJSONString().contains("ds.postgresql#postgresql"));
		JSONObject types = get("/rest/core/datasource/createTypes", login()).getBody();
		assertEquals("MySql", types.getJSONArray("relationalDatabase").getJSONObject(0).getString("title"));
		// A lower-case rdb still finds the sources saved as RDB.
		JSONArray tree = JSON.parseArray(getText("/rest/core/datasource/selectTree?configType=rdb", login()).getBody());
		assertTrue(tree.toJSONString().contains("MariaDB(ds_maria)"));
		JSONArray select = JSON.parseArray(getText("/rest/core/datasource/select?configType=RDB", login()).getBody());
		assertTrue(select.toJSONString().contains("PostgreSQL(ds_pg)"));
	}

	@Test
	void passwordIsStoredEncryptedAndAWrongOneGivesTheConnectorsError() {
		post("/rest/core/datasource/save", mysql("ds_wrong", "not-the-password"), login());
		Document stored = mongoClient.getDatabase("SYSDB").getCollection("P_DataSourceConfig").find(Filters.eq("configId", "ds_wrong")).first();
		// The stored password differs from the plain text that was sent.
		assertNotEquals("not-the-password", stored.getString("password"));

		JSONObject saved = get("/rest/core/datasource/test/connect?id=" + stored.getString("id"), login()).getBody();
		assertFalse(saved.getBooleanValue("state"));
		// A saved source that fails gives 链接失败( and then the cause, while the unsaved test below
		// returns the driver's own text. The right password then passes, so the login is the only
		// thing that fails.
		assertTrue(saved.getString("msg").startsWith("链接失败("), saved.getString("msg"));

		JSONObject unsaved = post("/rest/core/datasource/test", mysql("ds_unsaved", "not-the-password"), login()).getBody();
		assertFalse(unsaved.getBooleanValue("state"));
		assertTrue(unsaved.getString("msg").contains("Access denied"), unsaved.getString("msg"));
		assertTrue(post("/rest/core/datasource/test", mysql("ds_unsaved", "dornetec"), login()).getBody().getBooleanValue("state"));
	}

	@Test
	void rulesOfSaveAndTest() {
		post("/rest/core/datasource/save", postgresql("ds_twice", "Driver"), login());
		// A second save with the same configId is refused rather than overwriting the first.
		JSONObject twice = post("/rest/core/datasource/save", postgresql("ds_twice", "Driver"), login()).getBody();
		assertEquals("数据源(ds_twice)已经存在!", twice.getString("msg"));
		// a JDBC short connection (Driver) is tested without a pool
		assertEquals("链接成功", get("/rest/core/datasource/test/connect?id=" + idOf("ds_twice"), login()).getBody().getString("msg"));

		MultiValueMap<String, String> disabled = postgresql("ds_off", "RDB");
		// set replaces the state value of 1 instead of adding a second one.
		disabled.set("state", "0");
		// A disabled source is refused before any connection is tried.
		assertEquals("连接失败,数据源非启用状态", post("/rest/core/datasource/test", disabled, login()).getBody().getString("msg"));
		MultiValueMap<String, String> down = postgresql("ds_down", "RDB");
		// Port 1 has no listener, which gives the network message instead of the driver's text.
		down.set("jdbcUrl", "jdbc:postgresql://127.0.0.1:1/dornetec_test");
		assertEquals("数据库网络链接失败", post("/rest/core/datasource/test", down, login()).getBody().getString("msg"));
	}
}
