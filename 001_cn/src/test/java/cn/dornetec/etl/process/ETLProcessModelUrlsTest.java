/*
 * Drives the designer's node urls against one saved process and checks what the server sends back.
 * These urls cover node properties, template defaults, property copy, merged columns, node
 * selects, field maps, JSON paths and version save and restore. A second process, whose two nodes
 * point at each other, checks the loop error. The read node helpers then run against the MariaDB
 * table made in tables() and against the PostgreSQL data source for create-table SQL.
 */
package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The designer's node urls: node properties and columns, selects, field maps, versions, JSON paths, and the
 * read node helpers against MariaDB.
 */
class ETLProcessModelUrlsTest extends ETLFlowTestBase {

	/**
	 * Two rows, so the preview totals below are 2 and row index 1 is (2,'b').
	 */
	@BeforeAll
	static void tables() throws Exception {
		sql(maria(), "drop table if exists etl_pm", "create table etl_pm(id int primary key, name varchar(20))", "insert into etl_pm values (1,'a'),(2,'b')");
	}

	/**
	 * Picks one string field from each element of a JSON array and returns the list's toString.
	 * For example, [{"colId":"id"},{"colId":"name"}] with key colId gives "[id, name]". An element
	 * without the key shows as null.
	 */
	private static String ids(JSONArray docs, String key) {
		return docs.stream().map(d -> ((JSONObject) d).getString(key)).collect(Collectors.toList()).toString();
	}

	@Test
	void nodePropertiesColumnsSelectsFieldMapsJsonPathsAndVersions() {
		String processId = newProcess("designer");
		// T1's nodeOutParams {"order":{"no":1}} is what the JSON path parser later reports as
		// in-params for F1, the node after T1.
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "pNodeRole", "source", "tableColumns", columns("id", "name"),
				"nodeOutParams", "{\"order\":{\"no\":1}}");
		// T2's columns include amount, which T1 lacks, and "ID*", whose colId appears as ID in the
		// field maps below.
		node(processId, "T2", "jdbcWriteNode", "tableColumns", columns("ID*", "name", "amount"));
		node(processId, "F1", "fieldMappingNode");
		saveModel(processId, model(new String[] { "E1:start", "T1:sqlReadNode", "F1:fieldMappingNode", "T2:jdbcWriteNode", "E2:end" }, "R1:E1:T1",
				"R2:T1:F1", "R3:F1:T2", "R4:T2:E2"));

		assertEquals("ds_maria", get("/rest/etl/process/node/props?processId=" + processId + "&nodeId=T1", login()).getBody().getString("dbConnId"));
		// a node not saved yet shows the defaults of the template it was picked from
		String templateId = new ObjectId().toHexString();
		// The template goes straight into MongoDB, with _id and id holding the same hex string.
		mongoClient.getDatabase("SYSDB").getCollection("P_ETLProcessNodeTemplate").insertOne(new Document("_id", new ObjectId(templateId))
				.append("id", templateId).append("templateName", "maria read").append("pNodeType", "sqlReadNode").append("dbConnId", "ds_maria"));
		JSONObject picked = get("/rest/etl/process/node/props?processId=" + processId + "&nodeId=T9&templateId=" + templateId, login()).getBody();
		assertEquals("T9", picked.getString("pNodeId"));
		assertEquals("ds_maria", picked.getString("dbConnId"));
		// T1 is a sqlReadNode and T2 is a jdbcWriteNode, so the copy is refused because the types
		// differ.
		assertEquals("只有相同类型的节点才能复制属性!", post("/rest/etl/process/node/copy", form("processId", processId, "sourceNodeId", "T1",
				"targetNodeId", "T2"), login()).getBody().getString("msg"));
		// a node of the same type gets the source's properties; both nodes stay
		node(processId, "T4", "sqlReadNode");
		post("/rest/etl/process/node/copy", form("processId", processId, "sourceNodeId", "T1", "targetNodeId", "T4"), login());
		// T1 still has its own name after the copy, which shows the source node is left as it was.
		assertEquals("T1", get("/rest/etl/process/node/props?processId=" + processId + "&nodeId=T1", login()).getBody().getString("pNodeName"));
		assertEquals("ds_maria", get("/rest/etl/process/node/props?processId=" + processId + "&nodeId=T4", login()).getBody().getString("dbConnId"));
		// T4 is deleted again so the column and select lists below hold only T1, T2 and F1.
		post("/rest/etl/process/node/delete", form("processId", processId, "nodeId", "T4"), login());
		// nodeId takes a comma list. T1's id and name and T2's ID*, name and amount come back as
		// [id, name, amount], with id and name listed once.
		assertEquals("[id, name, amount]", ids(JSON.parseArray(getText("/rest/etl/process/node/columns/config?processId=" + processId + "&nodeId=T1,T2",
				login()).getBody()), "colId"));
		// Entries are shown as name(id). The one entry without a nodeName prints null, which is
		// blanked here so the expected string ends in ", ]".
		assertEquals("[T1(T1), T2(T2), F1(F1), 开始(E1), 结束(E2), ]", ids(JSON.parseArray(getText("/rest/etl/process/node/select?processId=" + processId,
				login()).getBody()), "nodeName").replace("null", ""));

