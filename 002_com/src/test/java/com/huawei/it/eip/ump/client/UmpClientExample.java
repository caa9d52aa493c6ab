package com.huawei.it.eip.ump.client;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.huawei.it.eip.ump.client.consumer.ConsumeStatus;
import com.huawei.it.eip.ump.client.consumer.Consumer;
import com.huawei.it.eip.ump.client.producer.Producer;
import com.huawei.it.eip.ump.common.message.Message;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * The messaging library at work: a Producer sends three messages to a topic and a Consumer
 * receives them, against the RocketMQ name server and broker that UmpTestServers starts in this
 * process. Run from the repository root (the broker needs the two packages opened on Java 17):
 * MAVEN_OPTS="--add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED"
 * mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.huawei.it.eip.ump.client.UmpClientExample
 */
public class UmpClientExample {

    public static void main(String[] args) throws Exception {
        UmpTestServers.start();
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        UmpTestServers.createTopic("ExampleTopic");

        CountDownLatch received = new CountDownLatch(3);
        Consumer consumer = UmpTestServers.configure(new Consumer(), "ExampleTopic");
        consumer.subscribe(message -> {
            System.out.println("received " + message.getBusinessId() + " [" + message.getTags() + "]: "
                    + new String(message.getBody(), UTF_8));
            received.countDown();
            return ConsumeStatus.CONSUME_SUCCESS;
        });
        consumer.start();

        Producer producer = UmpTestServers.configure(new Producer(), "ExampleTopic");
        producer.start();
        for (int i = 1; i <= 3; i++) {
            Message message = new Message("order-" + i, ("hello " + i).getBytes(UTF_8));
            message.setTags("TagA");
            System.out.println("sent " + producer.send(message));
        }

        System.out.println(received.await(30, TimeUnit.SECONDS) ? "all received" : "not all received");
        producer.shutdown();
        consumer.shutdown();
        UmpTestServers.stop();
    }
}
