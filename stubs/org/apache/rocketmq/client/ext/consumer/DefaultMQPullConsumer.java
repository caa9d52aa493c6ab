package org.apache.rocketmq.client.ext.consumer;

import java.util.Set;

import org.apache.rocketmq.client.ext.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;

/**
 * Stand-in for the pull consumer of the RocketMQ client fork that the messaging library was built
 * on. It hands on to a pull consumer of the plain RocketMQ client
 * (org.apache.rocketmq:rocketmq-client), which reads the queues of the brokers that the name server
 * at namesrvAddr names; the fork's login to a UMP connector is not part of it.
 */
public class DefaultMQPullConsumer {
    private final org.apache.rocketmq.client.consumer.DefaultMQPullConsumer consumer;

    public DefaultMQPullConsumer(String consumerGroup) {
        this.consumer = new org.apache.rocketmq.client.consumer.DefaultMQPullConsumer(consumerGroup);
    }

    public void setNamesrvAddr(String namesrvAddr) {
        consumer.setNamesrvAddr(namesrvAddr);
    }

    public void setInstanceName(String instanceName) {
        consumer.setInstanceName(instanceName);
    }

    public String getInstanceName() {
        return consumer.getInstanceName();
    }

    public String getConsumerGroup() {
        return consumer.getConsumerGroup();
    }

    public void setMessageModel(MessageModel messageModel) {
        consumer.setMessageModel(messageModel);
    }

    /**
     * The topic takes part in the rebalance, whose outcome goes to the listener.
     */
    public void registerMessageQueueListener(String topic, MessageQueueListener listener) {
        consumer.registerMessageQueueListener(topic, listener);
    }

    public String buildMQClientId() {
        return consumer.buildMQClientId();
    }

    public void start() throws MQClientException {
        try {
            consumer.start();
        } catch (org.apache.rocketmq.client.exception.MQClientException e) {
            throw MQClientException.wrap(e);
        }
    }

    public void shutdown() {
        consumer.shutdown();
    }

    public PullResult pull(MessageQueue mq, String subExpression, long offset, int maxNums, long timeout)
            throws Exception {
        return new PullResult(consumer.pull(mq, subExpression, offset, maxNums, timeout));
    }

    public Set<MessageQueue> fetchMessageQueuesInBalance(String topic) throws Exception {
        return consumer.fetchMessageQueuesInBalance(topic);
    }

    public Set<MessageQueue> fetchSubscribeMessageQueues(String topic) throws Exception {
        return consumer.fetchSubscribeMessageQueues(topic);
    }

    public long searchOffset(MessageQueue mq, long timestamp) throws Exception {
        return consumer.searchOffset(mq, timestamp);
    }

    public long maxOffset(MessageQueue mq) throws Exception {
        return consumer.maxOffset(mq);
    }

    public long minOffset(MessageQueue mq) throws Exception {
        return consumer.minOffset(mq);
    }

    public void updateConsumeOffset(MessageQueue mq, long offset) throws Exception {
        consumer.updateConsumeOffset(mq, offset);
    }
}
