package org.apache.rocketmq.client.ext.producer;

import org.apache.rocketmq.client.ext.exception.MQClientException;
import org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.common.message.Message;

/**
 * Stand-in for the producer of the RocketMQ client fork that the messaging library was built on.
 * It hands on to a producer of the plain RocketMQ client (org.apache.rocketmq:rocketmq-client),
 * which sends to the brokers that the name server at namesrvAddr names; the fork's login to a UMP
 * connector is not part of it.
 */
public class DefaultMQProducer {
    protected final org.apache.rocketmq.client.producer.DefaultMQProducer producer;

    public DefaultMQProducer(String producerGroup) {
        this(new org.apache.rocketmq.client.producer.DefaultMQProducer(producerGroup));
    }

    protected DefaultMQProducer(org.apache.rocketmq.client.producer.DefaultMQProducer producer) {
        this.producer = producer;
    }

    public void setNamesrvAddr(String namesrvAddr) {
        producer.setNamesrvAddr(namesrvAddr);
    }

    public void setInstanceName(String instanceName) {
        producer.setInstanceName(instanceName);
    }

    public String getInstanceName() {
        return producer.getInstanceName();
    }

    public String getProducerGroup() {
        return producer.getProducerGroup();
    }

    public void setMaxMessageSize(int maxMessageSize) {
        producer.setMaxMessageSize(maxMessageSize);
    }

    public void setCompressMsgBodyOverHowmuch(int compressMsgBodyOverHowmuch) {
        producer.setCompressMsgBodyOverHowmuch(compressMsgBodyOverHowmuch);
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        producer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }

    public String buildMQClientId() {
        return producer.buildMQClientId();
    }

    public DefaultMQProducerImpl getDefaultMQProducerImpl() {
        return producer.getDefaultMQProducerImpl();
    }

    public void start() throws MQClientException {
        try {
            producer.start();
        } catch (org.apache.rocketmq.client.exception.MQClientException e) {
            throw MQClientException.wrap(e);
        }
    }

    public void shutdown() {
        producer.shutdown();
    }

    /**
     * Sends a message, or a batch (org.apache.rocketmq.common.message.MessageBatch with its encoded
     * body), to a queue that the client chooses.
     */
    public SendResult send(Message msg, long timeout) throws Exception {
        return new SendResult(producer.send(msg, timeout));
    }

    public SendResult send(Message msg, MessageQueueSelector selector, Object arg, long timeout) throws Exception {
        return new SendResult(producer.send(msg, selector, arg, timeout));
    }
}
