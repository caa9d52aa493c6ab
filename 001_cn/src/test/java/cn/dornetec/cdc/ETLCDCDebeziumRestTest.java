/*
 * Integration tests for CDC tasks driven through the REST API. Each test saves a task, starts it,
 * changes rows in MariaDB and waits until the PostgreSQL target table matches. It then checks the
 * recorded change counts and closes the task. A one-broker embedded Kafka holding topic
 * cdc_changes, and fresh source and target tables, are set up once for the class. Task ids are
 * read back from the SYSDB.P_ETLCDCDebezium Mongo collection. The await helper polls every 500 ms
 * up to 120 times, about a minute, before failing.
 */
package cn.dornetec.cdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import cn.dornetec.etl.process.ETLFlowTestBase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * CDC tasks on the MariaDB that .ci/run starts with its binlog on (through the DorneTecMySqlConnector), in
 * process and through an in-process Kafka broker.
 */
class ETLCDCDebeziumRestTest extends ETLFlowTestBase {

	static final String TOPIC = "cdc_changes";
	static EmbeddedKafkaBroker kafka;
	static String savePath;

	@BeforeAll
	static void services() throws Exception {
		// Arguments are one broker, no controlled shutdown, one partition per topic, and the topic
		// created up front. afterPropertiesSet starts it, as the broker is built outside a Spring
		// context.
		kafka = new EmbeddedKafkaBroker(1, false, 1, TOPIC);
		kafka.afterPropertiesSet();
		// A fresh temp directory per run; each connector saves under its own subfolder, named
		// after the connector.
		savePath = Files.createTempDirectory("cdc").toString();
		// Every source table starts with the row (0,'s') that a task's snapshot must copy;
		// cdc_direct exists on both sides for the test that writes into the table of the same
		// name.
		for (String table : new String[] { "cdc_src", "cdc_kafka_src", "cdc_direct" }) {
			sql(maria(), "drop table if exists " + table, "create table " + table + "(id int primary key, name varchar(50))",
					"insert into " + table + " values (0,'s')");
		}
		// Target tables start empty, so the first expected state [0s] can only come from the
		// snapshot.
		for (String table : new String[] { "cdc_dst", "cdc_kafka_dst", "cdc_direct" }) {
			sql(pg(), "drop table if exists " + table, "create table " + table + "(id int primary key, name varchar(50))");
		}
	}

	/**
	 * Registers the embedded broker as data source ds_cdc_kafka, with the broker list as its
	 * jdbcUrl; each task's kafkaConfig refers to it by that id.
	 */
	void kafkaSource() {
		post("/rest/core/datasource/save", form("configId", "ds_cdc_kafka", "configName", "Kafka", "configType", "Kafka", "categoryId", "ds.kafka", "jdbcUrl",
				kafka.getBrokersAsString(), "state", "1"), login());
	}

	/**
	 * Builds a task body. The local tests pass sendType 0 and the Kafka tests pass 1. The
	 * connector name is also how save finds the task in Mongo and names its save folder. The
	 * connector reads only dornetec_test.table, and auto.offset.reset=earliest is passed in its
	 * code lines.
	 */
	static JSONObject task(String name, String sendType, String dbConnId, String table, JSONObject customerConfig) {
		return new JSONObject().fluentPut("dataSendType", sendType).fluentPut("debeziumType", name).fluentPut("customerConfig", customerConfig)
				.fluentPut("debeziumConfig", new JSONObject().fluentPut("connectorName", name).fluentPut("dbConnId", dbConnId).fluentPut("dbType", "MySQL")
						.fluentPut("tables", "dornetec_test." + table).fluentPut("dbName", "dornetec_test").fluentPut("localSavePath", savePath + "/" + name)
						.fluentPut("code", "connector.class=io.debezium.connector.mysql.DorneTecMySqlConnector\nauto.offset.reset=earliest"))
				.fluentPut("kafkaConfig", new JSONObject().fluentPut("dbConnId", "ds_cdc_kafka").fluentPut("topic", TOPIC).fluentPut("groupId", "cdc_group"));
	}

	/** a flow that writes the changes it is given (tagged insert, update or delete) into the PostgreSQL table */
	String flow(String target) {
		String processId = newProcess("flow_" + target);
		// One write node into the target table on ds_pg; the model wires start to it and it to
		// end.
		node(processId, "T1", "jdbcWriteNode", "dbConnId", "ds_pg", "tableName", target, "writeType", "3", "commitNum", "0", "deleteNotConfigField",
				"false", "tableColumns", columns("id*", "name"));
		saveModel(processId, model(new String[] { "E1:start", "T1:jdbcWriteNode", "E2:end" }, "R1:E1:T1", "R2:T1:E2"));
		return processId;
	}

	static JSONObject consumer(String processId) {
		// connectorSaveType 1 binds the changes to the flow processId; the direct test instead
		// uses 0 with a dbConnId.
		return new JSONObject().fluentPut("dataSourceType", "0").fluentPut("connectorSaveType", "1").fluentPut("processId", processId);
	}

