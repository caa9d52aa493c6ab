/*
 * Integration tests of the data quality rules (data count, data content, data change, metadata
 * change, process status) and of a flow's transfer logs. Each rule is saved and started through
 * its kind's urls on strategy dq.later. @BeforeAll upserts that strategy into P_SchedulerStrategy
 * along with a disabled dq.off. runJob fires the rule's Quartz job by its id and polls the rule's
 * log list until one more history row appears. Started rules are kept in started so that
 * @AfterEach stops them and their jobs do not outlive the test. Each test recreates its tables
 * before calling dataSources().
 */
package cn.dornetec.etl.dataquality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.etl.process.ETLFlowTestBase;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

/**
 * Data quality rules over the MariaDB data source, each scheduled through its rule's urls on a strategy whose time
 * lies far ahead; the test then has the scheduler run the rule's job now, as it would at that time, and reads the
 * rule's history log through its urls. Transfer logs of a flow's run.
 */
class ETLDataQualityTest extends ETLFlowTestBase {

	/**
	 * Base path; the rule kind and the action (rule/save, rule/start, log/list…) are appended to
	 * it.
	 */
	static final String DQ = "/rest/etl/dataquality/";

	@BeforeAll
	static void strategies() {
		// dq.later is enabled (state 1) and dq.off is disabled (state 0). Their ruleIds are the
		// values that rules put in their expression field.
		strategy("dq.later", "1");
		strategy("dq.off", "0");
	}

	/** a scheduler strategy as the strategy urls keep it (P_SchedulerStrategy): its cron expression waits for 2099 */
	static void strategy(String ruleId, String state) {
		// The upsert is keyed by ruleId, so running the class again replaces each strategy instead
		// of adding a duplicate.
		mongoClient.getDatabase("SYSDB").getCollection("P_SchedulerStrategy").replaceOne(Filters.eq("ruleId", ruleId),
				new Document("ruleId", ruleId).append("ruleName", ruleId).append("expression", "0 0 0 1 1 ? 2099").append("state", state),
				new ReplaceOptions().upsert(true));
	}

	/**
	 * Each entry is {kind, id}, which is what the stop url needs.
	 */
	private final List<String[]> started = new ArrayList<String[]>();

	@AfterEach
	void stopRules() {
		for (String[] rule : started) {
			// Also stops rules a test already stopped, such as the data count rule.
			post(DQ + rule[0] + "/rule/stop", form("id", rule[1]), login());
		}
	}

	/** a rule saved through its url, with its id */
	private String saveRule(String kind, String... keyValues) {
		// A fresh ObjectId hex string keeps rule ids distinct across tests and runs. runJob also
		// uses this id as the Quartz job name.
		String id = new ObjectId().toHexString();
		MultiValueMap<String, String> form = form(keyValues);
		form.add("id", id);
		form.add("ruleName", kind + " " + id);
		// addIfAbsent lets a caller pass its own strategy (dq.none, dq.off), while all other rules
		// default to dq.later.
		form.addIfAbsent("expression", "dq.later");
		// All rules share applicationId etltest, which the list url filters on.
		form.add("applicationId", "etltest");
		assertEquals("ok", post(DQ + kind + "/rule/save", form, login()).getBody().getString("msg"));
		return id;
	}

	/** a rule saved and scheduled through its urls */
	private String startRule(String kind, String... keyValues) {
		String id = saveRule(kind, keyValues);
		assertEquals("成功启动调度服务!", post(DQ + kind + "/rule/start", form("id", id), login()).getBody().getString("msg"));
		// Recorded only after a start succeeded, so cleanup stops only rules that were scheduled.
		started.add(new String[] { kind, id });
		return id;
	}

	private JSONObject logs(String kind, String id) {
		return get(DQ + kind + "/log/list?parentId=" + id, login()).getBody();
	}

