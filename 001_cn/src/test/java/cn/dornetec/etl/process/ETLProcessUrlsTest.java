/*
 * Calls the process urls outside design and run against processes made with ETLFlowTestBase
 * helpers, and checks the JSON each returns. Each process has a processId, used to build and run
 * it, and a separate stored id, which the lock, export, test parameter and delete urls take. Other
 * tests publish a flow as an API and call it with a request body, approve a waiting manual confirm
 * run, and compensate a failed run once its target table exists.
 */
package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The process urls besides design and run: get, list, copy, lock, export, test parameters, transaction id,
 * delete, the published process API, approval, compensation and the nodes' last run times.
 */
class ETLProcessUrlsTest extends ETLFlowTestBase {

	@BeforeAll
	static void tables() throws Exception {
		// etl_api gets rows (1,'x') and (2,'y'). etl_comp is dropped in PostgreSQL so the first
		// run of the compensate test fails at the write.
		sql(maria(), "drop table if exists etl_api", "create table etl_api(id int primary key, name varchar(20))", "insert into etl_api values (1,'x'),(2,'y')");
		sql(pg(), "drop table if exists etl_comp");
	}

	private String idOf(String processId) {
		return get("/rest/etl/process/" + processId, login()).getBody().getString("id");
	}

	@Test
	void getListCopyLockExportTestParamsAndDelete() {
		String processId = newProcess("urls");
		// The fetched process supplies the stored id that the lock, export, test parameter and
		// delete calls below take.
		JSONObject process = get("/rest/etl/process/" + processId, login()).getBody();
		assertEquals("urls", process.getString("configName"));
		assertTrue(process.getString("processModel").contains("\"nodeType\":\"start\""));
		String id = process.getString("id");

		assertEquals("Y", post("/rest/etl/process/copy", form("processId", processId), login()).getBody().getString("msg"));
		JSONArray rows = get("/rest/etl/process/list?pageSize=200", login()).getBody().getJSONArray("rows");
		// The copy is found in the list by its configName, the original name with a suffix. Its id
		// is needed to delete it at the end.
		String copyId = rows.stream().map(r -> (JSONObject) r).filter(r -> r.getString("configName").equals("urls(复制)")).findFirst().get().getString("id");
		assertTrue(postText("/rest/etl/process/filter/list", form()).contains("\"urls\""));

		// The locked url toggles: the first call locks and the same call again unlocks.
		assertEquals("成功锁定流程!", post("/rest/etl/process/locked", form("ids", id), login()).getBody().getString("msg"));
		assertEquals("成功解除锁定!", post("/rest/etl/process/locked", form("ids", id), login()).getBody().getString("msg"));

		String export = getText("/rest/etl/process/export?ids=" + id, login()).getBody();
		assertTrue(export.contains("\"P_ETLProcessModelConfig\"") && export.contains(processId), export);

		// "{a" is not valid JSON, so saving it is refused with state false.
		assertFalse(post("/rest/etl/process/testparams/save", form("id", id, "testParams", "{a"), login()).getBody().getBooleanValue("state"));
		post("/rest/etl/process/testparams/save", form("id", id, "testParams", "{\"p\":\"1\"}"), login());
		// The saved parameters come back with an empty data array added.
		assertEquals("{\"p\":\"1\",\"data\":[]}", getText("/rest/etl/process/testparams/query?id=" + id, login()).getBody());
		assertEquals(24, get("/rest/etl/process/transactionId/create", login()).getBody().getString("transactionId").length());

		// number counts the processes deleted, here the original and its copy.
		assertEquals(2, post("/rest/etl/process/delete", form("ids", id + "," + copyId), login()).getBody().getIntValue("number"));
		assertFalse(get("/rest/etl/process/list?pageSize=200", login()).getBody().toJSONString().contains(processId));
	}

