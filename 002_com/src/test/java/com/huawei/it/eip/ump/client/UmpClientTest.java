/*
 * Exercises the producers and consumers end to end against servers that UmpTestServers starts once
 * for the whole class. Each test creates its own topic, so messages from one test never reach
 * another. Every client started through start or started is recorded and shut down after the test.
 * pullAll polls the queues until enough messages have arrived. The assertions then check bodies,
 * ids, tags and properties, as well as the errors that start and send raise on bad settings or bad
 * messages.
 */
package com.huawei.it.eip.ump.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.it.eip.ump.client.consumer.ConsumeStatus;
import com.huawei.it.eip.ump.client.consumer.Consumer;
import com.huawei.it.eip.ump.client.consumer.DelayTime;
import com.huawei.it.eip.ump.client.consumer.PullConsumer;
import com.huawei.it.eip.ump.client.consumer.UmpMessageQueue;
import com.huawei.it.eip.ump.client.consumer.UmpPullResult;
import com.huawei.it.eip.ump.client.producer.BatchProducer;
import com.huawei.it.eip.ump.client.producer.Producer;
import com.huawei.it.eip.ump.client.producer.SendBatchResult;
import com.huawei.it.eip.ump.client.producer.SendResult;
import com.huawei.it.eip.ump.client.producer.TransactionProducer;
import com.huawei.it.eip.ump.client.producer.TransactionProducerListener;
import com.huawei.it.eip.ump.client.producer.TransactionSendResult;
import com.huawei.it.eip.ump.client.producer.TransactionState;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.message.MessageBatch;
import com.huawei.it.eip.ump.common.util.DigestUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.exception.MQClientException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The clients against the RocketMQ name server and broker in process (UmpTestServers).
 */
class UmpClientTest {
    /**
     * Every client started by start or started, in start order. JUnit makes a new test instance
     * per method by default, so each test begins with an empty list.
     */
    private final List<AbstractClient> clients = new ArrayList<>();

    @BeforeAll
    static void startServers() throws Exception {
        // Repeated calls return at once while the broker runs, so the servers are shared by every
        // test in the class.
        UmpTestServers.start();
    }

    @AfterAll
    static void stopServers() {
        UmpTestServers.stop();
    }

    @AfterEach
    void shutdownClients() throws UmpException {
        // This also reaches clients whose start threw, because start records a client before
        // starting it.
        for (AbstractClient client : clients) {
            client.shutdown();
        }
    }

    /**
     * The client is added before start is called, so a client that fails to start is still shut
     * down after the test.
     */
    private <T extends AbstractClient> T start(T client) throws UmpException {
        clients.add(client);
        client.start();
        return client;
    }

    /**
     * Sets the connector, topic, appId and secret through UmpTestServers.configure, then starts
     * and records the client.
     */
    private <T extends AbstractClient> T started(T client, String topic) throws UmpException {
        return start(UmpTestServers.configure(client, topic));
    }

    /**
     * tags may be null; several tests send untagged messages this way.
     */
    private static Message message(String businessId, String body, String tags) {
        Message message = new Message(businessId, body.getBytes(UTF_8));
        message.setTags(tags);
        return message;
    }

    /**
     * Bodies are decoded as UTF-8, matching how message() encodes them.
     */
    private static List<String> bodies(List<Message> messages) {
        return messages.stream().map(m -> new String(m.getBody(), UTF_8)).collect(Collectors.toList());
    }

    /** pulls every queue of the consumer's topic from its start until `expected` messages came, or 5 s passed */
    private static List<Message> pullAll(PullConsumer consumer, int expected) throws Exception {
        // Each round pulls every queue once from its last next offset. Messages are collected
        // until at least `expected` have arrived or 5 s have passed, so the list can hold more
        // than expected, or fewer.
        List<Message> found = new ArrayList<>();
        // Queues start at offset 0, so a new consumer also sees messages sent earlier in the same
        // test; batchProducerSendsABatch relies on this.
        Map<UmpMessageQueue, Long> offsets = new HashMap<>();
        long deadline = System.currentTimeMillis() + 5000;
        while (found.size() < expected && System.currentTimeMillis() < deadline) {
            for (UmpMessageQueue queue : consumer.fetchSubscribeMessageQueues()) {
                UmpPullResult result = consumer.pull(queue, offsets.getOrDefault(queue, 0L));
                offsets.put(queue, result.getNextBeginOffset());
                found.addAll(result.getMsgFoundList());
            }
            // A 100 ms pause between rounds keeps an empty queue from being polled in a tight
            // loop.
            Thread.sleep(100);
        }
        return found;
    }

