/*
 * Builds flows that read from MariaDB and write into PostgreSQL, runs each one, and compares the
 * target rows through pgRows. Most tests use the shared MODEL with ids T1 and T2 and store
 * different node properties under those ids before saving it. The first test also follows the
 * run's transactionId into the monitor instance, the node history and the process log. Other tests
 * cover batch copy, sync nodes, soft delete, last-run time substitution, wide decimals, a missing
 * target column, and the unreached-node check.
 */
package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 1: start -> SQL read from MariaDB -> write into PostgreSQL -> end.
 */
class ETLProcessRunTest extends ETLFlowTestBase {

	/**
	 * The same MODEL string serves every test whose nodes are T1 and T2, because the node
	 * behaviour comes from the properties stored under those ids.
	 */
	static final String MODEL = model(new String[] { "E1:start", "T1:sqlReadNode", "T2:jdbcWriteNode", "E2:end" }, "R1:E1:T1", "R2:T1:T2", "R3:T2:E2");

	@BeforeAll
	static void tables() throws Exception {
		sql(maria(), "drop table if exists etl_src", "create table etl_src(id int primary key, name varchar(50), amount decimal(10,2))",
				"insert into etl_src values (1,'a',1.50),(2,'b',2.50),(3,'c',3.50)");
		// etl_dst starts empty. etl_src is dropped in PostgreSQL so the batch test has to create
		// it. etl_copy starts with a stale row 9 that is absent from the MariaDB source.
		sql(pg(), "drop table if exists etl_dst", "create table etl_dst(id int primary key, name varchar(50), amount decimal(10,2))",
				"drop table if exists etl_src", "drop table if exists etl_copy", "create table etl_copy(id int primary key, name varchar(50), amount decimal(10,2))",
				"insert into etl_copy values (9,'stale',0)");
	}

	@Test
	void sqlReadFromMariaDbIsWrittenIntoPostgreSql() throws Exception {
		dataSources();
		String processId = newProcess("maria2pg");
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name,amount from etl_src order by id", "tableName", "etl_src");
		node(processId, "T2", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "etl_dst", "writeType", "2", "tableColumns", columns("id*", "name", "amount"));
		JSONObject saved = saveModel(processId, MODEL);
		assertEquals(true, saved.getBooleanValue("state"), saved.toJSONString());
		// checkerror validates the posted model against the nodes stored for the process.
		assertEquals("未发现错误!", post("/rest/etl/process/model/checkerror", form("processId", processId, "processModel", MODEL), login()).getBody().getString("msg"));
		JSONObject result = run(processId);
		assertEquals(1, result.getIntValue("resultCode"), result.toJSONString());
		// The transactionId ties the monitor instance and the history below to this run.
		String transactionId = result.getString("transactionId");
		assertEquals("[1a1.50, 2b2.50, 3c3.50]", pgRows("etl_dst"));

		// the run's instance, node history and log
		JSONObject instance = get("/rest/etl/process/monitor/instanceinfo?processId=" + processId + "&transactionId=" + transactionId, login()).getBody();
		JSONObject write = null;
		// The entry with pNodeId "process" carries the run's overall status and total read count.
		// T2's entry carries the write counts.
		for (Object insNode : instance.getJSONArray("insNodeList")) {
			JSONObject node = (JSONObject) insNode;
			if (node.getString("pNodeId").equals("process")) {
				assertEquals("end", node.getString("currentStatus"));
				assertEquals(3, node.getIntValue("totalReadCount"));
			} else if (node.getString("pNodeId").equals("T2")) {
				write = node;
			}
		}
		assertEquals(3, write.getIntValue("insertSuccessCount"));
		JSONArray history = JSON.parseArray(getText("/rest/etl/process/monitor/historyinfo?transactionId=" + transactionId, login()).getBody());
		// The history lists nodes and routers alternately, in the order the run passed them.
		assertEquals("[E1, R1, T1, R2, T2, R3, E2]", history.stream().map(h -> ((JSONObject) h).getString("pNodeId")).collect(Collectors.toList()).toString());
		String log = get("/rest/etl/debuglog/processlog/show?processId=" + processId, login()).getBody().getString("LogStr");
		assertTrue(log.contains("节点:T1,读取数据量:3"), log);
	}

