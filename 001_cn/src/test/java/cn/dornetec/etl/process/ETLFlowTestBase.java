package cn.dornetec.etl.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dornetec.springboot.BootTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.MultiValueMap;

/**
 * Flows designed through the process urls as the designer saves them: the process, each node's properties, then
 * the drawn model (nodes and the routers between them); the MariaDB and PostgreSQL that .ci/run starts are
 * saved as the data sources ds_maria and ds_pg.
 */
public abstract class ETLFlowTestBase extends BootTestBase {

	static {
		// the program's run logs and files of these tests go under target/
		System.setProperty("logPath", "target/logs");
		System.setProperty("AttachmentsPath", "target/AttachmentsPath");
	}

	protected static final String MARIA_URL = "jdbc:mysql://127.0.0.1:3306/dornetec_test";
	protected static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/dornetec_test";

	protected static Connection maria() throws Exception {
		return DriverManager.getConnection(MARIA_URL, "dornetec", "dornetec");
	}

	protected static Connection pg() throws Exception {
		return DriverManager.getConnection(PG_URL, "dornetec", "dornetec");
	}

	/** each flow test class starts with no process: all classes together would pass the process limit (20 without an SN) */
	@BeforeAll
	static void removeEarlierProcesses() {
		mongoClient.getDatabase("SYSDB").getCollection("P_ETLProcessModelConfig").deleteMany(new Document());
	}

	protected static void sql(Connection conn, String... sqls) throws Exception {
		try (Connection c = conn; Statement stmt = c.createStatement()) {
			for (String sql : sqls) {
				stmt.execute(sql);
			}
		}
	}

	/** the rows of a PostgreSQL table, ordered by its first column, each row as its values run together */
	protected static String pgRows(String table) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = pg(); ResultSet rs = conn.createStatement().executeQuery("select * from " + table + " order by 1")) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows.toString();
	}

	protected void dataSources() {
		post("/rest/core/datasource/save", form("configId", "ds_maria", "configName", "MariaDB", "configType", "RDB", "categoryId", "ds.mysql",
				"driverClass", "com.mysql.cj.jdbc.Driver", "jdbcUrl", MARIA_URL, "userId", "dornetec", "password", "dornetec", "changePassword", "true",
				"state", "1"), login());
		post("/rest/core/datasource/save", form("configId", "ds_pg", "configName", "PostgreSQL", "configType", "RDB", "categoryId", "ds.postgresql",
				"driverClass", "org.postgresql.Driver", "jdbcUrl", PG_URL, "userId", "dornetec", "password", "dornetec", "changePassword", "true",
				"state", "1"), login());
	}

	/** processes that a test made, deleted after it: without an SN the program keeps at most 20 */
	private final List<String> processIds = new ArrayList<String>();

	@AfterEach
	void deleteProcesses() {
		for (String processId : processIds) {
			post("/rest/etl/process/delete", form("ids", get("/rest/etl/process/" + processId, login()).getBody().getString("id")), login());
		}
	}

	/** a new manually run process, with its processId */
	protected String newProcess(String name, String... keyValues) {
		String processId = new ObjectId().toHexString();
		MultiValueMap<String, String> form = form(keyValues);
		form.add("processId", processId);
		form.add("configName", name);
		form.addIfAbsent("state", "2");
		form.addIfAbsent("applicationId", "etltest");
		assertTrue(post("/rest/etl/process/save", form, login()).getBody().getBooleanValue("state"));
		processIds.add(processId);
		return processId;
	}

	protected JSONObject node(String processId, String nodeId, String nodeType, String... keyValues) {
		MultiValueMap<String, String> form = form(keyValues);
		form.add("processId", processId);
		form.add("pNodeId", nodeId);
		form.add("pNodeType", nodeType);
		form.addIfAbsent("pNodeName", nodeId);
		return post("/rest/etl/process/node/save", form, login()).getBody();
	}

	/**
	 * the drawn model: nodes as "key:nodeType", links as "routerId:from:to"; start (E1) and end (E2) nodes are
	 * drawn and saved by the model save
	 */
	protected static String model(String[] nodes, String... links) {
		JSONArray nodeArray = new JSONArray();
		for (String node : nodes) {
			String[] kv = node.split(":");
			nodeArray.add(new JSONObject().fluentPut("key", kv[0]).fluentPut("nodeType", kv[1]).fluentPut("text", kv[0] + "#" + kv[1]));
		}
		JSONArray linkArray = new JSONArray();
		for (String link : links) {
			String[] r = link.split(":");
			linkArray.add(new JSONObject().fluentPut("routerId", r[0]).fluentPut("from", r[1]).fluentPut("to", r[2]).fluentPut("label", r[0]));
		}
		return new JSONObject().fluentPut("nodeDataArray", nodeArray).fluentPut("linkDataArray", linkArray).toJSONString();
	}

	protected JSONObject saveModel(String processId, String model) {
		return post("/rest/etl/process/model/save", form("processId", processId, "processModel", model), login()).getBody();
	}

	protected JSONObject run(String processId) {
		return post("/rest/etl/process/run", form("processId", processId), login()).getBody();
	}

	/**
	 * runs the flow through its published process API (returning the data at its end), with the JSON body given:
	 * the answer holds the variables and the rows (data) that reached the end node
	 */
	protected JSONObject runForResult(String processId, JSONObject body) {
		String url = "/rest/etl/test/" + processId;
		post("/rest/etl/process/publish", form("appId", "etl", "processId", processId, "url", url, "method", "POST", "configName", url,
				"returnData", "1"), login());
		return post(url, body, login()).getBody();
	}

	/** POST of a form whose answer is not a JSON object */
	protected String postText(String url, MultiValueMap<String, String> form) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("identitytoken", login());
		return rest.exchange(url, HttpMethod.POST, new HttpEntity<Object>(form, headers), String.class).getBody();
	}

	protected static String columns(String... colIds) {
		JSONArray array = new JSONArray();
		for (String colId : colIds) {
			array.add(new JSONObject().fluentPut("colId", colId.replace("*", "")).fluentPut("colName", colId.replace("*", ""))
					.fluentPut("primaryKey", colId.endsWith("*")));
		}
		return JSON.toJSONString(array);
	}
}