    @Test
    void producerSendsWithTagAndKey() throws Exception {
        // The broker creates no topics by itself, so each test creates its topic before sending.
        UmpTestServers.createTopic("T_SEND");
        Producer producer = started(new Producer(), "T_SEND");
        Message message = message("key-1", "hello", "TagA");
        SendResult result = producer.send(message);
        assertTrue(result.isSuccess());
        assertEquals("key-1", result.getBusinessId());
        assertNotNull(result.getMessageId());
        // The send writes the message id into the Message itself, and the result carries the same
        // id.
        assertEquals(message.getMessageId(), result.getMessageId());
    }

    @Test
    void batchProducerSendsABatch() throws Exception {
        UmpTestServers.createTopic("T_BATCH");
        BatchProducer producer = started(new BatchProducer(), "T_BATCH");
        List<MessageBatch> batches = producer.generateBatchList(Arrays.asList(
                message("b0", "batch 0", "TagA"), message("b1", "batch 1", "TagA"), message("b2", "batch 2", "TagA")));
        // Three small messages fit into a single batch.
        assertEquals(1, batches.size());
        SendBatchResult result = producer.sendBatch(batches.get(0));
        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("b0", "b1", "b2"), result.getBusinessIds());
        List<Message> delivered = pullAll(started(new PullConsumer(), "T_BATCH"), 3);
        assertEquals(Arrays.asList("batch 0", "batch 1", "batch 2"), bodies(delivered));