		// Maps pair T1's columns with T2's by name: id goes to ID and name goes to name. amount
		// has no source column, so it gets no map.
		JSONArray fieldMaps = get("/rest/etl/process/fieldmappingnode/fieldmaps?processId=" + processId + "&nodeId=F1&sourceNodeIds=T1&targetNodeIds=T2",
				login()).getBody().getJSONArray("fieldMapConfigs");
		assertEquals("[id, name]", ids(fieldMaps, "sourceColId"));
		assertEquals("[ID, name]", ids(fieldMaps, "colId"));

		JSONObject paths = get("/rest/etl/process/node/params/jsonpath/parser?processId=" + processId + "&nodeId=F1", login()).getBody();
		assertEquals("[order, order.no]", ids(paths.getJSONArray("inParams"), "value"));
		// parseparams returns a $-prefixed path for every level of the posted body: $.order for
		// the object and $.order.no for its field.
		assertEquals("[$.order, $.order.no]", ids(JSON.parseArray(postText("/rest/etl/process/parseparams", form("body", "{\"order\":{\"no\":1}}"))),
				"paramsValue"));

		// Version v1 is saved while T1 exists. Then T1 is deleted and T5 is added, so the restore
		// can be checked both ways.
		post("/rest/etl/process/version/save", form("processId", processId, "commitMsg", "v1"), login());
		post("/rest/etl/process/node/delete", form("processId", processId, "nodeId", "T1"), login());
		node(processId, "T5", "sqlReadNode");
		JSONArray versions = get("/rest/etl/process/version/list?processId=" + processId, login()).getBody().getJSONArray("rows");
		assertEquals("v1", versions.getJSONObject(0).getString("commitMsg"));
		String versionId = versions.getJSONObject(0).getString("id");
		assertTrue(post("/rest/etl/process/version/restore", form("id", versionId), login()).getBody().getString("msg").startsWith("成功恢复版本"));
		assertEquals("ds_maria", get("/rest/etl/process/node/props?processId=" + processId + "&nodeId=T1", login()).getBody().getString("dbConnId"));
		// a node added after the version is gone once the version is restored
		assertFalse(getText("/rest/etl/process/node/select?processId=" + processId, login()).getBody().contains("T5"));
		// The version is deleted by the id it was restored from.
		post("/rest/etl/process/version/delete", form("ids", versionId), login());