	/** the newest history log of the rule after the scheduler has run its job once more */
	private JSONObject runJob(String kind, String id) throws Exception {
		// Counts the rows first because triggerJob only hands the job to a scheduler thread. The
		// new row shows the run finished.
		long before = logs(kind, id).getLongValue("total");
		SchedulerContext.getSched().triggerJob(JobKey.jobKey(id));
		// Up to 200 polls at 100 ms, about twenty seconds.
		for (int i = 0; i < 200 && logs(kind, id).getLongValue("total") == before; i++) {
			Thread.sleep(100);
		}
		JSONObject logs = logs(kind, id);
		// Exactly one new row must appear. The full log JSON is the failure message.
		assertEquals(before + 1, logs.getLongValue("total"), logs.toJSONString());
		return logs.getJSONArray("rows").getJSONObject(0);
	}

	@Test
	void dataCountRulePassesThenFailsAfterRowsAreRemoved() throws Exception {
		sql(maria(), "drop table if exists dq_src", "drop table if exists dq_dst", "create table dq_src(id int primary key)",
				"create table dq_dst(id int primary key)", "insert into dq_src values (1),(2),(3),(4)", "insert into dq_dst values (1),(2),(3),(4)");
		dataSources();
		// With differenceNumber 1, counts of 4 and 4 pass (result 1). Counts of 4 and 2, a gap of
		// 2, fail (result 0).
		String id = startRule("datacount", "sourceDataSourceId", "ds_maria", "sourceTableName", "dq_src", "targetDataSourceId", "ds_maria",
				"targetTableName", "dq_dst", "targetWhereSQL", "where id>0", "differenceNumber", "1");
		JSONObject listed = get(DQ + "datacount/rule/list?applicationId=etltest", login()).getBody().getJSONArray("rows").stream()
				.map(r -> (JSONObject) r).filter(r -> r.getString("id").equals(id)).findFirst().get();
		// nextRunTime is computed from the dq.later cron expression, not from the time of the run.
		assertEquals("2099-01-01 00:00:00", listed.getString("nextRunTime"));
		assertEquals("dq.later", listed.getString("expression"));

		JSONObject log = runJob("datacount", id);
		assertEquals("4 4 1", log.getString("sourceCount") + " " + log.getString("targetCount") + " " + log.getString("result"));
		sql(maria(), "delete from dq_dst where id>2");
		log = runJob("datacount", id);
		assertEquals("4 2 0", log.getString("sourceCount") + " " + log.getString("targetCount") + " " + log.getString("result"));

		// stopping disables the rule: it is not scheduled again until it is enabled
		assertEquals("成功暂停调度", post(DQ + "datacount/rule/stop", form("id", id), login()).getBody().getString("msg"));
		// Stopping disabled the rule, so the start url refuses it.
		assertEquals("启动失败,被禁用或者不是自动调度模式!", post(DQ + "datacount/rule/start", form("id", id), login()).getBody().getString("msg"));
	}

