/*
 * Drives the data-model REST endpoints end to end with the test base's post, get and getText
 * helpers, and each call carries the token from login(). The Mongo test creates a model and adds
 * its columns. It then saves rows by key, generates services and calls them, exports and
 * re-imports the structure, and previews generated Java. The MariaDB test first creates a real
 * table over JDBC and registers a data source for it. It then imports the table as a model and
 * works through its data, table SQL, parsed SQL, an SQL config and generated services. Each step
 * relies on rows written by the steps before it, so the order of steps inside a test matters.
 */
package cn.dornetec.coreservice.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.coreservice.attachment.AttachmentRestTest;
import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.MultiValueMap;

/**
 * Data models as the designer makes them: a MongoDB model with its columns and data, and a model of a table of the
 * MariaDB that .ci/run starts, with its table SQL, data, generated APIs, and an SQL config run through its API.
 */
class DataModelRestTest extends BootTestBase {

	/**
	 * Parses the raw body of an authenticated GET as a JSON array, for endpoints that answer with
	 * a bare array instead of an object.
	 */
	private JSONArray getArray(String url) {
		return JSON.parseArray(getText(url, login()).getBody());
	}

	/** a form posted to a url that answers with a JSON array */
	private JSONArray postArray(String url, MultiValueMap<String, String> form) {
		// The post helper's body is read as a JSON object elsewhere in this class, so an endpoint
		// that answers with an array is called through rest.exchange for a String. The form goes
		// with the token in the identitytoken header.
		HttpHeaders headers = new HttpHeaders();
		headers.set("identitytoken", login());
		return JSON.parseArray(rest.exchange(url, HttpMethod.POST, new HttpEntity<Object>(form, headers), String.class).getBody());
	}

	/** a Mongo model with two columns, its data kept by its key orderNo, its APIs and its Java code */
	@Test
	void mongoModelDataServicesAndCode() throws Exception {
		// The first save of a new model answers msg 1. A second save with the same modelId is
		// refused with the already-exists message, so modelId must be unique.
		assertEquals(1, post("/rest/core/modelconfigs/save", form("modelId", "dm.order", "modelName", "订单", "modelType", "E", "dbType", "M",
				"tableName", "dm_orders", "keyId", "orderNo", "appId", "demo"), login()).getBody().getIntValue("msg"));
		assertEquals("dm.order已经存在请更换其他id", post("/rest/core/modelconfigs/save", form("modelId", "dm.order", "dbType", "M"), login()).getBody().getString("msg"));
		// The column endpoints take the stored id of the model in their path, not its modelId.
		String parentId = get("/rest/core/modelconfigs/detail/byModelId?modelId=dm.order", login()).getBody().getString("id");
		// GridData carries the column rows as one JSON string. The assertion below shows they come
		// back in this order, with amount at index 1.
		post("/rest/core/modelconfigs/columns/save/" + parentId, form("appId", "demo", "GridData",
				"[{\"colId\":\"orderNo\",\"colName\":\"单号\",\"colType\":\"String\"},{\"colId\":\"amount\",\"colName\":\"金额\",\"colType\":\"int\"}]"), login());
		assertEquals("amount", getArray("/rest/core/modelconfigs/columns/listByModelId?modelId=dm.order").getJSONObject(1).getString("colId"));

		// Two saves with the same key A1 leave one row whose amount is the later value 7. Because
		// keyId is orderNo, the second save updates the row instead of inserting a new one.
		post("/rest/core/datamodel/data/save", form("modelId", "dm.order", "orderNo", "A1", "amount", "5"), login());
		post("/rest/core/datamodel/data/save", form("modelId", "dm.order", "orderNo", "A1", "amount", "7"), login());
		JSONObject page = get("/rest/core/datamodel/data/all?modelId=dm.order", login()).getBody();
		assertEquals(1, page.getIntValue("total"));
		assertEquals("7", page.getJSONArray("rows").getJSONObject(0).getString("amount"));

		// Four flags set to true (save, id, listAll, deleteByFilters) give the count of four in
		// the answer message.
		assertEquals("共成功生成(4)个服务", post("/rest/core/modelconfigs/generateService", form("modelId", "dm.order", "appId", "demo",
				"saveCreatFlag", "true", "idCreatFlag", "true", "listAllCreatFlag", "true", "deleteByFiltersCreatFlag", "true"), login()).getBody().getString("msg"));
		Map<String, Object> order = new HashMap<String, Object>();
		order.put("orderNo", "B2");
		order.put("amount", 3);
		// The generated save takes the map as its body. B2 added to A1 makes the list size 2. A
		// get without the key orderNo answers HTTP 400.
		assertEquals("1", post("/rest/demo/dm.order/save", order, login()).getBody().getString("msg"));
		assertEquals(3, get("/rest/demo/dm.order/get?orderNo=B2", login()).getBody().getIntValue("amount"));
		assertEquals(2, getArray("/rest/demo/dm.order/list").size());
		assertEquals(400, get("/rest/demo/dm.order/get", login()).getStatusCodeValue());
		// the delete by condition API deletes the rows that match its condition
		String deleteApiId = mongoClient.getDatabase("SYSDB").getCollection("P_ActionUrlConfig").find(new Document("mapUrl", "/rest/demo/dm.order/deleteByCondition"))
				.first().getString("id");
		// The generated deleteByCondition service is given a filter template in which ${orderNo}
		// is filled from the request. Posting orderNo B2 therefore deletes one row and leaves only
		// A1.
		post("/rest/core/services/save", form("id", deleteApiId, "filters", "new Document('orderNo', '${orderNo}')"), login());
		assertEquals(1, post("/rest/demo/dm.order/deleteByCondition", form("orderNo", "B2"), login()).getBody().getIntValue("total"));
		assertEquals("A1", getArray("/rest/demo/dm.order/list").getJSONObject(0).getString("orderNo"));
		// the model's structure exported and imported again brings back its columns
		String exported = post("/rest/core/modelconfigs/export", form("ids", parentId), login()).getBody().getString("msg");
		// The model's column rows are deleted before the import, so the column count of 2
		// afterwards can only come from the imported file. The import reports 3 records.
		mongoClient.getDatabase("SYSDB").getCollection("P_ModelColumnsConfig").deleteMany(new Document("parentId", parentId));
		assertEquals("成功导入(3)条数据,运行时需要清理缓存才能生效!", AttachmentRestTest.importBson(Files.readAllBytes(Paths.get(exported)), "1", login()));
		assertEquals(2, getArray("/rest/core/modelconfigs/columns/listByModelId?modelId=dm.order").size());
		// The data delete takes the key value A1 in ids, because orderNo is the model's key.
		assertEquals("1", post("/rest/core/datamodel/data/delete", form("modelId", "dm.order", "ids", "A1"), login()).getBody().getString("msg"));

		// With the modelbean template, tableName becomes the @Table name, the int column becomes
		// an int field, and the String key gets a getter.
		String code = post("/rest/core/modelconfigs/generateJavaCode/priviewcode", form("codeType", "modelbean", "modelId", "dm.order", "appId", "demo",
				"templateId", "DataModel", "packagePath", "cn.demo", "modelBeanClassPath", "OrderModel"), login()).getBody().getString("code");
		assertTrue(code.contains("@Table(name = \"dm_orders\")") && code.contains("private int amount;") && code.contains("public String getOrderNo()"), code);
		// The controller preview joins packagePath with daoInterfaceClassPath for its import and
		// builds its url from /rest/, appId and modelId.
		code = post("/rest/core/modelconfigs/generateJavaCode/priviewcode", form("codeType", "controllerbean", "modelId", "dm.order", "appId", "demo",
				"templateId", "DataModel", "packagePath", "cn.demo", "controllerClassPath", "OrderRest", "daoInterfaceClassPath", "dao.IOrderDao"), login())
				.getBody().getString("code");
		assertTrue(code.contains("import cn.demo.dao.IOrderDao;") && code.contains("@RestConfig(url = \"/rest/demo/dm.order\")"), code);
	}

