/*
 * Runs three flows, each built with helpers inherited from ETLFlowTestBase: the test creates a
 * process, stores node properties under node ids, saves a model whose routers chain start through
 * the nodes to end, and runs it. Results are checked in the run's result JSON, the PostgreSQL
 * target rows, the MongoDB task queue or the process log. The MariaDB table and procedure built
 * once in tables() feed the first two tests.
 */
package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Create table, procedure call, the Greenplum COPY (on PostgreSQL), the distributed data split, and DataX and
 * Kettle through their stand-ins.
 */
class ETLOtherNodesTest extends ETLFlowTestBase {

	/**
	 * Runs once for the class: etl_pr gets ids 1, 2 and 3. The procedure sets its OUT parameter to
	 * the count of rows with id >= p_min and also returns those rows as a result set.
	 */
	@BeforeAll
	static void tables() throws Exception {
		sql(maria(), "drop table if exists etl_pr", "create table etl_pr(id int primary key, name varchar(20))",
				"insert into etl_pr values (1,'a'),(2,'b'),(3,'c')", "drop procedure if exists etl_proc",
				"create procedure etl_proc(in p_min int, out p_count int) begin select count(*) into p_count from etl_pr where id >= p_min;"
						+ " select id, name from etl_pr where id >= p_min; end");
	}

	@Test
	void createTableProcedureCallAndCopyIntoPostgreSql() throws Exception {
		dataSources();
		String processId = newProcess("copy");
		// C1 creates etl_gp in PostgreSQL from its sqlCode, so the table exists before the COPY
		// node G1 writes into it.
		node(processId, "C1", "createTableNode", "dbConnId", "ds_pg", "tableName", "etl_gp", "deleteTable", "2",
				"sqlCode", "create table etl_gp(id int, name varchar(20))");
		// With p_min = 2 the procedure counts ids 2 and 3. The OUT field cnt is therefore 2, and
		// the rows (2,b) and (3,c) are the ones expected to arrive in etl_gp.
		node(processId, "P1", "procedureNode", "dbConnId", "ds_maria", "procedureId", "etl_proc", "isResult", "1", "params",
				"[{\"inoutType\":\"IN\",\"fieldNum\":1,\"fieldId\":\"p_min\",\"fieldValue\":\"2\"},"
						+ "{\"inoutType\":\"OUT\",\"fieldNum\":2,\"fieldId\":\"cnt\",\"fieldType\":\"int\"}]");
		node(processId, "G1", "greenplumCopyWriteNode", "dbConnId", "ds_pg", "tableName", "etl_gp", "tableColumns", columns("id", "name"));
		// Node entries are "id:type" and router entries are "router:from:to", so this model runs
		// E1 -> C1 -> P1 -> G1 -> E2.
		saveModel(processId, model(new String[] { "E1:start", "C1:createTableNode", "P1:procedureNode", "G1:greenplumCopyWriteNode", "E2:end" },
				"R1:E1:C1", "R2:C1:P1", "R3:P1:G1", "R4:G1:E2"));
		JSONObject result = runForResult(processId, new JSONObject());
		// The OUT parameter's fieldId, cnt, is the key under which its value shows up in the run's
		// result.
		assertEquals(2, result.getIntValue("cnt"), result.toJSONString());
		assertEquals("[2b, 3c]", pgRows("etl_gp"));
	}

	@Test
	void distributedDataSplitQueuesOneTaskPerSlice() {
		dataSources();
		String sliceProcessId = newProcess("slice");
		String processId = newProcess("split");
		// count(*) over etl_pr gives 3. With splitNumber 2 the asserted slices are start 0 reading
		// 1 row and start 1 reading 2 rows, each queued for the slice process.
		node(processId, "D1", "distributedDataSplitNode", "dbConnId", "ds_maria", "sqlCode", "select count(*) from etl_pr", "splitNumber", "2",
				"distributedProcessId", sliceProcessId);
		saveModel(processId, model(new String[] { "E1:start", "D1:distributedDataSplitNode", "E2:end" }, "R1:E1:D1", "R2:D1:E2"));
		assertEquals(1, run(processId).getIntValue("resultCode"));
		// Each queued task names its slice by readStartPoint and maxReadCount. Sorting the joined
		// pairs makes the check independent of queue order.
		List<String> slices = mongoClient.getDatabase("SYSDB").getCollection("ETLProcessTaskQueue").find(new Document("processId", sliceProcessId))
				.into(new java.util.ArrayList<Document>()).stream().map(t -> t.getString("readStartPoint") + "+" + t.getString("maxReadCount"))
				.sorted().collect(Collectors.toList());
		assertEquals("[0+1, 1+2]", slices.toString());
	}

	@Test
	void dataXAndKettleRunThroughTheirStandIns() throws Exception {
		// Both job files go into a fresh temporary directory. The transformation names two steps,
		// and the second, write rows, must show up in the log as finished.
		File dir = Files.createTempDirectory("etljobs").toFile();
		File job = new File(dir, "job.json");
		Files.write(job.toPath(), "{\"job\":{\"content\":[]}}".getBytes());
		File ktr = new File(dir, "copy.ktr");
		Files.write(ktr.toPath(), "<transformation><step><name>read rows</name></step><step><name>write rows</name></step></transformation>".getBytes());
		String processId = newProcess("datax");
		// The result property names the key dataxExit, under which the DataX exit code is put into
		// the run's result and checked against 0 below.
		node(processId, "X1", "dataXSchedulerNode", "runType", "1", "pythonCmd", "python3", "dataXHome", new File("stubs/datax").getAbsolutePath(),
				"job", job.getPath(), "jvmParam", "-Xms64m -Xmx128m", "jobParmas", "-Dday=1 -Dsize=2", "result", "dataxExit", "exceptionAssert", "0", "assertAction", "1");
		node(processId, "K1", "runKettleNode", "taskType", "1", "filePath", ktr.getPath(), "exceptionAssert", "0", "assertAction", "1");
		saveModel(processId, model(new String[] { "E1:start", "X1:dataXSchedulerNode", "K1:runKettleNode", "E2:end" }, "R1:E1:X1", "R2:X1:K1", "R3:K1:E2"));
		JSONObject result = runForResult(processId, new JSONObject());
		assertEquals(0, result.getIntValue("dataxExit"), result.toJSONString());
		// The process log is fetched through the debug log url. The check needs both the DataX
		// phrase and the Kettle line for the write rows step from copy.ktr.
		String log = get("/rest/etl/debuglog/processlog/show?processId=" + processId, login()).getBody().getString("LogStr");
		assertTrue(log.contains("任务启动时刻") && log.contains("write rows - Finished processing"), log);
	}
}
