package cn.dornetec.etl.process.engine.drive.impl.compute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.etl.process.ETLFlowTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.jupiter.api.AfterEach;

/**
 * Compute nodes in flows that the program runs: the rows go in as the run's JSON body ({"data":[...]}) and what a
 * flow hands on is read back from its debug output node OUT (dataOutputNode writing to <dir>/<transactionId>.json).
 */
abstract class ETLComputeFlowTestBase extends ETLFlowTestBase {

	private static final String OUT_DIR = new File("target/etl-out").getAbsolutePath();
	private final List<String> processIds = new ArrayList<String>();

	/** a process of this test, removed after it: the program keeps at most 20 */
	protected String process() {
		String processId = newProcess(getClass().getSimpleName());
		processIds.add(processId);
		return processId;
	}

	@AfterEach
	void removeProcesses() {
		processIds.forEach(id -> mongoClient.getDatabase("SYSDB").getCollection("P_ETLProcessModelConfig").deleteOne(Filters.eq("processId", id)));
	}

	/** start -> the nodes ("id:type") in this order -> OUT -> end (routers "from_to": a saved router keeps its ends); the data OUT got */
	protected JSONArray runChain(String processId, Object rows, String... nodes) {
		return runFlow(processId, "3", rows, nodes, chain(nodes)).getJSONArray("data");
	}

	/** the same chain fails: the node's exception ends the run with the engine's error answer */
	protected void assertChainFails(String processId, Object rows, String... nodes) {
		JSONObject result = runFlowResult(processId, "3", rows, nodes, chain(nodes));
		assertEquals("{\"msg\":\"流程执行出现异常!\",\"state\":false}", result.fluentRemove("transactionId").fluentRemove("resultCode").toJSONString());
	}

	private static String[] chain(String... nodes) {
		List<String> ids = new ArrayList<String>();
		ids.add("E1");
		Arrays.stream(nodes).forEach(n -> ids.add(n.split(":")[0]));
		ids.add("OUT");
		ids.add("E2");
		String[] links = new String[ids.size() - 1];
		for (int i = 0; i < links.length; i++) {
			links[i] = ids.get(i) + "_" + ids.get(i + 1) + ":" + ids.get(i) + ":" + ids.get(i + 1);
		}
		return links;
	}

	/**
	 * the nodes and links ("routerId:from:to") with start E1, OUT and end E2 drawn too, run on the rows; what OUT got
	 * last (outputRows "3": the variables and data), or every row that reached it (outputRows "1": as "data")
	 */
	protected JSONObject runFlow(String processId, String outputRows, Object rows, String[] nodes, String... links) {
		JSONObject result = runFlowResult(processId, outputRows, rows, nodes, links);
		assertTrue(result.getBooleanValue("state"), result.toJSONString());
		try {
			String text = FileUtils.readFileToString(new File(OUT_DIR, result.getString("transactionId") + ".json"), StandardCharsets.UTF_8);
			return outputRows.equals("3") ? JSON.parseObject(text) : new JSONObject().fluentPut("data", JSON.parseArray("[" + text.replace("}{", "},{") + "]"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** the run's answer */
	private JSONObject runFlowResult(String processId, String outputRows, Object rows, String[] nodes, String... links) {
		node(processId, "OUT", "dataOutputNode", "outputType", "3", "outputRows", outputRows, "debugOnlyFlag", "2", "logFilePath", OUT_DIR);
		List<String> all = new ArrayList<String>(Arrays.asList(nodes));
		all.addAll(Arrays.asList("E1:start", "OUT:dataOutputNode", "E2:end"));
		JSONObject saved = saveModel(processId, model(all.toArray(new String[0]), links));
		assertTrue(saved.getBooleanValue("state"), saved.toJSONString());
		return post("/rest/etl/process/run?processId=" + processId, new JSONObject().fluentPut("data", rows), login()).getBody();
	}

	/** a process rule as the rule designer keeps it (P_ETLProcessRule): a class implementing IETLBaseEvent */
	protected static void rule(String ruleId, String javaCode) {
		mongoClient.getDatabase("SYSDB").getCollection("P_ETLProcessRule").replaceOne(Filters.eq("ruleId", ruleId),
				new Document("ruleId", ruleId).append("ruleName", ruleId).append("ruleCode", javaCode), new ReplaceOptions().upsert(true));
	}

	protected static JSONArray rows(String json) {
		return JSON.parseArray(json);
	}
}
