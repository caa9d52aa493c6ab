package cn.dornetec.etl.process.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.huawei.it.eip.ump.client.UmpTestServers;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Kafka (in-process broker), JMS (embedded ActiveMQ), RabbitMQ (the rabbitmq-server that .ci/run
 * starts) and RocketMQ (in-process name server and broker) write nodes, and the Kafka read node.
 */
class ETLQueueNodesTest extends ETLDriveTestBase {

	private static final JSONArray ROWS = JSON.parseArray("[{id:1,name:'a'},{id:2,name:'b'}]");
	private static EmbeddedKafkaBroker kafka;
	private static BrokerService activemq;

	@BeforeAll
	static void brokers() throws Exception {
		// One broker with one partition for topic etl.rows, which is created up front.
		kafka = new EmbeddedKafkaBroker(1, false, 1, "etl.rows");
		// afterPropertiesSet is what starts the embedded broker.
		kafka.afterPropertiesSet();
		activemq = new BrokerService();
		// No persistence and no JMX: the broker lives only in memory for this class.
		activemq.setPersistent(false);
		activemq.setUseJmx(false);
		// Port 0 lets the OS choose; getPublishableConnectString below gives the real tcp address.
		TransportConnector connector = activemq.addConnector("tcp://127.0.0.1:0");
		activemq.start();
		// Kept as a system property so that the JMS data source and the test's own JmsTemplate use
		// the same address.
		System.setProperty("test.activemq.url", connector.getPublishableConnectString());
		UmpTestServers.start();
		// The topic is created before the flow's RocketMQ node sends to it.
		UmpTestServers.createTopic("ETL_ROWS");
	}

	@AfterAll
	static void stopBrokers() throws Exception {
		UmpTestServers.stop();
		activemq.stop();
		kafka.destroy();
	}

	@Test
	void rowsWrittenToKafkaAreReadBack() {
		// Producer and consumer properties are newline-separated. auto.offset.reset=earliest lets
		// the read node get messages written before it subscribed.
		dataSource("ds_kafka", "Kafka", "jdbcUrl", kafka.getBrokersAsString(), "props",
				"key.serializer=" + StringSerializer.class.getName() + "\nvalue.serializer=" + StringSerializer.class.getName() + "\nauto.offset.reset=earliest");
		String processId = flow(step("kafkaWriteNode", "dbConnId", "ds_kafka", "topic", "etl.rows"), step("kafkaReadNode", "dbConnId", "ds_kafka", "topic", "etl.rows"),
				mongoWrite("kafka", "id*", "name"));
		runRows(processId, "{id:1,name:'a'}", "{id:2,name:'b'}");
		assertEquals(ROWS, mongoRows("kafka"));
	}

	@Test
	void rowsAreSentToJmsRabbitMqAndRocketMq() throws Exception {
		dataSource("ds_jms", "JMS", "jdbcUrl", System.getProperty("test.activemq.url"), "jmsType", "ActiveMQ");
		// The RabbitMQ client's default port and the guest account.
		dataSource("ds_rabbit", "RabbitMQ", "host", "127.0.0.1", "port", "5672", "userId", "guest", "password", "guest");
		dataSource("ds_rocketmq", "RocketMQ", "mqtype", "selfBuild", "virtualHost", UmpTestServers.namesrvAddr, "schemaUserId", "etl_producer", "accessKeyId", "-",
				"accessKeySecret", "-", "maxConnectNum", "3000");
		// With jsonPath $.data, JMS and RocketMQ each get the whole row array in one message,
		// while RabbitMQ gets one message per row, as the checks below show.
		String processId = flow(step("jmsWriteNode", "dbConnId", "ds_jms", "topicType", "queue", "topic", "etl.rows", "jsonPath", "$.data"),
				step("rabbitMQWriteNode", "dbConnId", "ds_rabbit", "topic", "work", "queue", "etl.rows", "jsonPath", "$.data"),
				step("RocketMqOutputNode", "dbConnId", "ds_rocketmq", "topic", "ETL_ROWS", "tag", "rows", "jsonPath", "$.data"));
		assertEquals("结束", runRows(processId, "{id:1,name:'a'}", "{id:2,name:'b'}").getString("msg"));

		JmsTemplate jms = new JmsTemplate(new ActiveMQConnectionFactory(System.getProperty("test.activemq.url")));
		// receive waits at most five seconds for the message.
		jms.setReceiveTimeout(5000);
		assertEquals(ROWS, JSON.parseArray(((TextMessage) jms.receive("etl.rows")).getText()));

		// The defaults of ConnectionFactory are localhost:5672 with guest/guest, matching
		// ds_rabbit.
		ConnectionFactory factory = new ConnectionFactory();
		try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
			List<Object> rows = new ArrayList<Object>();
			// basicGet with auto-ack drains the queue until it answers null; each body is one row.
			for (GetResponse response = channel.basicGet("etl.rows", true); response != null; response = channel.basicGet("etl.rows", true)) {
				rows.add(JSON.parse(new String(response.getBody(), StandardCharsets.UTF_8)));
			}
			assertEquals(ROWS, rows);
		}

		DefaultLitePullConsumer consumer = new DefaultLitePullConsumer("etl_test_consumer");
		consumer.setNamesrvAddr(UmpTestServers.namesrvAddr);
		// Reads from the first offset, so the message sent before this consumer started is still
		// seen.
		consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
		consumer.subscribe("ETL_ROWS", "*");
		consumer.start();
		try {
			List<MessageExt> messages = new ArrayList<MessageExt>();
			// Polls for up to 20 × 500 ms, about ten seconds, and stops as soon as a message
			// arrives.
			for (int i = 0; i < 20 && messages.isEmpty(); i++) {
				messages.addAll(consumer.poll(500));
			}
			// The first message's body is the whole row array.
			assertEquals(ROWS, JSON.parseArray(new String(messages.get(0).getBody(), StandardCharsets.UTF_8)));
		} finally {
			consumer.shutdown();
		}
	}
}
