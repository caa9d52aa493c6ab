package cn.dornetec.coreservice.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.coreservice.attachment.AttachmentRestTest;
import cn.dornetec.framework.scheduler.service.SchedulerContext;
import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Scheduler strategies and the tasks that run on them through the Quartz scheduler, each run written to the
 * scheduler history log.
 */
class SchedulerRestTest extends BootTestBase {

	private JSONObject saveStrategy(String ruleId, String state) {
		return post("/rest/core/scheduler/strategy/save", form("ruleId", ruleId, "ruleName", ruleId + "策略", "expression", "0/1 * * * * ?", "state", state),
				login()).getBody();
	}

	/** the saved task of this name as the task list shows it */
	private JSONObject task(String configName) {
		JSONArray rows = get("/rest/core/scheduler/list?pageSize=100", login()).getBody().getJSONArray("rows");
		for (int i = 0; i < rows.size(); i++) {
			if (rows.getJSONObject(i).getString("configName").equals(configName)) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	/** a task that calls the strategy DAO's getByRuleId with the task's methodParams */
	private String saveTask(String configName, String ruleId, String methodName, String maxRunNum) {
		return saveTask(configName, ruleId, methodName, maxRunNum, "1");
	}

	private String saveTask(String configName, String ruleId, String methodName, String maxRunNum, String state) {
		post("/rest/core/scheduler/save", form("configName", configName, "expression", ruleId, "beanId", "SchedulerStrategyDao", "methodName", methodName,
				"methodParams", ruleId, "executeServer", "AllServer", "state", state, "maxRunNum", maxRunNum), login());
		return task(configName).getString("id");
	}

	/** the history log of a task, once it has a run (waits up to 10 seconds) */
	private JSONArray runLog(String taskId) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			JSONArray rows = get("/rest/core/scheduler/log/list?parentId=" + taskId, login()).getBody().getJSONArray("rows");
			if (!rows.isEmpty()) {
				return rows;
			}
			Thread.sleep(200);
		}
		return new JSONArray();
	}

	/** a strategy, a task on it started, run, logged and stopped; the strategy can't go while a task uses it */
	@Test
	void aTaskRunsOnAStrategy() throws Exception {
		assertEquals("1", saveStrategy("every.second", "1").getString("msg"));
		assertEquals("every.second已经存在，请更换其他id", saveStrategy("every.second", "1").getString("msg"));
		String taskId = saveTask("每秒任务", "every.second", "getByRuleId", "0");
		assertEquals("every.second策略", task("每秒任务").getString("expression"));
		assertEquals("-", task("每秒任务").getString("nextRunTime"));

		assertEquals("1", post("/rest/core/scheduler/startTaskJob", form("id", taskId), login()).getBody().getString("msg"));
		assertEquals("3", post("/rest/core/scheduler/startTaskJob", form("id", taskId), login()).getBody().getString("msg"));
		assertTrue(task("每秒任务").getBooleanValue("runingFlag"));
		JSONObject run = runLog(taskId).getJSONObject(0);
		assertEquals("1", run.getString("state"));
		assertTrue(run.getString("msg").contains("P_SchedulerStrategyEntry"), run.getString("msg"));

		String strategyId = get("/rest/core/scheduler/strategy/list/page", login()).getBody().getJSONArray("rows").getJSONObject(0).getString("id");
		assertEquals("删除失败,定时策略( every.second策略 )已绑定流程或定时策略", post("/rest/core/scheduler/strategy/delete", form("ids", strategyId), login())
				.getBody().getString("msg"));
		// an exported strategy is imported as a strategy
		byte[] exported = getText("/rest/core/scheduler/strategy/export?ids=" + strategyId, login()).getBody().getBytes(StandardCharsets.UTF_8);
		long tasks = mongoClient.getDatabase("SYSDB").getCollection("P_SchedulerTaskConfig").countDocuments();
		assertEquals("成功导入(1)条数据,运行时需要清理缓存才能生效!", AttachmentRestTest.importBson(exported, "1", login()));
		assertEquals(tasks, mongoClient.getDatabase("SYSDB").getCollection("P_SchedulerTaskConfig").countDocuments());
		assertEquals(1, mongoClient.getDatabase("SYSDB").getCollection("P_SchedulerStrategy").countDocuments(new Document("ruleId", "every.second")));

		assertEquals("ok", post("/rest/core/scheduler/stopTaskJob", form("id", taskId), login()).getBody().getString("msg"));
		assertEquals("false", post("/rest/core/scheduler/stopTaskJob", form("id", taskId), login()).getBody().getString("msg"));
		assertFalse(task("每秒任务").getBooleanValue("runingFlag"));
		post("/rest/core/scheduler/delete", form("ids", taskId), login());
	}

	/** a failing run is logged as failed, a task stops after its maxRunNum runs, and a task on a disabled strategy does not start */
	@Test
	void runLimitsFailuresAndDisabledStrategies() throws Exception {
		saveStrategy("once.rule", "1");
		String taskId = saveTask("失败任务", "once.rule", "noSuchMethod", "1");
		post("/rest/core/scheduler/startTaskJob", form("id", taskId), login());
		assertEquals("0", runLog(taskId).getJSONObject(0).getString("state"));
		Thread.sleep(200);
		assertFalse(task("失败任务").getBooleanValue("runingFlag"));
		assertEquals(1, task("失败任务").getIntValue("runNum"));

		saveStrategy("off.rule", "0");
		String offTaskId = saveTask("停用策略的任务", "off.rule", "getByRuleId", "0");
		assertEquals("0", post("/rest/core/scheduler/startTaskJob", form("id", offTaskId), login()).getBody().getString("msg"));
		post("/rest/core/scheduler/delete", form("ids", taskId + "," + offTaskId), login());
	}

	/** at start the scheduler starts the saved tasks of this server that are enabled (state 1), and no others */
	@Test
	void theStartStartsTheEnabledSavedTasks() throws Exception {
		saveStrategy("start.rule", "1");
		String onId = saveTask("启用的任务", "start.rule", "getByRuleId", "0");
		String offId = saveTask("停用的任务", "start.rule", "getByRuleId", "0", "0");
		SchedulerContext.init(SchedulerContext.getSched());
		try {
			assertTrue(task("启用的任务").getBooleanValue("runingFlag"));
			assertFalse(task("停用的任务").getBooleanValue("runingFlag"));
		} finally {
			post("/rest/core/scheduler/stopTaskJob", form("id", onId), login());
			post("/rest/core/scheduler/delete", form("ids", onId + "," + offId), login());
		}
	}
}
