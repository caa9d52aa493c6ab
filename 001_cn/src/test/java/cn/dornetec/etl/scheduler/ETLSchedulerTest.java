/*
 * Saves small read-then-write flows, starts their schedules through the REST endpoints and polls
 * until the expected runs, tasks or rows show up. Each test recreates sch_src with two rows and an
 * empty sch_dst. Most tests that start a schedule stop it in a finally block, so a failed
 * assertion does not leave a job firing into the next test. The queue dispatcher and the
 * compensate starter are registered directly on the scheduler context and deleted afterwards. Some
 * tests change MongoDB collections directly, to act as another server of the cluster or to break a
 * flow.
 */
package cn.dornetec.etl.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.etl.process.ETLFlowTestBase;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.bson.conversions.Bson;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job: a flow's schedule started through /rest/etl/process/start runs on the Quartz scheduler (each second here),
 * directly or through the task queue, until /stop; a failed run becomes a compensate task that the compensate
 * thread reruns; holidays keep the schedule from running.
 */
class ETLSchedulerTest extends ETLFlowTestBase {

	/** a flow run each second: saved in the scheduled state (1) with the time of its own strategy */
	private static final String[] EVERY_SECOND = { "state", "1", "execType", "1", "jobExpression", "* * * * * ?" };

	@BeforeEach
	void tables() throws Exception {
		sql(maria(), "drop table if exists sch_src", "create table sch_src(id int primary key, name varchar(50))", "insert into sch_src values (1,'a'),(2,'b')");
		sql(pg(), "drop table if exists sch_dst", "create table sch_dst(id int primary key, name varchar(50))");
		dataSources();
		post("/rest/etl/apps/save", form("applicationId", "etltest", "applicationName", "etltest", "designer", "admin"), login());
	}

