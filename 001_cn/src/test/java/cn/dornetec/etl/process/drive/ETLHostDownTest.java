/*
 * Saves Redis, Kafka, JMS, RabbitMQ, Elasticsearch and RocketMQ data sources that all point at a
 * port with no listener. It then runs each matching write node alone in a one-node flow on a
 * single row, and expects the msg that names T1 as the node that stopped the flow.
 */
package cn.dornetec.etl.process.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

/**
 * Each node whose host is down gives its error result: with exceptionAssert 0 and assertAction 1 the
 * flow stops at it.
 */
class ETLHostDownTest extends ETLDriveTestBase {

	@Test
	void downHostsGiveTheNodesErrorResult() throws Exception {
		// freePort binds and closes a socket, so the port it returns has nothing listening on it.
		String dead = "127.0.0.1:" + ETLNoSqlNodesTest.freePort();
		String deadPort = dead.substring(10);
		dataSource("ds_redis_down", "Redis", "jdbcUrl", dead);
		// max.block.ms=1000 caps how long the Kafka producer blocks waiting for the broker, so
		// this node fails within about a second.
		dataSource("ds_kafka_down", "Kafka", "jdbcUrl", dead, "props", "key.serializer=" + StringSerializer.class.getName() + "\nvalue.serializer="
				+ StringSerializer.class.getName() + "\nmax.block.ms=1000");
		dataSource("ds_jms_down", "JMS", "jdbcUrl", "tcp://" + dead, "jmsType", "ActiveMQ");
		dataSource("ds_rabbit_down", "RabbitMQ", "host", "127.0.0.1", "port", deadPort, "userId", "guest", "password", "guest");
		// Elasticsearch takes only the host in jdbcUrl; the port is its own setting.
		dataSource("ds_es_down", "Elasticsearch", "jdbcUrl", "127.0.0.1", "port", deadPort);
		dataSource("ds_rocketmq_down", "RocketMQ", "mqtype", "selfBuild", "virtualHost", dead, "schemaUserId", "etl_down", "accessKeyId", "-", "accessKeySecret", "-",
				"maxConnectNum", "1000");
		String[][] nodes = { step("redisWriteNode", "dbConnId", "ds_redis_down", "dataType", "string", "key", "k"),
				step("kafkaWriteNode", "dbConnId", "ds_kafka_down", "topic", "t"), step("jmsWriteNode", "dbConnId", "ds_jms_down", "topicType", "queue", "topic", "q"),
				step("rabbitMQWriteNode", "dbConnId", "ds_rabbit_down", "topic", "work", "queue", "q"),
				step("elasticWriteNode", "dbConnId", "ds_es_down", "index", "i", "tableName", "_doc", "writeType", "1", "tableColumns", columns("id*")) };
		// Each node gets its own flow, so it is always T1. Its nodeType is the assertion message,
		// naming the node that failed.
		for (String[] node : nodes) {
			assertEquals("T1:断言失败，终止流程运行!", runRows(flow(node), "{id:1}").getString("msg"), node[0]);
		}
		// The RocketMQ node is checked on its own, with the same expected msg.
		assertEquals("T1:断言失败，终止流程运行!", runRows(flow(step("RocketMqOutputNode", "dbConnId", "ds_rocketmq_down", "topic", "T", "tag", "x")), "{id:1}").getString("msg"));
	}
}
