/*
 * Drives the monitor, statistics, trend and report endpoints against flows that really run, and
 * checks their counts. Each test starts from tables recreated in MariaDB and PostgreSQL and from
 * two saved applications. It builds flows with the base class helpers and runs them, then reads
 * the REST endpoints and, in places, MongoDB collections directly. Trend charts are compared as
 * sums per series, with a snapshot taken first where runs of other applications count too. The
 * other tests cover the approval data of a paused run, the memory view of a running flow, and the
 * cleanup at start.
 */
package cn.dornetec.etl.process.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.etl.process.ETLFlowTestBase;
import cn.dornetec.etl.process.monitor.service.ETLStartEventUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job: the monitor, statistics, trends and reports over the real runs of applications of their own (etlstat, etlmon).
 */
class ETLProcessMonitorTest extends ETLFlowTestBase {

	/**
	 * Query string that limits the info, listAll, home count and process report endpoints to the
	 * etlstat application.
	 */
	static final String APP = "applicationId=etlstat";

	@BeforeEach
	void tables() throws Exception {
		// Recreated before every test, so mon_src holds exactly the rows 1 and 2 and mon_dst is
		// empty; the counts of two inserted rows below rely on this.
		sql(maria(), "drop table if exists mon_src", "create table mon_src(id int primary key, name varchar(50))", "insert into mon_src values (1,'a'),(2,'b')");
		sql(pg(), "drop table if exists mon_dst", "create table mon_dst(id int primary key, name varchar(50))");
		dataSources();
		// Both applications are saved before each test: etlstat for the statistics test, etlmon
		// for the approval, memory and startup tests.
		for (String app : new String[] { "etlstat", "etlmon" }) {
			post("/rest/etl/apps/save", form("applicationId", app, "applicationName", app, "designer", "admin"), login());
		}
	}