	/** saves the task through the url and answers its id */
	String save(String url, JSONObject task) {
		// On any message other than the save-success text, the assertion fails and shows the whole
		// response. The id is then found by connector name, so names must be unique across tests.
		JSONObject saved = post(url, task, login()).getBody();
		assertEquals("保存成功", saved.getString("msg"), saved.toJSONString());
		String name = task.getJSONObject("debeziumConfig").getString("connectorName");
		return tasks().find(Filters.eq("debeziumConfig.connectorName", name)).first().getString("id");
	}

	static MongoCollection<Document> tasks() {
		return mongoClient.getDatabase("SYSDB").getCollection("P_ETLCDCDebezium");
	}

	String msg(String url, String id) {
		return post(url, form("id", id), login()).getBody().getString("msg");
	}

	/** the task's status in the url's list */
	String status(String listUrl, String id) {
		// pageSize=1000 keeps all test tasks on one page; an id not listed gives null, which the
		// assertions report as a mismatch.
		for (Object row : get(listUrl + "?pageSize=1000", login()).getBody().getJSONArray("rows")) {
			if (id.equals(((JSONObject) row).getString("id"))) {
				return ((JSONObject) row).getString("status");
			}
		}
		return null;
	}

	static String rows(Connection conn, String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		// The connection passed in is closed with the result set, so callers pass a new one each
		// time. Each row joins id and name, e.g. (1,'a') gives 1a, and the list prints as [0s,
		// 1a].
		try (Connection c = conn; ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				rows.add(rs.getString(1) + rs.getString(2));
			}
		}
		return rows.toString();
	}

	static void await(String what, Callable<Boolean> done) throws Exception {
		// 120 tries 500 ms apart, about 60 seconds in all.
		for (int i = 0; i < 120; i++) {
			if (done.call()) {
				return;
			}
			Thread.sleep(500);
		}
		fail(what);
	}

	/**
	 * the row the task's snapshot reads, then an insert, an update and a delete of one row in MariaDB, each seen
	 * in the target table (the changes wait for the snapshot: the binlog is read from where it began)
	 */
	void changes(String source, String target) throws Exception {
		String select = "select id,name from " + target + " order by id";
		await("snapshot", () -> rows(pg(), select).equals("[0s]"));
		sql(maria(), "insert into " + source + " values (1,'a')");
		await("insert", () -> rows(pg(), select).equals("[0s, 1a]"));
		sql(maria(), "update " + source + " set name='b' where id=1");
		await("update", () -> rows(pg(), select).equals("[0s, 1b]"));
		sql(maria(), "delete from " + source + " where id=1");
		await("delete", () -> rows(pg(), select).equals("[0s]"));
	}

	/** the insert, update and delete counts of the task's records of the last ten minutes */
	String counts(String id, String debeziumType) {
		JSONObject chart = get("/rest/etl/cdc/debezium/record/byTime?debeziumId=" + id + "&debeziumType=" + debeziumType, login()).getBody();
		// Sums each series over its time buckets, e.g. xinsert [0,1,0] gives 1, so one insert, one
		// update and one delete read as 1,1,1.
		int[] sums = new int[3];
		String[] series = { "xinsert", "xupdate", "xdelete" };
		for (int i = 0; i < 3; i++) {
			for (Object n : chart.getJSONArray(series[i])) {
				sums[i] += (Integer) n;
			}
		}
		return sums[0] + "," + sums[1] + "," + sums[2];
	}

	@Test
	void localTaskWritesEachChangeToTheTargetAndRecordsIt() throws Exception {
		dataSources();
		String id = save("/rest/etl/cdc/debezium/save", task("cdc_local", "0", "ds_maria", "cdc_src", consumer(flow("cdc_dst"))));
		assertEquals("链接器启动成功", msg("/rest/etl/cdc/debezium/start", id));
		// Starting a task that is already running is refused with the already-started message.
		assertEquals("链接器已启动请先关闭!!", msg("/rest/etl/cdc/debezium/start", id));
		// Status 1 in the list means running; after close it reads 0.
		assertEquals("1", status("/rest/etl/cdc/debezium/list/page", id));
		changes("cdc_src", "cdc_dst");
		// The records are polled too, since they may lag behind the table writes.
		await("records", () -> counts(id, "cdc_local").equals("1,1,1"));
		assertEquals("链接器关闭成功", msg("/rest/etl/cdc/debezium/close", id));
		assertEquals("0", status("/rest/etl/cdc/debezium/list/page", id));
	}

	@Test
	void localTaskWritesStraightIntoTheTableOfTheSameName() throws Exception {
		dataSources();
		// connectorSaveType 0 with a dbConnId writes into the same-named table on ds_pg, with no
		// flow involved.
		JSONObject target = new JSONObject().fluentPut("connectorSaveType", "0").fluentPut("dbConnId", "ds_pg");
		String id = save("/rest/etl/cdc/debezium/save", task("cdc_direct", "0", "ds_maria", "cdc_direct", target));
		assertEquals("链接器启动成功", msg("/rest/etl/cdc/debezium/start", id));
		changes("cdc_direct", "cdc_direct");
		assertEquals("链接器关闭成功", msg("/rest/etl/cdc/debezium/close", id));
	}

	@Test
	void kafkaTaskSendsChangesToTheTopicWhoseConsumerRunsTheBoundFlow() throws Exception {
		dataSources();
		kafkaSource();
		// The consumer task, saved through the Kafka endpoint, reads the topic and runs the flow.
		// It is started before the producer task, which uses sendType 1 with an empty
		// customerConfig.
		String consumerId = save("/rest/etl/cdc/debezium/kafka/save", task("cdc_kafka_in", "1", "ds_maria", "cdc_kafka_src", consumer(flow("cdc_kafka_dst"))));
		assertEquals("启动成功", msg("/rest/etl/cdc/debezium/kafka/start", consumerId));
		String producerId = save("/rest/etl/cdc/debezium/save", task("cdc_kafka_out", "1", "ds_maria", "cdc_kafka_src", new JSONObject()));
		// the connectors' list holds every task, not one page of them
		String connectors = getText("/rest/etl/cdc/debezium/kafka/listAll?pageSize=1", login()).getBody();
		assertTrue(connectors.contains(consumerId) && connectors.contains(producerId), connectors);
		assertEquals("链接器启动成功", msg("/rest/etl/cdc/debezium/start", producerId));
		assertEquals("1", status("/rest/etl/cdc/debezium/kafka/list/page", consumerId));
		changes("cdc_kafka_src", "cdc_kafka_dst");
		await("records", () -> counts(consumerId, "cdc_kafka_in").equals("1,1,1"));
		assertEquals("链接器关闭成功", msg("/rest/etl/cdc/debezium/close", producerId));
		assertEquals("关闭监听器成功", msg("/rest/etl/cdc/debezium/kafka/close", consumerId));
		// The consumer's status is polled until it reads 0, rather than checked once right after
		// close.
		await("consumer stopped", () -> "0".equals(status("/rest/etl/cdc/debezium/kafka/list/page", consumerId)));
	}

	@Test
	void topicManagementListsTheBrokersTopicsAndPartitions() throws Exception {
		kafkaSource();
		JSONArray topics = JSON.parseArray(getText("/rest/cdc/topic/listAll?dbConnId=ds_cdc_kafka", login()).getBody());
		// Topics come back as value/text option pairs; the embedded broker's single partition
		// appears as {text:0,value:0}.
		assertTrue(topics.contains(new JSONObject().fluentPut("value", TOPIC).fluentPut("text", TOPIC)), topics.toJSONString());
		assertEquals(JSON.parseArray("[{\"text\":0,\"value\":0}]"),
				JSON.parseArray(getText("/rest/cdc/topic/partitions?dbConnId=ds_cdc_kafka&topic=" + TOPIC, login()).getBody()));
		// Requests missing dbConnId or topic answer with a prompt message instead of a list.
		assertEquals("请选择kafka链接", get("/rest/cdc/topic/listAll", login()).getBody().getString("msg"));
		assertEquals("请选择主题", get("/rest/cdc/topic/partitions?dbConnId=ds_cdc_kafka", login()).getBody().getString("msg"));
	}

	@Test
	void taskOnAnUnreachableDatabaseAnswersTheConnectorsError() throws Exception {
		// Port 1 on localhost has no MySQL listening, so starting the task fails with the driver's
		// Communications link failure and the task stays at status 0.
		post("/rest/core/datasource/save", form("configId", "ds_cdc_down", "configName", "down", "configType", "RDB", "categoryId", "ds.mysql", "driverClass",
				"com.mysql.cj.jdbc.Driver", "jdbcUrl", "jdbc:mysql://127.0.0.1:1/dornetec_test", "userId", "dornetec", "password", "dornetec", "state", "1"), login());
		String id = save("/rest/etl/cdc/debezium/save", task("cdc_down", "0", "ds_cdc_down", "cdc_src", new JSONObject()));
		String msg = msg("/rest/etl/cdc/debezium/start", id);
		assertTrue(msg.contains("Communications link failure"), msg);
		assertEquals("0", status("/rest/etl/cdc/debezium/list/page", id));
	}

	@Test
	void saveStopsPastTheProcessLimitAndUnknownTasksAreRefused() throws Exception {
		// 21 filler documents in the task collection push the count past the process limit, so the
		// next save is refused; finally removes them so later tests can save.
		List<Document> filler = new ArrayList<Document>();
		for (int i = 0; i < 21; i++) {
			filler.add(new Document("filler", true));
		}
		tasks().insertMany(filler);
		try {
			JSONObject saved = post("/rest/etl/cdc/debezium/kafka/save", task("cdc_over", "1", "ds_maria", "cdc_src", new JSONObject()), login()).getBody();
			assertEquals("保存失败,因为已超过最大可用流程数!", saved.getString("msg"));
		} finally {
			tasks().deleteMany(Filters.eq("filler", true));
		}
		// Starting an id that has no saved task is refused with the not-found message.
		assertEquals("绑定的连接器不存在!", msg("/rest/etl/cdc/debezium/start", "000000000000000000000000"));
	}
}