	@Test
	void batchReadAndWriteCopyAWholeTableCreatingItInPostgreSql() throws Exception {
		dataSources();
		String processId = newProcess("batch");
		// tableColumns lists the tables to load: here etl_src, read with id as its primary key.
		node(processId, "T1", "tableBatchReadNode", "dbConnId", "ds_maria", "sqlPageFlag", "1", "assertAction", "0",
				"tableColumns", "[{\"tableName\":\"etl_src\",\"loadFlag\":true,\"primaryKeys\":\"id\"}]");
		// createTable "1" makes the writer create etl_src in PostgreSQL, which tables() dropped.
		node(processId, "T2", "tableBatchWriteNode", "dbConnId", "ds_pg", "createTable", "1", "writeType", "2");
		saveModel(processId, model(new String[] { "E1:start", "T1:tableBatchReadNode", "T2:tableBatchWriteNode", "E2:end" }, "R1:E1:T1", "R2:T1:T2", "R3:T2:E2"));
		assertEquals(1, run(processId).getIntValue("resultCode"));
		assertEquals("[1a1.50, 2b2.50, 3c3.50]", pgRows("etl_src"));
	}

	@Test
	void dbsyncNodesCopyUpdateAndDeleteRows() throws Exception {
		dataSources();
		String processId = newProcess("dbsync");
		String target = columns("id*", "name", "amount");
		// T1 copies ids 1 to 3 into etl_copy. T2 rewrites ids 1 and 2 with '!' appended to the
		// name. T3 compares etl_copy's ids (1, 2, 3, 9) with etl_src, so row 9 is the one missing
		// from the source. The expected end state is [1a!1.50, 2b!2.50, 3c3.50].
		node(processId, "T1", "sgingleTableCopyNode", "dbConnId", "ds_maria", "sqlCode", "select id,name,amount from etl_src", "tableColumns", target,
				"targetDataSourceId", "ds_pg", "targetTableName", "etl_copy", "tableColumns_target", target, "commitCount", "100");
		node(processId, "T2", "sgingleTableUpdateNode", "dbConnId", "ds_maria", "sqlCode", "select id,concat(name,'!') name,amount from etl_src where id<3",
				"tableColumns", target, "targetDataSourceId", "ds_pg", "targetTableName", "etl_copy", "tableColumns_target", target, "commitCount", "100");
		node(processId, "T3", "deleteTableDataNode", "deleteConnId", "ds_pg", "deleteTableName", "etl_copy", "sqlCode", "select id from etl_copy",
				"dbConnId", "ds_maria", "tableName", "etl_src", "tableColumns", columns("id*"), "batchCheckSize", "100", "commitCount", "100");
		saveModel(processId, model(new String[] { "E1:start", "T1:sgingleTableCopyNode", "T2:sgingleTableUpdateNode", "T3:deleteTableDataNode", "E2:end" },
				"R1:E1:T1", "R2:T1:T2", "R3:T2:T3", "R4:T3:E2"));
		assertEquals(1, run(processId).getIntValue("resultCode"));
		assertEquals("[1a!1.50, 2b!2.50, 3c3.50]", pgRows("etl_copy"));
	}

	@Test
	void softDeleteMarksTheRowsMissingFromTheComparedTable() throws Exception {
		// Only id 1 of etl_soft exists in the MariaDB etl_src, so 9 is the missing row.
		sql(pg(), "drop table if exists etl_soft", "create table etl_soft(id int primary key, name varchar(50))", "insert into etl_soft values (1,'a'),(9,'x')");
		dataSources();
		String processId = newProcess("softdelete");
		// deleteType "4" with updateSql makes the missing row 9 get "set name='gone'" instead of
		// being removed, which gives [1a, 9gone].
		node(processId, "T1", "deleteTableDataNode", "deleteConnId", "ds_pg", "deleteTableName", "etl_soft", "sqlCode", "select id from etl_soft",
				"dbConnId", "ds_maria", "tableName", "etl_src", "tableColumns", columns("id*"), "batchCheckSize", "100", "commitCount", "100",
				"deleteType", "4", "updateSql", "set name='gone'");
		saveModel(processId, model(new String[] { "E1:start", "T1:deleteTableDataNode", "E2:end" }, "R1:E1:T1", "R2:T1:E2"));
		run(processId);
		assertEquals("[1a, 9gone]", pgRows("etl_soft"));
	}