	/** a MariaDB table (source) into mon_dst of PostgreSQL (target), nodes marked with their roles as the designer saves them */
	private String flow(String name, String table) {
		// Every flow built here writes into the same mon_dst. A second write of ids 1 and 2
		// therefore fails, and a table name that does not exist makes the read fail instead.
		String processId = newProcess(name, "applicationId", "etlstat");
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name from " + table, "tableName", table, "pNodeRole", "source",
				"dbConnIdParentFlag", "MySQL", "exceptionAssert", "0", "assertAction", "1");
		// The dbConnIdParentFlag values are what listAllDataSource groups by: two flows, each with
		// one reader and one writer, give MySQL=2 and PostgreSQL=2.
		node(processId, "T2", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "mon_dst", "writeType", "2", "tableColumns", columns("id*", "name"),
				"pNodeRole", "target", "dbConnIdParentFlag", "PostgreSQL");
		saveModel(processId, model(new String[] { "E1:start", "T1:sqlReadNode", "T2:jdbcWriteNode", "E2:end" }, "R1:E1:T1", "R2:T1:T2", "R3:T2:E2"));
		return processId;
	}

	/**
	 * Posts a form to an endpoint under /rest/etl/process/monitor/ as the logged-in user and
	 * returns the JSON body.
	 */
	private JSONObject page(String url, String... keyValues) {
		return post("/rest/etl/process/monitor/" + url, form(keyValues), login()).getBody();
	}

	/**
	 * For endpoints whose body is a JSON array rather than an object, the text is parsed as an
	 * array.
	 */
	private JSONArray array(String url) {
		return JSON.parseArray(getText(url, login()).getBody());
	}

	/** how much the sum of each series of a trend chart grew */
	private static String difference(JSONObject before, JSONObject after) {
		// Walks the series of the later chart by index and subtracts the series at the same index
		// of the earlier chart. Both charts must list their series in the same order, and the
		// earlier one must have at least as many. For example, manualRun summing 5 before and 7
		// after gives manualRun=2.
		StringBuilder grown = new StringBuilder();
		for (int i = 0; i < after.getJSONArray("serjes").size(); i++) {
			grown.append(name(after, i)).append('=').append(sum(after, i) - sum(before, i)).append(' ');
		}
		return grown.toString().trim();
	}

	private static String name(JSONObject trend, int series) {
		return trend.getJSONArray("serjes").getJSONObject(series).getString("name");
	}

	/**
	 * Adds up a series' data array, reading each value as a Number, so a chart of 24 hourly points
	 * becomes one total per series.
	 */
	private static int sum(JSONObject trend, int series) {
		return trend.getJSONArray("serjes").getJSONObject(series).getJSONArray("data").stream().mapToInt(v -> ((Number) v).intValue()).sum();
	}

	/** the sum of each series of a trend chart */
	private static String sums(JSONObject trend) {
		StringBuilder sums = new StringBuilder();
		for (int i = 0; i < trend.getJSONArray("serjes").size(); i++) {
			sums.append(name(trend, i)).append('=').append(sum(trend, i)).append(' ');
		}
		return sums.toString().trim();
	}

	@Test
	void statisticsTrendsAndReportsCountTheRunsOfTheDay() {
		// Taken before any run, because this trend counts the runs of every application, including
		// those of other tests.
		JSONObject typesBefore = page("trend/statistics", "trendType", "RUNPROCESSTREND", "dayType", "1", "showNodeCount", "24");
		String ok = flow("monok", "mon_src");
		// Reads a table that does not exist, so this run fails and supplies the error and failure
		// counts below.
		String bad = flow("monbad", "mon_missing");
		assertEquals(1, run(ok).getIntValue("resultCode"));
		assertEquals(0, run(bad).getIntValue("resultCode"));
		// the flow run once more through its published API: its rows are there already, so the writes fail
		String url = "/rest/etl/mon/" + ok;
		// Publishing binds the flow to a POST url. The call below still ends with resultCode 1
		// although its two writes fail, and those two rows make failCount=2 below.
		post("/rest/etl/process/publish", form("appId", "etlstat", "processId", ok, "url", url, "method", "POST", "configName", url), login());
		assertEquals(1, post(url, new JSONObject(), login()).getBody().getIntValue("resultCode"));

		JSONObject info = get("/rest/etl/process/monitor/home/process/info?" + APP, login()).getBody();
		assertEquals("{\"errorCount\":1,\"finishCount\":2,\"runningCount\":0,\"waitRunCount\":0,\"warningCount\":1}",
				JSON.toJSONString(info.getJSONObject("processStatusStatistics"), com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
		// One API run and two by hand (monok and monbad); nothing was scheduled.
		assertEquals("1 2 0", info.getJSONObject("processRunTypeStatistics").getString("apiRunCount") + " "
				+ info.getJSONObject("processRunTypeStatistics").getString("manualRunCount") + " " + info.getJSONObject("processRunTypeStatistics").getString("autoRunCount"));
		// Reads are two for each of the two monok runs and none from the missing table, so 4; only
		// the first run inserts, so 2.
		assertEquals("4 2 2", info.getJSONObject("processDataStatistics").getString("readCount") + " "
				+ info.getJSONObject("processDataStatistics").getString("insertCount") + " " + info.getJSONObject("processDataStatistics").getString("failCount"));
		// the application monitor: nodes by data source type, processes by execute type, APIs by state
		assertEquals("[{\"_id\":\"PostgreSQL\",\"value\":2,\"name\":\"PostgreSQL\"},{\"_id\":\"MySQL\",\"value\":2,\"name\":\"MySQL\"}]",
				getText("/rest/etl/apps/listAllDataSource?" + APP, login()).getBody());
		assertEquals("[{\"_id\":\"2\",\"value\":2,\"name\":\"手工运行\"}]", getText("/rest/etl/apps/listAllExecuteType?" + APP, login()).getBody());
		assertEquals("[{\"_id\":\"1\",\"value\":1,\"name\":\"启用\"}]", getText("/rest/etl/apps/listAllApiState?" + APP, login()).getBody());
		// the home page report: errors, today's runs, today's rows, processes
		JSONArray home = array("/rest/etl/process/report/home/count?" + APP);
		// One failed run out of three gives 33.33 percent.
		assertEquals("1 33.33", home.getJSONObject(0).getString("errorCount") + " " + home.getJSONObject(0).getString("errorPercent"));
		assertEquals(3, home.getJSONObject(1).getIntValue("totalToDayRunCount"));
		// These match the two inserted and the two failed rows of the data statistics, not the
		// number of runs.
		assertEquals("2 2", home.getJSONObject(2).getString("processTotalSuccessCount") + " " + home.getJSONObject(2).getString("processTotalFailedCount"));
		assertEquals(2, home.getJSONObject(3).getIntValue("totalProcessCount"));
		// the daily runs count each flow run once, not its nodes' records
		long todayRuns = mongoClient.getDatabase("ETLDB").getCollection("P_ETLProcessNodeInstance")
				.countDocuments(new Document("pNodeType", "process").append("startDate", DateTimeUtil.getNow("yyyy-MM-dd")));
		// The expected count is read straight from MongoDB as today's process-type node instances,
		// so the check holds whatever else ran today.
		assertEquals(todayRuns, get("/rest/etl/process/report/home/dailyruns?dayNum=1", login()).getBody().getJSONArray("total").getLongValue(0));

		JSONObject errors = page("error/info/list/page", "applicationId", "etlstat");
		assertEquals("1 monbad", errors.getIntValue("total") + " " + errors.getJSONArray("rows").getJSONObject(0).getString("processName"));
		// All three runs are listed, the failed one included.
		assertEquals(3, page("info/list/page", "applicationId", "etlstat").getIntValue("total"));
		JSONArray perProcess = page("run/statistics/list/page", "applicationId", "etlstat").getJSONArray("rows");
		for (Object row : perProcess) {
			JSONObject r = (JSONObject) row;
			// monok ran twice (by hand and through its API) with both runs counted as successful
			// and four rows read; monbad ran once and failed.
			assertEquals(r.getString("processName").equals("monok") ? "2 2 0 4" : "1 0 1 0",
					r.getString("runCount") + " " + r.getString("successRunCount") + " " + r.getString("failRunCount") + " " + r.getString("totalReadCount"));
		}
		// the trend of the run types counts the runs of all applications: these added one API run and two by hand
		JSONObject types = page("trend/statistics", "trendType", "RUNPROCESSTREND", "dayType", "1", "showNodeCount", "24");
		// Only the growth is checked, since runs of other tests and applications also fall on this
		// day.
		assertEquals("jobRun=0 apiRun=1 manualRun=2", difference(typesBefore, types));
		// Scoped to etlstat, so the sums can be checked exactly; they agree with the data
		// statistics above.
		assertEquals("totalReadCount=4 insertSuccessCount=2 updateSuccessCount=0 deleteSuccessCount=0 processTotalFailedCount=2",
				sums(page("trend/statistics", "applicationId", "etlstat", "trendType", "DATASEBDTREND", "dayType", "1", "showNodeCount", "24")));
		// the server trend shows the state of this server that the program records every 30 seconds from its start
		JSONObject servers = page("trend/statistics", "trendType", "SERVERTREND", "dayType", "1", "showNodeCount", "24");
		// The recorded values depend on the machine, so only a positive sum is required for the
		// series at index 1.
		assertTrue(sum(servers, 1) > 0, sums(servers));
		// an hour shows the peak of its records, here of another server early in the hour
		mongoClient.getDatabase("SYSDB").getCollection("P_ClusterServerStatusRecord").insertOne(new Document("serverId", "peak")
				.append("createTime", DateTimeUtil.getNow("yyyy-MM-dd HH") + ":00:00").append("systemCpuUsage", 100));
		servers = page("trend/statistics", "trendType", "SERVERTREND", "dayType", "1", "showNodeCount", "24");
		assertTrue(servers.getJSONArray("serjes").getJSONObject(0).getJSONArray("data").contains(100), sums(servers));
		// An unknown trend type answers with a msg instead of a chart.
		assertEquals("未找到此类型趋势图", page("trend/statistics", "trendType", "NOSUCH").getString("msg"));

		// the run report per process, and the data transmitted per day
		for (Object row : get("/rest/etl/process/monitor/report/process?" + APP, login()).getBody().getJSONArray("rows")) {
			JSONObject r = (JSONObject) row;
			// The same split as the per-process statistics above: monok ran twice without error,
			// monbad once with an error.
			assertEquals(r.getString("configName").equals("monok") ? "2 2 0" : "1 0 1", r.getString("totalNum") + " " + r.getString("successNum") + " " + r.getString("errorNum"));
		}
		// With day=2 the answer holds one value per day, and the two rows inserted by the runs of
		// this test appear as 2.
		assertEquals("[0,2]", get("/rest/etl/process/report/datatransmission/processid?day=2&processId=" + ok, login()).getBody().getString("data"));
		assertEquals(3, get("/rest/etl/process/report/schedule/distribution?minute=3", login()).getBody().getJSONArray("data").size());
	}

	@Test
	void theDataOfARunWaitingForApprovalIsEditedBeforeItGoesOn() throws Exception {
		String processId = newProcess("monwait", "applicationId", "etlmon");
		// the rows are tagged with P_TAG_ID, by which the approver picks them
		sql(pg(), "drop table if exists mon_apr", "create table mon_apr(num int primary key, name varchar(50))");
		// Aliasing id to num matches the target column, and P_TAG_ID gives r1 and r2 as the keys
		// that the approval delete and save use.
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id num,name,concat('r',id) P_TAG_ID from mon_src order by id",
				"tableName", "mon_src");
		node(processId, "M1", "manualConfirmNode", "approverUserIds", "admin");
		node(processId, "T2", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "mon_apr", "writeType", "2", "tableColumns", columns("num*", "name"));
		saveModel(processId, model(new String[] { "E1:start", "T1:sqlReadNode", "M1:manualConfirmNode", "T2:jdbcWriteNode", "E2:end" }, "R1:E1:T1", "R2:T1:M1",
				"R3:M1:T2", "R4:T2:E2"));
		// The run stops at M1 to wait for approval, so the call returns while the transaction is
		// still open.
		String transactionId = run(processId).getString("transactionId");
		// Names the paused node instance; each approval data endpoint below takes this query
		// string.
		String ids = "processId=" + processId + "&transactionId=" + transactionId + "&nodeId=M1";
		JSONObject running = post("/rest/etl/process/monitor/running/info/list/page", form("applicationId", "etlmon"), login()).getBody();
		assertEquals("monwait", running.getJSONArray("rows").getJSONObject(0).getString("processName"));
		assertEquals(1, JSON.parseArray(getText("/rest/etl/process/report/home/count?applicationId=etlmon", login()).getBody()).getJSONObject(3).getIntValue("approverProcessCount"));
		// the process and the nodes and routers run so far: E1, R1, T1, R2, M1
		assertEquals(6, get("/rest/etl/process/monitor/node/instance/list?" + ids, login()).getBody().getIntValue("total"));
		JSONObject nodeRuns = page("node/run/list/page", "transactionId", transactionId);
		assertEquals("6 true", nodeRuns.getString("total") + " " + nodeRuns.getString("state"));

		assertEquals(2, get("/rest/etl/process/monitor/node/instance/approvedata/list?" + ids, login()).getBody().getIntValue("total"));
		// Removes the row tagged r1 and renames r2, so one row, r2 with the name bb, remains.
		post("/rest/etl/process/monitor/node/instance/approvedata/delete?" + ids, form("ids", "r1"), login());
		post("/rest/etl/process/monitor/node/instance/approvedata/save?" + ids, form("id", "r2", "name", "bb"), login());
		JSONArray rows = get("/rest/etl/process/monitor/node/instance/approvedata/list?" + ids, login()).getBody().getJSONArray("rows");
		assertEquals("r2 bb 1", rows.getJSONObject(0).getString("P_TAG_ID") + " " + rows.getJSONObject(0).getString("name") + " " + rows.size());
		// action=1 lets the run go on, and T2 then writes only the edited row, shown as num
		// followed by name.
		assertEquals(1, get("/rest/etl/process/approve?action=1&transactionId=" + transactionId, login()).getBody().getIntValue("resultCode"));
		assertEquals("[2bb]", pgRows("mon_apr"));
	}

	@Test
	void theMemoryStreamOfARunningFlowIsShownWhileItRuns() throws Exception {
		String processId = newProcess("monslow", "applicationId", "etlmon");
		// MariaDB's sleep(1) runs for each row, so reading the two rows takes about two seconds
		// and the flow is still running when the memory view is queried.
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name,sleep(1) s from mon_src", "tableName", "mon_src");
		saveModel(processId, model(new String[] { "E1:start", "T1:sqlReadNode", "E2:end" }, "R1:E1:T1", "R2:T1:E2"));
		// Runs on another thread so that the test can query the endpoints while the flow runs.
		CompletableFuture<JSONObject> running = CompletableFuture.supplyAsync(() -> run(processId));
		// Shorter than the first row's second of sleep, so the read is still going.
		Thread.sleep(800);
		JSONObject memory = get("/rest/etl/monitor/memroy/query?applicationId=etlmon", login()).getBody();
		// The whole answer is the failure message, so a failing run shows what the view held.
		assertEquals("monslow", memory.getJSONArray("rows").getJSONObject(0).getString("processName"), memory.toJSONString());
		String key = memory.getJSONArray("rows").getJSONObject(0).getString("id");
		// No data documents are held for this run while its read is still going.
		assertEquals(0, get("/rest/etl/monitor/memroy/listdatadocs?key=" + key, login()).getBody().getIntValue("total"));
		assertEquals(1, running.get().getIntValue("resultCode"));
		// Once the run has ended, its entry leaves the memory view.
		assertEquals(0, get("/rest/etl/monitor/memroy/query?applicationId=etlmon", login()).getBody().getIntValue("total"));
		// the cached node data of all runs and the count of queued tasks running are cleared together
		assertTrue(post("/rest/etl/process/datacache/clear", form(), login()).getBody().getBooleanValue("state"));
		// The raw body is compared, so the key order of the JSON matters here.
		assertEquals("{\"total\":0,\"data\":[],\"currentActiveTask\":0}", postText("/rest/etl/process/datacache/list", form()));
	}

	/** the start ends the runs that this server left going, here one waiting for approval */
	@Test
	void theStartEndsTheRunsLeftGoing() throws Exception {
		String processId = newProcess("monleft", "applicationId", "etlmon");
		node(processId, "M1", "manualConfirmNode", "approverUserIds", "admin");
		saveModel(processId, model(new String[] { "E1:start", "M1:manualConfirmNode", "E2:end" }, "R1:E1:M1", "R2:M1:E2"));
		run(processId);
		assertEquals(1, page("running/info/list/page", "applicationId", "etlmon").getIntValue("total"));
		// Runs the start routine directly, as the server does when it starts, which ends the run
		// still waiting at M1.
		ETLStartEventUtil.initStartEvent();
		assertEquals(0, page("running/info/list/page", "applicationId", "etlmon").getIntValue("total"));
	}
}