	/** SQL read of sch_src (MariaDB) written into sch_dst (PostgreSQL) */
	private String flow(String name, String... keyValues) {
		// With no settings the flow gets EVERY_SECOND; any settings given replace it entirely, so
		// a scheduled test must repeat the schedule keys.
		String processId = newProcess(name, keyValues.length == 0 ? EVERY_SECOND : keyValues);
		node(processId, "T1", "sqlReadNode", "dbConnId", "ds_maria", "sqlCode", "select id,name from sch_src order by id", "tableName", "sch_src",
				"exceptionAssert", "0", "assertAction", "1");
		node(processId, "T2", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", "sch_dst", "writeType", "2", "tableColumns", columns("id*", "name"));
		saveModel(processId, model(new String[] { "E1:start", "T1:sqlReadNode", "T2:jdbcWriteNode", "E2:end" }, "R1:E1:T1", "R2:T1:T2", "R3:T2:E2"));
		return processId;
	}

	/**
	 * Returns only the msg of the answer, which the tests compare with the endpoint's fixed
	 * messages.
	 */
	private String start(String processId) {
		return post("/rest/etl/process/start", form("processId", processId), login()).getBody().getString("msg");
	}

	private String stop(String processId) {
		return post("/rest/etl/process/stop", form("processId", processId), login()).getBody().getString("msg");
	}

	/**
	 * A run counts as seen once the last-run monitor of the process carries a transactionId.
	 */
	private boolean hasRun(String processId) {
		return get("/rest/etl/process/monitor/lastRunProcessMonitor?processId=" + processId, login()).getBody().containsKey("transactionId");
	}

	/**
	 * Polls up to 150 times with 100 ms pauses, about 15 seconds, then checks once more, so a
	 * failure message names what never happened.
	 */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call(), what);
	}

	/** a job of the platform's scheduler (as its task urls configure one): the bean's method each second */
	private static P_SchedulerTaskConfigEntry platformJob(String beanId, String methodName) throws Exception {
		P_SchedulerTaskConfigEntry job = new P_SchedulerTaskConfigEntry();
		// The id is the bean and method joined by a dot, for example
		// ETLSchedulerTaskStarter.startCompensateProcess, and it is also used as the config name.
		job.setId(beanId + "." + methodName);
		job.setConfigName(job.getId());
		job.setBeanId(beanId);
		job.setMethodName(methodName);
		job.setExpression("* * * * * ?");
		// startTaskJob must answer 1 here, otherwise the test fails before the job is used.
		assertEquals(1, SchedulerContext.startTaskJob(job));
		return job;
	}

	@Test
	void startedScheduleRunsTheFlowEachSecondUntilStopped() throws Exception {
		String processId = flow("scheduled");
		assertEquals("成功启动流程调度服务!", start(processId));
		try {
			// A second start of a running schedule is refused with a different message.
			assertEquals("启动失败,因为流程已经在运行中了!", start(processId));
			await("a scheduled run", () -> hasRun(processId));
			await("rows written", () -> pgRows("sch_dst").equals("[1a, 2b]"));
		} finally {
			// The message counts the one stopped schedule.
			assertEquals("成功停止(1)个流程的调度", stop(processId));
		}
		// the run of the scheduler is recorded in the dispatch plan, with its next run time
		JSONObject plan = post("/rest/etl/process/monitor/task/dispatcher/list/page", form("nextDate", "all", "processName", "scheduled"), login()).getBody()
				.getJSONArray("rows").getJSONObject(0);
		assertEquals("etltest", plan.getString("applicationName"));
		// compareTo on the strings relies on both times having the same fixed-width format.
		assertTrue(plan.getString("nextRunTime").compareTo(plan.getString("jobStartTime")) > 0, plan.toJSONString());
		// Stopping sets the saved state back to 0.
		assertEquals("0", get("/rest/etl/process/" + processId, login()).getBody().getString("state"));
		// A second stop finds nothing left and reports zero.
		assertEquals("成功停止(0)个流程的调度", stop(processId));
	}

	@Test
	void aDeletedFlowLosesItsScheduleAtTheNextSynchronization() throws Exception {
		String processId = flow("deleted");
		assertEquals("成功启动流程调度服务!", start(processId));
		P_SchedulerTaskConfigEntry job = new P_SchedulerTaskConfigEntry();
		// The scheduler job is identified by the document id of the process config, not by
		// processId.
		job.setId(get("/rest/etl/process/" + processId, login()).getBody().getString("id"));
		assertTrue(SchedulerContext.checkExists(job));
		// deleted where its job does not run (another server of the cluster), which the delete url of this server refuses
		mongoClient.getDatabase("SYSDB").getCollection("P_ETLProcessModelConfig").deleteOne(Filters.eq("processId", processId));
		// The synchronization compares the jobs with the saved configs and removes the job whose
		// config is gone.
		ETLSchedulerTaskStarter.synchronizationProcessStatusNew();
		assertFalse(SchedulerContext.checkExists(job));
	}

	@Test
	void aFlowOfTheTaskServerIsQueuedAndRunByTheTaskQueueDispatcher() throws Exception {
		// executeServer TaskServer puts the runs into the task queue, so no run happens until the
		// dispatcher job exists.
		String processId = flow("queued", "state", "1", "execType", "1", "jobExpression", "* * * * * ?", "executeServer", "TaskServer", "repeatGenerationTask", "0");
		assertEquals("成功启动流程调度服务!", start(processId));
		P_SchedulerTaskConfigEntry dispatcher = null;
		try {
			// status=0 lists tasks still waiting in the queue; status=3 below lists the ones that
			// the dispatcher ran.
			await("a waiting task", () -> get("/rest/etl/task/list?status=0&processId=" + processId, login()).getBody().getIntValue("total") > 0);
			assertTrue(!hasRun(processId));
			JSONObject waiting = post("/rest/etl/process/monitor/wait/info/list/page", form("processName", "queued"), login()).getBody();
			assertEquals("queued", waiting.getJSONArray("rows").getJSONObject(0).getString("processName"), waiting.toJSONString());
			dispatcher = platformJob("ETLSchedulerTaskQueueDispatcher", "dispatcherTaskQueue");
			await("a task run by the dispatcher", () -> get("/rest/etl/task/list?status=3&processId=" + processId, login()).getBody().getIntValue("total") > 0);
		} finally {
			stop(processId);
			if (dispatcher != null) {
				SchedulerContext.deleteTaskJob(dispatcher);
			}
		}
		assertEquals("[1a, 2b]", pgRows("sch_dst"));
		JSONArray servers = JSON.parseArray(getText("/rest/etl/task/report/server/counts", login()).getBody());
		assertTrue(servers.size() > 0, servers.toJSONString());
		// Cleared with no filter, after which this process has no tasks left.
		post("/rest/etl/task/clear", form(), login());
		assertEquals(0, get("/rest/etl/task/list?processId=" + processId, login()).getBody().getIntValue("total"));
	}

	@Test
	void aFailedRunIsRerunByTheCompensateThread() throws Exception {
		// Dropping the source makes the first run fail, and that failure creates the compensate
		// task.
		sql(maria(), "drop table if exists sch_src");
		String processId = flow("compensated", "state", "2");
		// a new process is saved without compensation; its properties saved again set it: rerun from the start
		post("/rest/etl/process/save", form("id", get("/rest/etl/process/" + processId, login()).getBody().getString("id"), "processId", processId,
				"configName", "compensated", "applicationId", "etltest", "state", "2", "compensateFlag", "1", "compensateRule", "0", "maxReRunCount", "2"), login());
		assertEquals(0, run(processId).getIntValue("resultCode"));
		JSONArray tasks = get("/rest/etl/process/compensate/list?applicationId=etltest", login()).getBody().getJSONArray("rows");
		assertEquals(processId, tasks.getJSONObject(0).getString("processId"));
		// a rerun that throws (here: the flow has no start node) keeps its record, with one try less
		Bson startNode = Filters.and(Filters.eq("processId", processId), Filters.eq("pNodeType", "start"));
		Bson hiddenNode = Filters.and(Filters.eq("processId", processId), Filters.eq("pNodeType", "hidden"));
		// Changing the start node's type to hidden makes the rerun throw, and hiddenNode then
		// finds the node again to restore it.
		mongoClient.getDatabase("SYSDB").getCollection("P_ETLProcessNodeConfig").updateOne(startNode, Updates.set("pNodeType", "hidden"));
		// Called once directly, outside the scheduler, to make a single compensate pass.
		ETLSchedulerTaskStarter.startCompensateProcess();
		// maxReRunCount drops from 2 to 1 and runStatus is 0 again, so the task waits for another
		// try.
		await("the failed rerun kept", () -> get("/rest/etl/process/compensate/list?applicationId=etltest", login()).getBody().getJSONArray("rows").stream()
				.anyMatch(row -> ((JSONObject) row).getIntValue("maxReRunCount") == 1 && ((JSONObject) row).getIntValue("runStatus") == 0));
		mongoClient.getDatabase("SYSDB").getCollection("P_ETLProcessNodeConfig").updateOne(hiddenNode, Updates.set("pNodeType", "start"));
		// With the source table back, the next rerun can succeed.
		sql(maria(), "create table sch_src(id int primary key, name varchar(50))", "insert into sch_src values (1,'a'),(2,'b')");
		P_SchedulerTaskConfigEntry compensate = platformJob("ETLSchedulerTaskStarter", "startCompensateProcess");
		try {
			// A successful rerun removes the task from the list.
			await("the rerun", () -> get("/rest/etl/process/compensate/list?applicationId=etltest", login()).getBody().getIntValue("total") == 0);
		} finally {
			SchedulerContext.deleteTaskJob(compensate);
		}
		assertEquals("[1a, 2b]", pgRows("sch_dst"));
	}

	@Test
	void aScheduleDoesNotRunOnAHolidayOfTheFlow() throws Exception {
		// The single holiday of this config is today's date in ISO form.
		JSONObject holiday = new JSONObject().fluentPut("configName", "today").fluentPut("holidayDates", Arrays.asList(LocalDate.now().toString()));
		post("/rest/etl/process/holiday/save", holiday, login());
		// The id is read from MongoDB by the config name, since the save answer is not used.
		String holidayId = mongoClient.getDatabase("SYSDB").getCollection("ETLProcessHolidayConfig").find(Filters.eq("configName", "today")).first()
				.getObjectId("_id").toHexString();
		String processId = flow("onholiday", "state", "1", "execType", "1", "jobExpression", "* * * * * ?", "holidayIds", holidayId);
		assertEquals("成功启动流程调度服务!", start(processId));
		try {
			// 2.5 seconds covers at least two ticks of the every-second schedule.
			Thread.sleep(2500);
			assertTrue(!hasRun(processId));
			// the list of processes shows the next run from tomorrow on
			JSONObject listed = get("/rest/etl/process/list?applicationId=etltest", login()).getBody().getJSONArray("rows").getJSONObject(0);
			assertTrue(listed.getString("nextRunTime").startsWith(LocalDate.now().plusDays(1).toString()), listed.toJSONString());
		} finally {
			stop(processId);
			post("/rest/etl/process/holiday/delete", form("ids", holidayId), login());
		}
	}

	@Test
	void aScheduleStartsOnlyWithAStrategy() {
		// State 2 is run by hand, and such a flow has no timing strategy.
		assertEquals("启动失败,当前流程没有选择定时策略!", start(flow("nostrategy", "state", "2")));
		// A strategy expression that matches none also keeps the schedule from starting.
		assertEquals("启动失败,流程没有指定调度策略!", start(flow("nosuchstrategy", "state", "1", "expression", "nosuch")));
	}
}