	@Test
	void dataContentRuleListsTheRowsThatBreakIt() throws Exception {
		sql(maria(), "drop table if exists dq_content", "create table dq_content(no int, email varchar(50))",
				"insert into dq_content values (1,'a@x.cn'),(2,'bad'),(3,''),(4,'d@x.cn')");
		// EmailRule returns 0 for a value containing @ and 1 otherwise. Upserting it into
		// P_ETLProcessRule as dq_email lets the column config refer to it by ruleId.
		mongoClient.getDatabase("SYSDB").getCollection("P_ETLProcessRule").replaceOne(Filters.eq("ruleId", "dq_email"), new Document("ruleId", "dq_email")
				.append("ruleName", "dq_email").append("ruleCode", "package dqtest;\nimport cn.dornetec.etl.base.IETLBaseEvent;\n"
						+ "import cn.dornetec.etl.base.IETLBaseProcessEngine;\nimport org.bson.Document;\npublic class EmailRule implements IETLBaseEvent {\n"
						+ " public String execute(IETLBaseProcessEngine e, Document indoc, Document row, String colId, String params) {\n"
						+ "  return String.valueOf(row.get(colId)).contains(\"@\") ? \"0\" : \"1\";\n }\n}"),
				new ReplaceOptions().upsert(true));
		dataSources();
		// Two of the four rows fail (bad and the empty string), which is 50% against
		// errorPercentage 10, hence result 0 below.
		String id = startRule("datacontent", "dataSourceId", "ds_maria", "tableName", "dq_content", "errorPercentage", "10", "errorDataTableName",
				"dq_content_errors", "tableColumns", "[{\"colId\":\"email\",\"colName\":\"email\",\"ruleId\":\"dq_email\",\"ruleName\":\"格式\"}]");

		JSONObject log = runJob("datacontent", id);
		// resultDoc counts errors per checked column: email has 2.
		assertEquals("4 2 0 {\"email\":2}", log.getIntValue("totalCount") + " " + log.getIntValue("totalErrorCount") + " " + log.getString("result") + " "
				+ log.getJSONObject("resultDoc").toJSONString());
		JSONArray errors = get(DQ + "datacontent/errordata/list?parentId=" + id, login()).getBody().getJSONArray("rows");
		assertEquals("[bad, ]", errors.stream().map(r -> ((JSONObject) r).getString("email")).toList().toString());
		// P_ErrorRuleName joins the column name and the rule name.
		assertEquals("email格式", errors.getJSONObject(0).getString("P_ErrorRuleName"));
		// Each error row carries the run's log id as P_TransactionId, tying it to one history row.
		assertEquals(log.getString("id"), errors.getJSONObject(0).getString("P_TransactionId"));

		// the export writes the error rows under a header row of their field names
		String file = get(DQ + "datacontent/errordata/excel?parentId=" + id, login()).getBody().getString("msg");
		// msg holds a path relative to the attachment resource directory.
		try (Workbook book = WorkbookFactory.create(new File(AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.RESOURCEPATH) + file))) {
			Sheet sheet = book.getSheet("错误数据");
			List<String> head = new ArrayList<String>();
			// Column positions are looked up through the header row, so the check does not depend
			// on field order.
			sheet.getRow(0).forEach(cell -> head.add(cell.getStringCellValue()));
			// One header row plus the two error rows.
			assertEquals(3, sheet.getPhysicalNumberOfRows());
			assertEquals("bad", sheet.getRow(1).getCell(head.indexOf("email")).getStringCellValue());
		}