	/** a model of a MariaDB table: its columns, its table SQL, its data through ModelDataMgrRest and its APIs, an SQL parsed, an SQL config */
	@Test
	void rdbModelOfAMariaDbTable() throws Exception {
		// The table is created over plain JDBC. Dropping it first lets the test run again on a
		// database that still has the table. The composite key (id, name) is what the later
		// primary key, delete SQL and get assertions rely on.
		try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/dornetec_test", "dornetec", "dornetec");
				Statement stmt = conn.createStatement()) {
			stmt.execute("drop table if exists dm_model_items");
			stmt.execute("create table dm_model_items (id varchar(20), name varchar(50) comment '名称', qty int, primary key (id, name))");
		}
		// Registers the same database as data source ds_dm_maria. The column read, the import and
		// the SQL model below refer to it by connId or dbConnId.
		post("/rest/core/datasource/save", form("configId", "ds_dm_maria", "configName", "MariaDB", "configType", "RDB", "categoryId", "ds.mysql",
				"driverClass", "com.mysql.cj.jdbc.Driver", "jdbcUrl", "jdbc:mysql://127.0.0.1:3306/dornetec_test", "userId", "dornetec", "password", "dornetec",
				"changePassword", "true", "state", "1"), login());
		// Columns come back in table order: index 0 is id, flagged as part of the primary key, and
		// index 1 is name, whose column comment becomes colName.
		JSONArray columns = postArray("/rest/core/modelconfigs/columns/getColumnsByTableName", form("dbType", "R", "connId", "ds_dm_maria",
				"tableName", "dm_model_items"));
		assertEquals("名称", columns.getJSONObject(1).getString("colName"));
		assertTrue(columns.getJSONObject(0).getBooleanValue("primaryKey"));