        // Two 1 MiB bodies are split into two batches, as the next assertion checks.
        byte[] big = new byte[1024 * 1024];
        List<MessageBatch> two = producer.generateBatchList(Arrays.asList(new Message("big0", big), new Message("big1", big)));
        assertEquals(2, two.size());
        // Only the second batch is sent, so the topic now holds 3 + 1 = 4 messages, and the fresh
        // PullConsumer reads all four from offset 0.
        assertTrue(producer.sendBatch(two.get(1)).isSuccess());
        Message second = pullAll(started(new PullConsumer(), "T_BATCH"), 4).stream()
                .filter(m -> "big1".equals(m.getBusinessId())).findFirst().get();
        // A message delivered from a batch carries that batch's id as its batchMessageId.
        assertEquals(two.get(1).getMessageId(), second.getBatchMessageId());
    }

    @Test
    void transactionDeliversTheCommittedMessageOnly() throws Exception {
        UmpTestServers.createTopic("T_TX");
        // The producer is configured but not yet started, because start refuses a
        // TransactionProducer without a listener (see startRefusesMissingSettings).
        TransactionProducer producer = UmpTestServers.configure(new TransactionProducer(), "T_TX");
        producer.setTransactionListener(new TransactionProducerListener() {
            @Override
            public TransactionState executeTransaction(Message message, Object bizObject) {
                // The bizObject passed to sendInTransaction is the outcome, so each send chooses
                // its own commit or rollback.
                return (TransactionState) bizObject;
            }

            @Override
            public TransactionState checkTransaction(Message message) {
                // Any transaction the broker checks back on is rolled back.
                return TransactionState.ROLLBACK_MESSAGE;
            }
        });
        start(producer);
        TransactionSendResult rolledBack = producer.sendInTransaction(message("r", "rolled back", null), TransactionState.ROLLBACK_MESSAGE);
        TransactionSendResult committed = producer.sendInTransaction(message("c", "committed", null), TransactionState.COMMIT_MESSAGE);
        assertEquals(TransactionState.ROLLBACK_MESSAGE, rolledBack.getTransactionState());
        assertEquals(TransactionState.COMMIT_MESSAGE, committed.getTransactionState());
        assertTrue(committed.isSuccess());
        // pullAll waits for 2 messages, but only the committed one is ever delivered. It therefore
        // runs its full 5 s and returns one body.
        assertEquals(Arrays.asList("committed"), bodies(pullAll(started(new PullConsumer(), "T_TX"), 2)));
    }

    @Test
    void consumerReceivesItsTagInOrder() throws Exception {
        UmpTestServers.createTopic("T_ORDER");
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        Consumer consumer = UmpTestServers.configure(new Consumer(), "T_ORDER");
        consumer.setTags("TagA");
        consumer.setConsumeThreadMin(1);
        // A single consume thread, so the messages of the group are handled one at a time.
        consumer.setConsumeThreadMax(1);
        consumer.subscribe(message -> {
            received.add(message);
            return ConsumeStatus.CONSUME_SUCCESS;
        });
        consumer.setConsumeThreadMin(0);
        // start rejects a minimum of zero consume threads. This call bypasses start(), so the
        // refused consumer is recorded only when it is started again below.
        assertThrows(UmpException.class, consumer::start);
        consumer.setConsumeThreadMin(1);
        start(consumer);
        Producer producer = started(new Producer(), "T_ORDER");
        for (int i = 0; i < 5; i++) {
            // The third message (i = 2) is tagged TagB, so the TagA subscriber gets four messages:
            // m0, m1, m3 and m4.
            Message message = message("k" + i, "m" + i, i == 2 ? "TagB" : "TagA");
            // All five messages share one group id.
            message.setMessageGroupId("order-1");
            producer.send(message);
        }
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each poll waits up to 30 s for the next delivery.
            messages.add(received.poll(30, TimeUnit.SECONDS));
        }
        // Deliveries arrive in send order, with the TagB message skipped.
        assertEquals(Arrays.asList("m0", "m1", "m3", "m4"), bodies(messages));
        assertEquals("k4", messages.get(3).getBusinessId());
        assertEquals("TagA", messages.get(3).getTags());
        assertEquals("order-1", messages.get(3).getMessageGroupId());
    }

    @Test
    void pullConsumerPullsFromItsQueues() throws Exception {
        UmpTestServers.createTopic("T_PULL");
        Producer producer = UmpTestServers.configure(new Producer(), "T_PULL");
        // The producer's client ip comes back on the message as the client_ip_address property.
        producer.setClientIp("10.1.2.3");
        start(producer);
        for (int i = 0; i < 3; i++) {
            producer.send(message("p" + i, "pull " + i, null));
        }
        PullConsumer consumer = started(new PullConsumer(), "T_PULL");
        // createTopic makes four queues.
        assertEquals(4, consumer.fetchSubscribeMessageQueues().size());
        List<Message> pulled = pullAll(consumer, 3);
        assertEquals("10.1.2.3", pulled.get(0).getProperty("client_ip_address"));
        List<String> bodies = bodies(pulled);
        // The messages are spread over four queues and pulled queue by queue, so their order is
        // not the send order; sorting makes the comparison exact.
        bodies.sort(null);
        assertEquals(Arrays.asList("pull 0", "pull 1", "pull 2"), bodies);
    }

    /** the name servers: an unreachable one, then one naming the connectors and the file service */
    @Test
    void largeBodyGoesThroughTheFileService() throws Exception {
        UmpTestServers.createTopic("T_LARGE");
        Producer producer = UmpTestServers.configure(new Producer(), "T_LARGE");
        // With no connector urls, the producer must ask the UMP name servers for its connectors.
        // The first address listed is unreachable; the second is the stub.
        producer.setUmpConnectorUrls(null);
        producer.setUmpNamesrvUrls(UmpTestServers.deadAddr + ";" + UmpTestServers.umpNamesrvAddr);
        start(producer);
        // The stub lists the dead address with send count 9 and the RocketMQ name server with 1,
        // and the producer orders them with the name server first.
        assertEquals(UmpTestServers.namesrvAddr + ";" + UmpTestServers.deadAddr, producer.getConnectorUrl());
        // The body is one byte over 2 MiB.
        byte[] body = new byte[2 * 1024 * 1024 + 1];
        Arrays.fill(body, (byte) 'x');
        // 0xFF never occurs in UTF-8, so the body is plainly binary, and the byte comparisons
        // below check that it comes back unchanged.
        body[0] = (byte) 0xFF;
        Message big = new Message("big", body);
        assertTrue(producer.send(big).isSuccess());
        // The file service stores the uploaded body under the SHA-256 hex of its bytes.
        assertArrayEquals(body, UmpTestServers.files.get(DigestUtils.sha256AsHex(body)));
        // sent once more, as after a failed send, the message still delivers its uploaded body
        assertTrue(producer.send(big).isSuccess());
        List<Message> delivered = pullAll(started(new PullConsumer(), "T_LARGE"), 2);
        // Both sends are delivered, each with the full body restored.
        assertEquals(2, delivered.size());
        for (Message received : delivered) {
            assertArrayEquals(body, received.getBody());
            // The received message no longer carries the UmpLargeBodySize property.
            assertNull(received.getProperty("UmpLargeBodySize"));
        }
    }

    @Test
    void sendingToATopicTheBrokerLacksFails() throws Exception {
        // T_MISSING is never created and the broker does not create topics, so routing fails.
        Producer producer = started(new Producer(), "T_MISSING");
        UmpException e = assertThrows(UmpException.class, () -> producer.send(message("x", "x", null)));
        // The RocketMQ client exception is kept as the cause of the UmpException.
        assertTrue(e.getCause() instanceof MQClientException);
        assertTrue(e.getCause().getMessage().contains("No route info of this topic"));
    }

    @Test
    void failedMessageComesAgainOnTheDelayLadder() throws Exception {
        UmpTestServers.createTopic("T_RETRY");
        // The retry topic is named %RETRY% plus the appId "app1", an underscore and the topic. It
        // must be created by hand as well.
        UmpTestServers.createTopic("%RETRY%app1_T_RETRY");
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        Consumer consumer = UmpTestServers.configure(new Consumer(), "T_RETRY");
        // A one-step delay ladder: one retry after one second.
        consumer.setDelayTimeArray(new DelayTime[] {DelayTime.SECOND_1});
        consumer.subscribe(message -> {
            received.add(message);
            if (message.getReconsumeTimes() == 0) {
                // Throwing on the first delivery (reconsumeTimes 0) counts as a failed consume, so
                // the message comes again with reconsumeTimes 1 and then succeeds.
                throw new IllegalStateException("the first try fails");
            }
            return ConsumeStatus.CONSUME_SUCCESS;
        });
        start(consumer);
        started(new Producer(), "T_RETRY").send(message("again", "again", null));
        assertEquals(0, received.poll(30, TimeUnit.SECONDS).getReconsumeTimes());
        Message second = received.poll(30, TimeUnit.SECONDS);
        assertEquals(1, second.getReconsumeTimes());
        assertEquals("again", second.getBusinessId());
    }

    @Test
    void startRefusesMissingSettings() throws Exception {
        Producer refused = new Producer();
        // A bare Producer has neither name server urls nor connector urls.
        assertEquals("umpNamesrvUrls or umpConnectorUrls is required.",
                assertThrows(UmpException.class, refused::start).getMessage());
        // Shutting down a producer that never started does not throw.
        refused.shutdown();
        assertEquals("messageListener is required.",
                assertThrows(UmpException.class, () -> UmpTestServers.configure(new Consumer(), "T").start()).getMessage());
        assertEquals("transactionListener is required.",
                assertThrows(UmpException.class, () -> UmpTestServers.configure(new TransactionProducer(), "T").start()).getMessage());
    }

    @Test
    void producersRefuseInvalidMessages() throws Exception {
        UmpTestServers.createTopic("T_CHECK");
        Producer producer = UmpTestServers.configure(new Producer(), "T_CHECK");
        // Restricts this producer to TagA; the TagB send below is refused.
        producer.setTags("TagA");
        start(producer);
        // An empty body is refused.
        assertEquals("Message body is required.",
                assertThrows(UmpException.class, () -> producer.send(message("e", "", "TagA"))).getMessage());
        assertTrue(assertThrows(UmpException.class, () -> producer.send(message("t", "t", "TagB"))).getMessage()
                .startsWith("Message tag[TagB] must be contained"));
        Message spaced = message("g", "g", "TagA");
        spaced.setMessageGroupId("a b");
        // A messageGroupId containing a space is refused.
        assertTrue(assertThrows(UmpException.class, () -> producer.send(spaced)).getMessage().startsWith("messageGroupId"));
        assertEquals("Producer is not started.",
                assertThrows(UmpException.class, () -> new Producer().send(message("n", "n", null))).getMessage());

        TransactionProducer transactionProducer = new TransactionProducer();
        // A plain send is refused by a TransactionProducer, here one that was never started.
        assertThrows(UmpException.class, () -> transactionProducer.send(message("s", "s", null)));
        Message immune = message("i", "i", null);
        immune.setTransactionCheckImmunitySeconds(5);
        // A transactionCheckImmunitySeconds of 5 is refused by sendInTransaction.
        assertTrue(assertThrows(UmpException.class, () -> transactionProducer.sendInTransaction(immune, null)).getMessage()
                .startsWith("transactionCheckImmunitySeconds"));
    }
}