		// a second rule that writes to the same error table leaves the first rule's error rows there
		String other = startRule("datacontent", "dataSourceId", "ds_maria", "tableName", "dq_content", "errorPercentage", "10", "errorDataTableName",
				"dq_content_errors", "tableColumns", "[{\"colId\":\"email\",\"colName\":\"email\",\"ruleId\":\"dq_email\",\"ruleName\":\"格式\"}]");
		// The second rule's run writes its own error rows to the same table.
		runJob("datacontent", other);
		// Listing by the first rule's id still returns exactly its two rows.
		assertEquals(2, get(DQ + "datacontent/errordata/list?parentId=" + id, login()).getBody().getJSONArray("rows").size());
	}

	@Test
	void dataChangeRuleDetectsRowsRemovedBetweenTwoRuns() throws Exception {
		sql(maria(), "drop table if exists dq_change", "create table dq_change(id int)", "insert into dq_change values (1),(2),(3),(4),(5)");
		dataSources();
		// With maxCount 2, the first run has lastCount 0 and passes. The second run sees 5 drop to
		// 2, a diffCount of 3, and fails.
		String id = startRule("datachange", "dataSourceId", "ds_maria", "tableName", "dq_change", "maxCount", "2");
		JSONObject log = runJob("datachange", id);
		assertEquals("5 0 1", log.getString("count") + " " + log.getString("lastCount") + " " + log.getString("result"));
		sql(maria(), "delete from dq_change where id>2");
		log = runJob("datachange", id);
		assertEquals("2 5 3 0", log.getString("count") + " " + log.getString("lastCount") + " " + log.getString("diffCount") + " " + log.getString("result"));
		// a rule's own SQL has its system variables replaced too
		String own = startRule("datachange", "dataSourceId", "ds_maria", "tableName", "dq_change", "sql",
				"select count(*) from dq_change where '${$date}' = current_date");
		assertEquals("2", runJob("datachange", own).getString("count"));
	}

	@Test
	void metaChangeRuleDetectsAChangedColumnTypeAndAnAddedColumn() throws Exception {
		sql(maria(), "drop table if exists dq_meta", "create table dq_meta(id int, name varchar(20))");
		dataSources();
		// Both columns are marked checkFlag true, so a change to either one is reported.
		String id = startRule("metachange", "dataSourceId", "ds_maria", "tableName", "dq_meta", "tableColumns",
				"[{\"colId\":\"id\",\"colType\":\"int\",\"checkFlag\":true},{\"colId\":\"name\",\"colType\":\"varchar\",\"checkFlag\":true}]");
		JSONObject log = runJob("metachange", id);
		assertEquals("选中检测的字段未发现变更 1", log.getString("remark") + " " + log.getString("result"));
		// Retypes name from varchar to int and adds a third column, note.
		sql(maria(), "alter table dq_meta modify name int, add note varchar(10)");
		log = runJob("metachange", id);
		assertEquals("0", log.getString("result"));
		// remark is a JSON object keyed by column, holding a description of each column's change.
		assertEquals("类型变更(varchar变为int)", JSONObject.parseObject(log.getString("remark")).getString("name"));
		// fieldCount reports the mismatch between the 2 configured columns and the 3 in the table.
		assertEquals("字段数量不相等,配置字段为:2,表中为:3", log.getString("fieldCount"));
		// a rule saved without table columns is run with none configured
		String bare = saveRule("metachange", "dataSourceId", "ds_maria", "tableName", "dq_meta");
		// run executes the unscheduled rule at once. It is not in started, so nothing stops it
		// afterwards.
		assertEquals("ok", post(DQ + "metachange/rule/run", form("id", bare), login()).getBody().getString("msg"));
		assertEquals("字段数量不相等,配置字段为:0,表中为:3", logs("metachange", bare).getJSONArray("rows").getJSONObject(0).getString("fieldCount"));
	}

	@Test
	void processStatusRuleRaisesItsLogWhileAFlowRunsPastItsTimeout() throws Exception {
		String processId = newProcess("dq slow");
		// W1 keeps the flow running long enough for the status check with timenumber 1 to find it
		// past its timeout.
		node(processId, "W1", "timeNode", "second", "6000");
		saveModel(processId, model(new String[] { "E1:start", "W1:timeNode", "E2:end" }, "R1:E1:W1", "R2:W1:E2"));
		String id = startRule("process/status", "checkType", "1", "timenumber", "1", "processIds", processId);
		// Runs the flow on another thread so this thread can keep firing the status job while the
		// flow is active.
		CompletableFuture<JSONObject> flow = CompletableFuture.supplyAsync(() -> run(processId));
		JSONObject log = null;
		// Loops until a log reports result 0 or the flow ends. The assertion after the loop fails
		// if the flow ended first.
		while (!flow.isDone() && (log == null || !log.getString("result").equals("0"))) {
			Thread.sleep(300);
			log = runJob("process/status", id);
		}
		assertEquals("0", log.getString("result"), log.toJSONString());
		assertTrue(log.getString("remark").startsWith("流程(dq slow)执行已超时"), log.getString("remark"));
		// The timeout is only reported; the flow itself still completes with resultCode 1.
		assertEquals(1, flow.get().getIntValue("resultCode"));
		// Once the flow has ended, the next check finds no timed-out flow.
		log = runJob("process/status", id);
		assertEquals("未发现超时流程 1", log.getString("remark") + " " + log.getString("result"));
	}

	@Test
	void transferLogAndErrorDataReportOfARunWhoseWriteFails() throws Exception {
		sql(maria(), "drop table if exists dq_trans", "create table dq_trans(id int primary key, name varchar(10))",
				"insert into dq_trans values (1,'a'),(2,'bb'),(3,'ccc')");
		// The target's name column is narrower than the source's varchar(10), and the test expects
		// the write of all three rows to fail.
		sql(pg(), "drop table if exists dq_trans", "create table dq_trans(id int primary key, name varchar(2))");
		dataSources();
		String processId = newProcess("dq trans");
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name from dq_trans order by id", "tableName", "dq_trans");
		node(processId, "T2", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "dq_trans", "writeType", "2", "tableColumns", columns("id*", "name"));
		saveModel(processId, model(new String[] { "E1:start", "T1:sqlReadNode", "T2:jdbcWriteNode", "E2:end" }, "R1:E1:T1", "R2:T1:T2", "R3:T2:E2"));
		run(processId);

		// logType=1 lists the failed rows; the logType=0 query below returns none for this run.
		String logUrl = "/rest/etl/process/dataquality/datalog/listbypage?logType=1&processId=" + processId;
		JSONObject failed = get(logUrl + "&nodeId=T2", login()).getBody();
		assertEquals(3, failed.getIntValue("total"), failed.toJSONString());
		JSONObject row = failed.getJSONArray("rows").getJSONObject(0);
		// Each failed row is tagged with the INSERT action and the flow's application etltest,
		// plus a non-empty failure message.
		assertEquals("INSERT etltest", row.getString("P_TAG_ACTIONID") + " " + row.getString("P_TAG_APPLICATIONID"));
		assertTrue(row.getString("P_TAG_FAILEDMSG").length() > 0);
		assertEquals(0, get(logUrl.replace("logType=1", "logType=0"), login()).getBody().getIntValue("total"));

		JSONObject report = get("/rest/etl/dataquality/datalog/process?applicationId=etltest", login()).getBody();
		JSONObject process = report.getJSONArray("rows").stream().map(r -> (JSONObject) r).filter(r -> processId.equals(r.getString("processId")))
				.findFirst().get();
		// The per-application report sums the failures of this process to errorCount 3.
		assertEquals(3, process.getIntValue("errorCount"));

		post("/rest/etl/process/dataquality/datalog/delete", form("processId", processId, "ids", row.getString("id")), login());
		// Deleting one log row by id leaves 2 of the 3.
		assertEquals(2, get(logUrl, login()).getBody().getIntValue("total"));
	}

	@Test
	void ruleWhoseDataSourceIsMissingAndRulesThatCannotBeScheduled() {
		String id = saveRule("datacount", "sourceDataSourceId", "ds_none", "sourceTableName", "dq_src", "targetDataSourceId", "ds_maria", "targetTableName",
				"dq_dst");
		ResponseEntity<JSONObject> run = post(DQ + "datacount/rule/run", form("id", id), login());
		// A missing source data source makes run answer 500 with a message naming it, and no
		// history row is written.
		assertEquals(500, run.getStatusCodeValue());
		assertEquals("数据源(ds_none)不存在!", run.getBody().getString("msg"));
		assertEquals(0, logs("datacount", id).getIntValue("total"));

		String noStrategy = saveRule("datacount", "expression", "dq.none");
		// dq.none was never upserted, so the rule has no strategy to bind to.
		assertEquals("启动失败,没有指定调度策略!", post(DQ + "datacount/rule/start", form("id", noStrategy), login()).getBody().getString("msg"));
		String offStrategy = saveRule("datacount", "expression", "dq.off");
		// dq.off exists but has state 0, so start is refused.
		assertEquals("启动失败,绑定的定时调度策略状态为未启用!", post(DQ + "datacount/rule/start", form("id", offStrategy), login()).getBody().getString("msg"));
	}
}