		// batchsave turns the named table into a model. Its generated modelId is then read from
		// the select list, taking the first entry for this appId and dbType R.
		assertEquals("共成功导入(1)个数据库表!", post("/rest/core/modelconfigs/batchsave", form("appId", "demo", "dbConnId", "ds_dm_maria",
				"tableName", "dm_model_items"), login()).getBody().getString("msg"));
		String modelId = getArray("/rest/core/modelconfigs/select?modelType=E&appId=demo&dbType=R").getJSONObject(0).getString("value");
		// With reCreateFlag Y the answer includes the create statement. The delete and insert SQL
		// use #{...} placeholders, and the delete matches on both key columns.
		JSONObject tableSql = get("/rest/core/modelconfigs/getModelTableSql?reCreateFlag=Y&modelId=" + modelId, login()).getBody();
		assertTrue(tableSql.getString("tableSql").contains("PRIMARY KEY (id,name)"), tableSql.getString("tableSql"));
		assertEquals("delete from dm_model_items where id=#{id} and name=#{name}", tableSql.getString("deleteSql"));
		assertEquals("insert into dm_model_items \n(id,name,qty) \nvalues (#{id},#{name},#{qty})", tableSql.getString("insertSql"));

		// The composite key i1 with the same name is unchanged, so the second save updates qty to
		// 6 instead of adding a row.
		post("/rest/core/datamodel/data/save", form("modelId", modelId, "id", "i1", "name", "螺丝", "qty", "5"), login());
		post("/rest/core/datamodel/data/save", form("modelId", modelId, "id", "i1", "name", "螺丝", "qty", "6"), login());
		// an empty search filter, as a cleared search box sends it, leaves the rows unfiltered
		JSONObject page = get("/rest/core/datamodel/data/all?modelId=" + modelId + "&searchFilters={s}", login(), "{}").getBody();
		assertEquals(1, page.getIntValue("total"));
		assertEquals(6, page.getJSONArray("rows").getJSONObject(0).getIntValue("qty"));
		// The ETL metadata preview reads the same table through the model id and finds the same
		// single row.
		assertEquals(1, post("/rest/etl/tabledata/metadata/preview", form("metaDataConfigId", modelId), login()).getBody().getIntValue("total"));

		// A model of type R whose filters hold a SELECT. parsesql derives the columns from that
		// statement, so qty, the second selected column, comes back with colType Integer.
		post("/rest/core/modelconfigs/save", form("modelId", "dm.itemqty", "modelType", "R", "dbType", "R", "dbConnId", "ds_dm_maria",
				"filters", "select id, qty from dm_model_items"), login());
		JSONArray parsed = getArray("/rest/core/modelconfigs/columns/parsesql?modelId=dm.itemqty");
		assertEquals("qty", parsed.getJSONObject(1).getString("colId"));
		assertEquals("Integer", parsed.getJSONObject(1).getString("colType"));

		// The SQL config binds #{minQty} from the request. With the stored qty of 6, a bound value
		// of 6 matches one row and 7 matches none.
		post("/rest/core/modelconfigs/sql/save", form("configId", "demoSQL01", "configName", "库存", "appId", "demo", "modelId", modelId,
				"sql", "select id, qty from dm_model_items where qty >= #{minQty}"), login());
		assertEquals("共成功生成(1)个服务", post("/rest/core/modelconfigs/generateService/sqlConfig", form("sqlConfigId", "demoSQL01", "appId", "demo"),
				login()).getBody().getString("msg"));
		assertEquals(1, get("/rest/demo/sql/demoSQL01?minQty=6", login()).getBody().getIntValue("total"));
		assertEquals(0, get("/rest/demo/sql/demoSQL01?minQty=7", login()).getBody().getIntValue("total"));
		// The two calls above raise runNumber to 2, and serviceCount counts the one service
		// generated from the config. The first row of the page is taken as this config.
		JSONObject sqlConfig = get("/rest/core/modelconfigs/sql/listByPage", login()).getBody().getJSONArray("rows").getJSONObject(0);
		assertEquals(2, sqlConfig.getIntValue("runNumber"));
		assertEquals("1", sqlConfig.getString("serviceCount"));

		// Three flags give three services: a paged GET list at baseUrl plus /items/page, a get by
		// id and a delete. The generated get wraps the row in data.
		assertEquals("共成功生成(3)个服务", post("/rest/core/modelconfigs/generateService", form("modelId", modelId, "appId", "demo", "baseUrl", "/rest/demo",
				"pageCreatFlag", "true", "listMethodType", "GET", "listServiceUrl", "/items/page", "listServiceName", "物品", "idCreatFlag", "true",
				"deleteCreatFlag", "true"), login()).getBody().getString("msg"));
		assertEquals(1, get("/rest/demo/items/page?pageNo=1&pageSize=10", login()).getBody().getIntValue("total"));
		assertEquals("螺丝", get("/rest/demo/" + modelId + "/get?id=i1", login()).getBody().getJSONObject("data").getString("name"));
		// Deleting i1 through the generated API empties the model's data, which the core data
		// endpoint confirms with a total of 0.
		assertEquals("1", post("/rest/demo/" + modelId + "/delete", form("id", "i1"), login()).getBody().getString("msg"));
		assertEquals(0, get("/rest/core/datamodel/data/all?modelId=" + modelId, login()).getBody().getIntValue("total"));
	}
}
