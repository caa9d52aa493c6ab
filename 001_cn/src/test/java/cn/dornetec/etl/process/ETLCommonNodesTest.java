/*
 * Builds flows through the ETLFlowTestBase helpers, each node's properties saved before the drawn
 * model, and checks either the answer of the published process API or the PostgreSQL table a flow
 * writes. In the first flow a child flow makes rows with a script, the parent calls it as a
 * sub-process after two joined gateway branches, and the rows then pass through a method of a
 * class compiled during the test into a temporary jar.
 */
package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/**
 * Common nodes: parallel gateway branches joined again, a sub-process, a Java bean from an uploaded jar and the
 * thread pool that writes the pages of a paged read.
 */
class ETLCommonNodesTest extends ETLFlowTestBase {

	/** a jar with etlbean.Doubler, whose twice(rows) adds twice = 2 * v to each row */
	static File doublerJar() throws Exception {
		// The source goes under etlbean/ in a fresh temporary folder so that the compiler, run
		// without an output folder, puts Doubler.class beside it, where the jar entry below reads
		// it.
		File dir = Files.createTempDirectory("etlbean").toFile();
		File source = new File(dir, "etlbean/Doubler.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), ("package etlbean;\nimport java.util.*;\npublic class Doubler {\n"
				+ " public List<Map<String, Object>> twice(List<Map<String, Object>> rows) {\n"
				+ "  for (Map<String, Object> row : rows) { row.put(\"twice\", ((Number) row.get(\"v\")).intValue() * 2); }\n  return rows;\n }\n}\n").getBytes());
		// getSystemJavaCompiler needs a JDK at test time; null streams mean the standard in, out
		// and err are used.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath());
		File jar = new File(dir, "doubler.jar");
		// The jar holds only the class, under the path that matches its package, with no manifest.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("etlbean/Doubler.class"));
			out.write(Files.readAllBytes(new File(dir, "etlbean/Doubler.class").toPath()));
		}
		return jar;
	}

	@Test
	void parallelBranchesJoinThenSubProcessAndJavaBean() throws Exception {
		String childId = newProcess("child");
		// The child's script puts two rows, v = 1 and v = 2, into indoc's data, and S1 below, with
		// both data flags at 1, is the node that calls this child.
		node(childId, "J1", "javaScriptCodeNode", "code", "function execute(engine, nodeDoc, indoc, p) {\n var rows = new ArrayList();\n"
				+ " for (var i = 1; i <= 2; i++) { var d = new Document(); d.put('v', java.lang.Integer.valueOf(i)); rows.add(d); }\n"
				+ " indoc.put('data', rows);\n engine.put('childRan', 'yes');\n return 1;\n}");
		saveModel(childId, model(new String[] { "E1:start", "J1:javaScriptCodeNode", "E2:end" }, "R1:E1:J1", "R2:J1:E2"));

		String processId = newProcess("common");
		node(processId, "B1", "variableRuleNode", "tableColumns", "[{\"colId\":\"left\",\"colValue\":\"1\"}]");
		node(processId, "B2", "variableRuleNode", "tableColumns", "[{\"colId\":\"right\",\"colValue\":\"1\"}]");
		node(processId, "S1", "subProcessNode", "subProcessId", childId, "inDataFlag", "1", "outDataFlag", "1");
		// The ${data} placeholder hands the rows that reached this node to twice(rows) as its one
		// argument.
		node(processId, "J2", "javaBeanNode", "jarPath", doublerJar().getPath(), "classPath", "etlbean.Doubler", "methodName", "twice",
				"inParams", "[{\"paramsId\":\"rows\",\"paramsValue\":\"${data}\"}]");
		saveModel(processId, model(new String[] { "E1:start", "G1:gateWay", "B1:variableRuleNode", "B2:variableRuleNode", "G2:gateWay",
				"S1:subProcessNode", "J2:javaBeanNode", "E2:end" }, "R1:E1:G1", "R2:G1:B1", "R3:G1:B2", "R4:B1:G2", "R5:B2:G2", "R6:G2:S1", "R7:S1:J2",
				"R8:J2:E2"));
		// G2's join property is saved after the model, naming G1 as the gateway whose two branches
		// B1 and B2 it joins.
		node(processId, "G2", "gateWay", "joinNodeId", "G1");

		JSONObject result = runForResult(processId, new JSONObject());
		assertEquals("1", result.getString("left"), result.toJSONString());
		assertEquals("1", result.getString("right"));
		JSONArray rows = result.getJSONArray("data");
		// Index 1 is the second row, v = 2, so twice = 2 * 2 = 4.
		assertEquals(4, rows.getJSONObject(1).getIntValue("twice"));
	}

	@Test
	void threadPoolWritesEveryPageOfAPagedRead() throws Exception {
		sql(maria(), "drop table if exists etl_tp", "create table etl_tp(id int primary key)", "insert into etl_tp values (1),(2),(3),(4),(5)");
		sql(pg(), "drop table if exists etl_tp", "create table etl_tp(id int primary key)");
		dataSources();
		String processId = newProcess("pool");
		// With pageSize 2 the five rows come in pages of 2, 2 and 1, which P1 passes on with at
		// most two threads.
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id from etl_tp", "sqlPageFlag", "0", "pageSize", "2");
		node(processId, "P1", "threadPoolExecutorNode", "maxThreadNumber", "2");
		// columns("id*") marks id as the primary key, and createTable 0 writes into the table made
		// above.
		node(processId, "W1", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "etl_tp", "writeType", "2", "createTable", "0", "tableColumns", columns("id*"));
		saveModel(processId, model(new String[] { "E1:start", "T1:sqlReadNode", "P1:threadPoolExecutorNode", "W1:jdbcWriteNode", "E2:end" }, "R1:E1:T1",
				"R2:T1:P1", "R3:P1:W1", "R4:W1:E2"));
		run(processId);
		// The pool may still be writing when run answers, so the table is polled up to 50 times,
		// 100 ms apart, about five seconds in all, before the final check.
		for (int i = 0; i < 50 && !pgRows("etl_tp").equals("[1, 2, 3, 4, 5]"); i++) {
			Thread.sleep(100);
		}
		assertEquals("[1, 2, 3, 4, 5]", pgRows("etl_tp"));
	}
}
