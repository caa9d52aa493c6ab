/*
 * Runs three flows of event nodes: the first two through the published process API, whose answer
 * carries the variables and rows that reach the end node, the third through the plain run url,
 * whose answer holds a result code and message. Node properties are saved before the drawn model,
 * while router properties are saved after it under the routerIds that the model's links carry.
 * Side effects are also checked in MariaDB, in the debug log url and in the SYSDB P_AppProperties
 * collection.
 */
package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * Event nodes in flows: variables, script and code nodes, the JSON map and router conditions.
 */
class ETLEventNodesTest extends ETLFlowTestBase {

	/**
	 * Makes three rows with n = r1, r2 and r3, each copying the who variable from indoc, and
	 * stores them as indoc's data.
	 */
	static final String JS_ROWS = "function execute(engine, nodeDoc, indoc, p) {\n var rows = new ArrayList();\n"
			+ " for (var i = 1; i <= 3; i++) { var d = new Document(); d.put('n', 'r' + i); d.put('who', indoc.getString('who')); rows.add(d); }\n"
			+ " indoc.put('data', rows);\n return 1;\n}";
	/**
	 * Compiled from source by the javaCodeNode, this class stores the number of rows
	 * engine.getData gives for indoc as rowCount, which the routers below test.
	 */
	static final String JAVA_COUNT = "package etltest;\nimport cn.dornetec.etl.base.IETLBaseEvent;\nimport cn.dornetec.etl.base.IETLBaseProcessEngine;\n"
			+ "import org.bson.Document;\npublic class CountRows implements IETLBaseEvent {\n"
			+ " public String execute(IETLBaseProcessEngine engine, Document nodeDoc, Document indoc, String a, String b) {\n"
			+ "  indoc.put(\"rowCount\", engine.getData(indoc).size());\n  return \"1\";\n }\n}";

	/**
	 * Wraps a JavaScript expression as the assert function that a router's condition holds.
	 */
	static String condition(String js) {
		return "function assert(engine, nodeDoc, nodeId, indoc) { return " + js + "; }";
	}

	@Test
	void variablesScriptsJavaCodeJsonMapAndRouterConditions() {
		String processId = newProcess("events");
		node(processId, "V1", "variableRuleNode", "gobalParams", "1", "tableColumns", "[{\"colId\":\"who\",\"colValue\":\"world\"}]");
		node(processId, "J1", "javaScriptCodeNode", "code", JS_ROWS);
		node(processId, "C1", "javaCodeNode", "code", JAVA_COUNT);
		// rowMapFlag 1 maps each row: field n is copied to num as a string, so the third row gets
		// num r3.
		node(processId, "M1", "jsonMapNode", "rowMapFlag", "1", "params", "[{\"sourceField\":\"n\",\"targetField\":\"num\",\"targetFieldType\":\"string\"}]");
		node(processId, "Y1", "variableRuleNode", "tableColumns", "[{\"colId\":\"branch\",\"colValue\":\"yes\"}]");
		node(processId, "N1", "variableRuleNode", "tableColumns", "[{\"colId\":\"branch\",\"colValue\":\"no\"}]");
		saveModel(processId, model(new String[] { "E1:start", "V1:variableRuleNode", "J1:javaScriptCodeNode", "C1:javaCodeNode", "M1:jsonMapNode",
				"Y1:variableRuleNode", "N1:variableRuleNode", "E2:end" }, "R1:E1:V1", "R2:V1:J1", "R3:J1:C1", "R4:C1:M1", "R5:M1:Y1", "R6:M1:N1",
				"R7:Y1:E2", "R8:N1:E2"));
		// With rowCount 3, R5's expression gives 1 and R6's gives 0, and the result's branch is
		// yes, so only Y1 ran after M1.
		node(processId, "R5", "router", "assertCondition", "3", "condition", condition("indoc.getInteger('rowCount') > 2 ? 1 : 0"));
		node(processId, "R6", "router", "assertCondition", "3", "condition", condition("indoc.getInteger('rowCount') > 2 ? 0 : 1"));

		JSONObject result = runForResult(processId, new JSONObject());
		assertEquals("world", result.getString("who"), result.toJSONString());
		assertEquals(3, result.getIntValue("rowCount"));
		assertEquals("yes", result.getString("branch"));
		JSONArray rows = result.getJSONArray("data");
		assertEquals("r3", rows.getJSONObject(2).getString("num"));
		assertEquals("world", rows.getJSONObject(2).getString("who"));
	}

