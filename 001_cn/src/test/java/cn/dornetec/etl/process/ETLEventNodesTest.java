package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * Event nodes in flows: variables, script and code nodes, the JSON map and router conditions.
 */
class ETLEventNodesTest extends ETLFlowTestBase {

	static final String JS_ROWS = "function execute(engine, nodeDoc, indoc, p) {\n var rows = new ArrayList();\n"
			+ " for (var i = 1; i <= 3; i++) { var d = new Document(); d.put('n', 'r' + i); d.put('who', indoc.getString('who')); rows.add(d); }\n"
			+ " indoc.put('data', rows);\n return 1;\n}";
	static final String JAVA_COUNT = "package etltest;\nimport cn.dornetec.etl.base.IETLBaseEvent;\nimport cn.dornetec.etl.base.IETLBaseProcessEngine;\n"
			+ "import org.bson.Document;\npublic class CountRows implements IETLBaseEvent {\n"
			+ " public String execute(IETLBaseProcessEngine engine, Document nodeDoc, Document indoc, String a, String b) {\n"
			+ "  indoc.put(\"rowCount\", engine.getData(indoc).size());\n  return \"1\";\n }\n}";

	static String condition(String js) {
		return "function assert(engine, nodeDoc, nodeId, indoc) { return " + js + "; }";
	}

	@Test
	void variablesScriptsJavaCodeJsonMapAndRouterConditions() {
		String processId = newProcess("events");
		node(processId, "V1", "variableRuleNode", "gobalParams", "1", "tableColumns", "[{\"colId\":\"who\",\"colValue\":\"world\"}]");
		node(processId, "J1", "javaScriptCodeNode", "code", JS_ROWS);
		node(processId, "C1", "javaCodeNode", "code", JAVA_COUNT);
		node(processId, "M1", "jsonMapNode", "rowMapFlag", "1", "params", "[{\"sourceField\":\"n\",\"targetField\":\"num\",\"targetFieldType\":\"string\"}]");
		node(processId, "Y1", "variableRuleNode", "tableColumns", "[{\"colId\":\"branch\",\"colValue\":\"yes\"}]");
		node(processId, "N1", "variableRuleNode", "tableColumns", "[{\"colId\":\"branch\",\"colValue\":\"no\"}]");
		saveModel(processId, model(new String[] { "E1:start", "V1:variableRuleNode", "J1:javaScriptCodeNode", "C1:javaCodeNode", "M1:jsonMapNode",
				"Y1:variableRuleNode", "N1:variableRuleNode", "E2:end" }, "R1:E1:V1", "R2:V1:J1", "R3:J1:C1", "R4:C1:M1", "R5:M1:Y1", "R6:M1:N1",
				"R7:Y1:E2", "R8:N1:E2"));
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
}