		// a flow drawn as a loop gets the loop error, not a stack overflow
		String loop = newProcess("loop");
		node(loop, "F1", "fieldMappingNode");
		node(loop, "F2", "fieldMappingNode");
		// F1 -> F2 -> F1 forms a cycle with no start or end, which the parser must report rather
		// than recurse on forever.
		saveModel(loop, model(new String[] { "F1:fieldMappingNode", "F2:fieldMappingNode" }, "R1:F1:F2", "R2:F2:F1"));
		assertTrue(get("/rest/etl/process/node/params/jsonpath/parser?processId=" + loop + "&nodeId=F1", login()).getBody().getString("msg").contains("死循环"));
	}

	@Test
	void readNodeHelpersAgainstMariaDb() {
		dataSources();
		// Whitespace is collapsed so line breaks in the generated SQL do not affect the prefix
		// check.
		assertTrue(post("/rest/etl/process/sqlreadnode/getSelectSql", form("dbConnId", "ds_maria", "tableName", "etl_pm"), login()).getBody()
				.getString("code").replaceAll("\\s+", " ").startsWith("SELECT id, name FROM etl_pm"));
		assertEquals("[id, name]", ids(JSON.parseArray(postText("/rest/etl/process/sqlreadnode/parsesql/columns",
				form("dbConnId", "ds_maria", "sql", "select id, name from etl_pm"))), "colId"));
		assertEquals("[id, name]", ids(JSON.parseArray(postText("/rest/etl/process/sqlreadnode/table/fields",
				form("dbConnId", "ds_maria", "tableName", "etl_pm"))), "colId"));
		JSONObject preview = post("/rest/etl/process/sqlreadnode/previewdata", form("dbConnId", "ds_maria", "sql", "select id, name from etl_pm",
				"tableColumns", columns("id", "name"), "pageNo", "1", "pageSize", "10"), login()).getBody();
		assertEquals(2, preview.getIntValue("total"));
		// Without tableColumns the preview is refused with the field config error, even though the
		// SQL itself is valid.
		assertEquals("字段配置中的字段不能为空!", post("/rest/etl/process/sqlreadnode/previewdata", form("dbConnId", "ds_maria", "sql",
				"select id from etl_pm"), login()).getBody().getString("msg"));

		JSONObject table = post("/rest/etl/tabledata/preview", form("dbConnId", "ds_maria", "tableName", "etl_pm"), login()).getBody();
		assertEquals(2, table.getIntValue("total"));
		// Index 1 of rowsData is the second row, (2,'b').
		assertEquals("b", table.getJSONArray("rowsData").getJSONObject(1).getString("name"));
		// the table name, in the data source's quotes, must name a table of the data source
		assertEquals(2, post("/rest/etl/tabledata/preview", form("dbConnId", "ds_maria", "tableName", "etl_pm", "symbol", "`,`"), login()).getBody().getIntValue("total"));
		assertEquals("数据库表(etl_none)不存在!", post("/rest/etl/tabledata/preview", form("dbConnId", "ds_maria", "tableName", "etl_none"), login()).getBody().getString("msg"));
		// the helpers leave their pooled connection open: the request's end gives it back, so the pool never runs dry
		for (int i = 0; i < 20; i++) {
			// The formatted SQL upper-cases keywords, so the check is on "SELECT id".
			assertTrue(post("/rest/etl/process/formatSql", form("dbConnId", "ds_maria", "sql", "select id from etl_pm where id=1"), login()).getBody()
					.getString("formatSql").startsWith("SELECT id"));
		}
		String tables = postText("/rest/etl/process/tablebatchreadnode/tables", form("dbConnId", "ds_maria"));
		// The quotes in the check match the exact table name rather than a longer name that merely
		// contains etl_pm.
		assertTrue(tables.contains("\"etl_pm\""), tables);
		String createSql = post("/rest/etl/process/createtable/sql", form("dbConnId", "ds_pg", "tableName", "etl_new", "tableColumns",
				"[{\"colId\":\"id\",\"colType\":\"int\",\"primaryKey\":\"true\"},{\"colId\":\"name\",\"colType\":\"varchar\",\"colLength\":\"20\"}]"), login())
				.getBody().getString("sql");
		// Only the lower-cased statement head is checked, so the column DDL that PostgreSQL is
		// given may vary.
		assertTrue(createSql.toLowerCase().contains("create table etl_new"), createSql);
	}
}