	@Test
	void publishedProcessApiRunsTheFlowWithTheRequestBody() {
		dataSources();
		String processId = newProcess("api");
		// ${maxId} is filled from the body posted to the published url.
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name from etl_api where id <= ${maxId}");
		saveModel(processId, model(new String[] { "E1:start", "T1:sqlReadNode", "E2:end" }, "R1:E1:T1", "R2:T1:E2"));
		JSONObject published = post("/rest/etl/process/publish", form("appId", "etl", "processId", processId, "url", "/rest/etl/test/readapi",
				"method", "POST", "configName", "read api", "returnData", "1"), login()).getBody();
		assertTrue(published.getBooleanValue("state"), published.toJSONString());
		// The same url, with only the method's case changed, is refused because the url is already
		// published.
		assertEquals("API的URL已经存在,发布失败!", post("/rest/etl/process/publish", form("appId", "etl", "processId", processId, "url",
				"/rest/etl/test/readapi", "method", "post", "configName", "again"), login()).getBody().getString("msg"));

		// With maxId 1 the SQL keeps only row 1, so data holds a single row named x.
		JSONObject result = post("/rest/etl/test/readapi", new JSONObject().fluentPut("maxId", 1), login()).getBody();
		assertEquals(processId, result.getString("processId"));
		JSONArray data = result.getJSONArray("data");
		assertEquals(1, data.size());
		assertEquals("x", data.getJSONObject(0).getString("name"));
	}

	@Test
	void manualConfirmNodeWaitsUntilApproved() {
		String processId = newProcess("approve");
		node(processId, "M1", "manualConfirmNode", "approverUserIds", "admin");
		saveModel(processId, model(new String[] { "E1:start", "M1:manualConfirmNode", "E2:end" }, "R1:E1:M1", "R2:M1:E2"));
		JSONObject waiting = run(processId);
		// resultCode 2 marks the run as waiting at M1 for approval.
		assertEquals(2, waiting.getIntValue("resultCode"));
		String transactionId = waiting.getString("transactionId");

		JSONObject approved = get("/rest/etl/process/approve?action=1&remark=ok&transactionId=" + transactionId, login()).getBody();
		assertEquals(1, approved.getIntValue("resultCode"), approved.toJSONString());
		assertEquals("结束", approved.getString("msg"));
		// A second approval of the same transaction is refused because the run has already ended.
		assertEquals("流程()已结束,不能重复确认!", get("/rest/etl/process/approve?action=1&transactionId=" + transactionId, login()).getBody().getString("msg"));
	}

	@Test
	void compensateRerunsFromTheNodeGivenAndLastRunTimesAreListed() throws Exception {
		dataSources();
		String processId = newProcess("compensate");
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name from etl_api");
		node(processId, "T2", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "etl_comp", "writeType", "2", "tableColumns", columns("id*", "name"),
				"createTable", "0", "exceptionAssert", "0", "assertAction", "1");
		saveModel(processId, model(new String[] { "E1:start", "T1:sqlReadNode", "T2:jdbcWriteNode", "E2:end" }, "R1:E1:T1", "R2:T1:T2", "R3:T2:E2"));
		JSONObject failed = run(processId);
		// etl_comp does not exist yet, so T2's write fails and the run ends with resultCode 0.
		assertEquals(0, failed.getIntValue("resultCode"));

		// Once the table exists, compensating from T1 reads again and writes both rows into
		// etl_comp.
		sql(pg(), "create table etl_comp(id int primary key, name varchar(20))");
		JSONObject compensated = post("/rest/etl/process/compensate", form("processId", processId, "transactionId", failed.getString("transactionId"),
				"compensateNodeId", "T1"), login()).getBody();
		assertEquals(1, compensated.getIntValue("resultCode"), compensated.toJSONString());
		assertEquals("[1x, 2y]", pgRows("etl_comp"));

		JSONArray lastRuns = get("/rest/etl/process/lastruntime/list?processId=" + processId, login()).getBody().getJSONArray("rows");
		assertEquals(3, lastRuns.size(), lastRuns.toJSONString());
	}
}
