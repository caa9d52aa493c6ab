/*
 * Checks NoSQL read and write nodes by writing rows, reading them back in the same or a later
 * flow, and comparing them through Mongo. Mongo runs in memory on the main client, and one test
 * adds a second in-memory server. Elasticsearch runs as a single node inside the JVM, started once
 * for the class on a free HTTP port and closed after all tests. HBase is reached through the HBase
 * client configuration that the test resources supply. Each flow's last step usually copies the
 * rows into a Mongo collection that mongoRows reads.
 */
package cn.dornetec.etl.process.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;
import org.apache.logging.log4j.spi.LoggerContextFactory;
import org.bson.Document;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Mongo read and write nodes (the Mongo stand-in), Elasticsearch write and read nodes (a node in
 * process, reached over HTTP), HBase write and read nodes (the HBase stand-in, chosen by the test
 * resources' hbase-site.xml).
 */
class ETLNoSqlNodesTest extends ETLDriveTestBase {

	/**
	 * Expected rows shared by the write-and-read-back tests.
	 */
	private static final JSONArray ROWS = JSON.parseArray("[{id:1,name:'a'},{id:2,name:'b'}]");
	private static Node elasticsearch;
	private static int esPort;
	private static LoggerContextFactory loggerContextFactory;

	/** the node logs through Log4j's own contexts: the test JVM's Log4j API goes to SLF4J until then */
	@BeforeAll
	static void startElasticsearch() throws Exception {
		// The current factory is saved so that stopElasticsearch can restore it after the node is
		// closed.
		loggerContextFactory = LogManager.getFactory();
		LogManager.setFactory(new Log4jContextFactory());
		// Stops Elasticsearch from setting Netty's available-processors count, which Netty accepts
		// only once per JVM.
		System.setProperty("es.set.netty.runtime.available.processors", "false");
		esPort = freePort();
		String home = Files.createTempDirectory("etl-es").toString();
		// single-node discovery lets the node become its own master without a cluster bootstrap;
		// transport gets a second free port.
		Settings settings = Settings.builder().put("path.home", home).put("cluster.name", "etl-es").put("node.name", "etl-es").put("network.host", "127.0.0.1")
				.put("http.port", esPort).put("transport.port", freePort()).put("discovery.type", "single-node").build();
		// The anonymous subclass reaches the Node constructor that takes a plugin list;
		// Netty4Plugin provides the HTTP transport the nodes call.
		elasticsearch = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "etl-es"),
				List.of(Netty4Plugin.class), true) {
		};
		elasticsearch.start();
	}

	@AfterAll
	static void stopElasticsearch() throws Exception {
		elasticsearch.close();
		LogManager.setFactory(loggerContextFactory);
	}

	/**
	 * Binds port 0, reads the port the OS chose and closes the socket, so the port is free when
	 * returned; ETLHostDownTest uses it too.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** the source collection is on a Mongo data source of its own (a second Mongo stand-in) */
	@Test
	void rowsWrittenToMongoAreReadBack() {
		// A second in-memory Mongo on its own port, so the source collection lives apart from the
		// main client's database.
		MongoServer other = new MongoServer(new MemoryBackend());
		other.bind("127.0.0.1", 0);
		InetSocketAddress address = other.getLocalAddress();
		dataSource("ds_mongo", "MongoDB", "jdbcUrl", "mongodb://127.0.0.1:" + address.getPort());
		// The write and read steps use ds_mongo. The read keeps only documents with id greater
		// than 1, and the last step copies them to mongo_dst on the main client.
		String processId = flow(step("mongoDbWriteNode", "dbConnId", "ds_mongo", "mongoDbName", "etltest", "tableName", "mongo_src", "writeType", "2",
				"targetDeleteAll", "1", "tableColumns", columns("id*", "name")),
				step("mongoDbReadNode", "dbConnId", "ds_mongo", "mongoDbName", "etltest", "tableName", "mongo_src", "queryFilters", "{id:{$gt:1}}"),
				mongoWrite("mongo_dst", "id*", "name"));
		runRows(processId, "{id:1,name:'a'}", "{id:2,name:'b'}");
		try (MongoClient otherClient = new MongoClient(new ServerAddress(address))) {
			// Both posted rows are in mongo_src on the second server.
			assertEquals(ROWS, mongoRows(otherClient, "mongo_src"));
		} finally {
			other.shutdownNow();
		}
		// The main client has no mongo_src, which shows that the write went to ds_mongo.
		assertEquals(JSON.parseArray("[]"), mongoRows("mongo_src"));
		// Only id 2 passes the read's filter {id:{$gt:1}}.
		assertEquals(JSON.parseArray("[{id:2,name:'b'}]"), mongoRows("mongo_dst"));
	}

	/** documents whose _id is a string or a number, not an ObjectId, are read with it as their id */
	@Test
	void mongoDocumentsWithTheirOwnIdsAreRead() {
		// Inserted straight through the main client, one document with a string _id and one with a
		// number _id.
		mongoClient.getDatabase("etltest").getCollection("mongo_ids").insertMany(List.of(new Document("_id", "a1").append("name", "a"), new Document("_id", 2).append("name", "b")));
		runRows(flow(step("mongoDbReadNode", "dbConnId", "mainClient", "mongoDbName", "etltest", "tableName", "mongo_ids", "queryFilters", "{}"), mongoWrite("mongo_ids_dst", "id*", "name")));
		// Both ids come back as strings and mongoRows sorts them as strings, so '2' comes before
		// 'a1'.
		assertEquals(JSON.parseArray("[{id:'2',name:'b'},{id:'a1',name:'a'}]"), mongoRows("mongo_ids_dst"));
	}

	@Test
	void rowsWrittenToElasticsearchAreReadBack() throws Exception {
		dataSource("ds_es", "Elasticsearch", "jdbcUrl", "127.0.0.1", "port", String.valueOf(esPort));
		runRows(flow(step("elasticWriteNode", "dbConnId", "ds_es", "index", "etl_rows", "tableName", "_doc", "writeType", "1", "tableColumns", columns("id*", "name"))),
				"{id:1,name:'a'}", "{id:2,name:'b'}");
		// A refresh makes the documents just written searchable before the read flow runs.
		HttpURLConnection refresh = (HttpURLConnection) new URL("http://127.0.0.1:" + esPort + "/etl_rows/_refresh").openConnection();
		refresh.setRequestMethod("POST");
		assertEquals(200, refresh.getResponseCode());
		// Empty must and mustNot queries with limit 10 and ascending id give both rows in order.
		runRows(flow(step("elasticReadNode", "dbConnId", "ds_es", "index", "etl_rows", "limit", "10", "sortField", "{id:'asc'}", "mustQuery", "{}",
				"mustNotQuery", "{}"), mongoWrite("es", "id*", "name")));
		assertEquals(ROWS, mongoRows("es"));
		// the designer's index list of the write node
		assertTrue(getText("/rest/etl/process/elasticsearch/indexs?dbConnId=ds_es", login()).getBody().contains("etl_rows"));
	}

	@Test
	void rowsWrittenToHBaseAreReadBack() throws Exception {
		// HBaseConfiguration.create reads the test resources' hbase-site.xml; both tables are
		// created with family cf, the family that the write node's name column uses.
		try (Connection connection = ConnectionFactory.createConnection(HBaseConfiguration.create()); Admin admin = connection.getAdmin()) {
			admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf("etl_rows")).setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf")).build());
			admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf("etl_keys")).setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf")).build());
		}
		// The data source gives the node its ZooKeeper quorum as a property.
		dataSource("ds_hbase", "HBase", "props", "hbase.zookeeper.quorum=127.0.0.1:2181");
		// id is the key column and becomes the row key; name goes to cf:name.
		String processId = flow(step("hbaseWriteNode", "dbConnId", "ds_hbase", "tableName", "etl_rows", "writeType", "2", "tableColumns",
				"[{colId:'id',primaryKey:true},{colId:'name',colfamily:'cf',colume:'name'}]"),
				step("hbaseReadNode", "dbConnId", "ds_hbase", "tableName", "etl_rows", "sqlPageFlag", "2"), mongoWrite("hbase", "rowKey*", "name"));
		runRows(processId, "{id:1,name:'a'}", "{id:2,name:'b'}");
		// The read node gives the row key as the string rowKey, e.g. id 1 becomes '1'.
		assertEquals(JSON.parseArray("[{rowKey:'1',name:'a'},{rowKey:'2',name:'b'}]"), mongoRows("hbase"));
		// two key columns: the row key joins their values
		processId = flow(step("hbaseWriteNode", "dbConnId", "ds_hbase", "tableName", "etl_keys", "writeType", "1", "tableColumns",
				"[{colId:'id',primaryKey:true},{colId:'code',primaryKey:true},{colId:'name',colfamily:'cf',colume:'name'}]"),
				step("hbaseReadNode", "dbConnId", "ds_hbase", "tableName", "etl_keys", "sqlPageFlag", "2"), mongoWrite("hbase_keys", "rowKey*", "name"));
		// With key columns id 1 and code x, the row key is '1,x'.
		runRows(processId, "{id:1,code:'x',name:'a'}");
		assertEquals(JSON.parseArray("[{rowKey:'1,x',name:'a'}]"), mongoRows("hbase_keys"));
	}

	/** an incremental update whose update filter narrows each row's key */
	@Test
	void anUpdateFilterNarrowsEachRowsKey() {
		// targetDeleteAll 0 keeps the collection; updateFilters {kind:'x'} is applied together
		// with each row's id key.
		runRows(flow(step("mongoDbWriteNode", "dbConnId", "mainClient", "mongoDbName", "etltest", "tableName", "mongo_upd", "writeType", "1",
				"targetDeleteAll", "0", "conflictFlag", "1", "updateFilters", "{kind:'x'}", "tableColumns", columns("id*", "kind", "name"))),
				"{id:1,kind:'x',name:'a'}", "{id:2,kind:'x',name:'b'}");
		// Both rows are stored with their kind and name.
		assertEquals(JSON.parseArray("[{id:1,kind:'x',name:'a'},{id:2,kind:'x',name:'b'}]"), mongoRows("mongo_upd"));
	}
}