	@Test
	void setVariableTimeSqlExecuterShellPythonAndPlatformConfig() throws Exception {
		sql(maria(), "drop table if exists etl_ev", "create table etl_ev(id int primary key, name varchar(20))", "insert into etl_ev values (1,'a'),(2,'b')");
		dataSources();
		String processId = newProcess("events2");
		// seq starts at 10, and the result's seq of 10 and the name seen10 show that the first
		// value used is the initial one, not the initial value plus the step.
		node(processId, "S1", "variableNode", "variableConfigs", "[{\"paramsId\":\"seq\",\"step\":1,\"initValue\":\"10\",\"valueType\":\"101\"}]");
		node(processId, "W1", "timeNode", "second", "50");
		node(processId, "Q1", "sqlExecuterNode", "dbConnId", "ds_maria", "executerType", "1", "methodType", "select_variant", "sqlCode",
				"select count(*) as cnt from etl_ev");
		// ${seq} is replaced by the variable before the SQL runs, giving the name seen10 for row
		// 1.
		node(processId, "Q2", "sqlExecuterNode", "dbConnId", "ds_maria", "executerType", "1", "methodType", "update", "sqlCode",
				"update etl_ev set name='seen${seq}' where id=1");
		// cnt comes from Q1's select_variant count, 2 for the two rows inserted above, and the
		// result's shellOut is then shell2.
		node(processId, "H1", "shellCmdNode", "shellCode", "echo\nshell${cnt}", "result", "shellOut");
		// The platform setting etl.test.seq takes the value of seq, checked afterwards as 10 in
		// P_AppProperties.
		node(processId, "P1", "platformConfigNode", "configId", "etl.test.seq", "configName", "seq", "configValue", "${seq}");
		node(processId, "D1", "dataOutputNode", "outputType", "2", "outputRows", "1");
		// The script prints a JSON array; with cnt = 2 its one row has py = 2 * 2 = 4, which both
		// the result's data and the process log must show.
		node(processId, "Y1", "pythonNode", "pythonCmd", "python3", "pythonCode", "import json\nprint(json.dumps([{'py': ${cnt} * 2}]))");
		saveModel(processId, model(new String[] { "E1:start", "S1:variableNode", "W1:timeNode", "Q1:sqlExecuterNode", "Q2:sqlExecuterNode",
				"H1:shellCmdNode", "P1:platformConfigNode", "Y1:pythonNode", "D1:dataOutputNode", "E2:end" }, "R1:E1:S1", "R2:S1:W1", "R3:W1:Q1",
				"R4:Q1:Q2", "R5:Q2:H1", "R6:H1:P1", "R7:P1:Y1", "R8:Y1:D1", "R9:D1:E2"));

		JSONObject result = runForResult(processId, new JSONObject());
		assertEquals(10, result.getIntValue("seq"), result.toJSONString());
		assertEquals("shell2", result.getString("shellOut"));
		assertEquals(4, result.getJSONArray("data").getJSONObject(0).getIntValue("py"));
		// The log is compared with all whitespace removed, so spaces or line breaks in how the row
		// was printed do not matter.
		String log = get("/rest/etl/debuglog/processlog/show?processId=" + processId, login()).getBody().getString("LogStr");
		assertTrue(log.replaceAll("\\s", "").contains("{\"py\":4}"), log);
		try (java.sql.Connection conn = maria(); java.sql.ResultSet rs = conn.createStatement().executeQuery("select name from etl_ev where id=1")) {
			rs.next();
			assertEquals("seen10", rs.getString(1));
		}
		assertEquals("10", mongoClient.getDatabase("SYSDB").getCollection("P_AppProperties").find(new org.bson.Document("configId", "etl.test.seq"))
				.first().getString("configValue"));
	}

	@Test
	void failingPythonScriptStopsTheFlowWithItsFailedAssertion() {
		String processId = newProcess("pyerror");
		// With these settings the raised exception stops the flow: the run answers resultCode 0
		// and a msg starting with Y1's id, and V1 is not reached.
		node(processId, "Y1", "pythonNode", "pythonCmd", "python3", "pythonCode", "raise Exception('boom')", "exceptionAssert", "0", "assertAction", "1");
		node(processId, "V1", "variableRuleNode", "tableColumns", "[{\"colId\":\"after\",\"colValue\":\"1\"}]");
		saveModel(processId, model(new String[] { "E1:start", "Y1:pythonNode", "V1:variableRuleNode", "E2:end" }, "R1:E1:Y1", "R2:Y1:V1", "R3:V1:E2"));
		JSONObject result = run(processId);
		assertEquals(0, result.getIntValue("resultCode"), result.toJSONString());
		assertTrue(result.getString("msg").startsWith("Y1:"), result.toJSONString());
	}
}
