package cn.dornetec.etl.process.drive;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.etl.process.ETLFlowTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;

/**
 * Flows of one line, start -> T1 -> T2 ... -> end, whose nodes stop the flow with their error result
 * (exceptionAssert 0, assertAction 1) unless told otherwise; run on the rows the test posts.
 */
public abstract class ETLDriveTestBase extends ETLFlowTestBase {

	/** each node: its nodeType, then its settings as key, value, ... */
	protected String flow(String[]... nodes) {
		String processId = newProcess("flow");
		String[] modelNodes = new String[nodes.length + 2];
		String[] links = new String[nodes.length + 1];
		modelNodes[0] = "E1:start";
		String from = "E1";
		for (int i = 0; i < nodes.length; i++) {
			String nodeId = "T" + (i + 1);
			List<String> settings = new ArrayList<String>(Arrays.asList(nodes[i]).subList(1, nodes[i].length));
			if (!settings.contains("assertAction")) {
				settings.addAll(Arrays.asList("assertAction", "1", "exceptionAssert", "0"));
			}
			assertTrue(node(processId, nodeId, nodes[i][0], settings.toArray(new String[0])).getBooleanValue("state"));
			modelNodes[i + 1] = nodeId + ":" + nodes[i][0];
			links[i] = "R" + (i + 1) + ":" + from + ":" + nodeId;
			from = nodeId;
		}
		modelNodes[nodes.length + 1] = "E2:end";
		links[nodes.length] = "R" + (nodes.length + 1) + ":" + from + ":E2";
		assertTrue(saveModel(processId, model(modelNodes, links)).getBooleanValue("state"));
		return processId;
	}

	protected static String[] step(String... typeAndSettings) {
		return typeAndSettings;
	}

	/** runs the process on the rows, each a JSON object; answers the run's result */
	protected JSONObject runRows(String processId, String... rows) {
		JSONArray data = new JSONArray();
		for (String row : rows) {
			data.add(JSONObject.parseObject(row));
		}
		JSONObject result = post("/rest/etl/process/run", new JSONObject().fluentPut("processId", processId).fluentPut("data", data), login()).getBody();
		System.out.println("RUN " + result);
		return result;
	}

	protected void dataSource(String configId, String configType, String... keyValues) {
		List<String> form = new ArrayList<String>(Arrays.asList("configId", configId, "configName", configId, "configType", configType, "state", "1"));
		form.addAll(Arrays.asList(keyValues));
		assertTrue(post("/rest/core/datasource/save", form(form.toArray(new String[0])), login()).getBody().getBooleanValue("state"));
	}

	/** a Mongo write node that replaces the collection etltest.{collection} of the Mongo stand-in by its rows */
	protected static String[] mongoWrite(String collection, String... columns) {
		return step("mongoDbWriteNode", "dbConnId", "mainClient", "mongoDbName", "etltest", "tableName", collection, "writeType", "2", "targetDeleteAll", "1",
				"tableColumns", columns(columns));
	}

	/** the rows of etltest.{collection}, sorted by id, without _id, as JSON */
	protected JSONArray mongoRows(String collection) {
		return mongoRows(mongoClient, collection);
	}

	protected static JSONArray mongoRows(MongoClient client, String collection) {
		List<Document> rows = client.getDatabase("etltest").getCollection(collection).find().sort(new Document("id", 1))
				.projection(new Document("_id", 0)).into(new ArrayList<Document>());
		return JSON.parseArray(JSON.toJSONString(rows));
	}
}