	@Test
	void sqlWithTheLastSuccessEndTimeReadsOnTheFirstRun() throws Exception {
		sql(pg(), "drop table if exists etl_last", "create table etl_last(id int primary key, name varchar(50), amount decimal(10,2))");
		dataSources();
		String processId = newProcess("lastrun");
		// The where clause is true only if ${lastSuccessEndTime} becomes initLastEndTime on the
		// first run, so all three rows are read only in that case.
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name,amount from etl_src where '${lastSuccessEndTime}'='2000-01-01 00:00:00'",
				"tableName", "etl_src", "initLastEndTime", "2000-01-01 00:00:00");
		node(processId, "T2", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "etl_last", "writeType", "2", "tableColumns", columns("id*", "name", "amount"));
		saveModel(processId, MODEL);
		run(processId);
		assertEquals("[1a1.50, 2b2.50, 3c3.50]", pgRows("etl_last"));
	}

	@Test
	void decimalsOfMoreThanFifteenDigitsAreWrittenIntoPostgreSqlExactly() throws Exception {
		// The value has 17 integer and 10 fraction digits, 27 in all, more than a double keeps.
		// pgRows joins id 1 and the amount into "112345678901234567.1234567891", so the check
		// matches only if the decimal is written exactly.
		sql(maria(), "drop table if exists etl_big", "create table etl_big(id int primary key, amount decimal(30,10))",
				"insert into etl_big values (1,12345678901234567.1234567891)");
		sql(pg(), "drop table if exists etl_big", "create table etl_big(id int primary key, amount decimal(30,10))");
		dataSources();
		String processId = newProcess("bigdecimal");
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,amount from etl_big", "tableName", "etl_big");
		node(processId, "T2", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "etl_big", "writeType", "2", "tableColumns", columns("id*", "amount"));
		saveModel(processId, MODEL);
		assertEquals(1, run(processId).getIntValue("resultCode"));
		assertEquals("[112345678901234567.1234567891]", pgRows("etl_big"));
	}

	@Test
	void aWriteFieldThatTheTableLacksFailsTheWriteNamingIt() throws Exception {
		// etl_nocol has no amount column, but the write node lists one, and the log reports it in
		// upper case as AMOUNT.
		sql(pg(), "drop table if exists etl_nocol", "create table etl_nocol(id int primary key, name varchar(50))");
		dataSources();
		String processId = newProcess("nocolumn");
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name,amount from etl_src", "tableName", "etl_src");
		node(processId, "T2", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "etl_nocol", "writeType", "2", "tableColumns", columns("id*", "name", "amount"));
		saveModel(processId, MODEL);
		run(processId);
		String log = get("/rest/etl/debuglog/processlog/show?processId=" + processId, login()).getBody().getString("LogStr");
		assertTrue(log.contains("批量写入数据异常:ETL数据库表(etl_nocol)缺少字段(AMOUNT)"), log);
	}

	@Test
	void checkErrorFindsANodeThatNoRouterReaches() {
		// T3 is stored and appears in the model, but no router has it at either end.
		String processId = newProcess("unlinked");
		node(processId, "T1", "sqlReadNode", "pNodeName", "T1#read");
		node(processId, "T3", "dataOutputNode", "pNodeName", "T3#output");
		String model = model(new String[] { "E1:start", "T1:sqlReadNode", "T3:dataOutputNode", "E2:end" }, "R1:E1:T1", "R2:T1:E2");
		saveModel(processId, model);
		JSONObject checked = post("/rest/etl/process/model/checkerror", form("processId", processId, "processModel", model), login()).getBody();
		// msg is a list-shaped string with one entry per error found.
		assertEquals("[节点(T3)没有链接路由!]", checked.getString("msg"));
	}
}
