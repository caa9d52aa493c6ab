package org.apache.rocketmq.client.ext.consumer.listener;

/**
 * Stand-in for the consume context of the RocketMQ client fork that the messaging library was
 * built on; hands on to the plain RocketMQ client's context (org.apache.rocketmq:rocketmq-client).
 */
public class ConsumeConcurrentlyContext {
    private final org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext context;

    public ConsumeConcurrentlyContext(org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext context) {
        this.context = context;
    }

    /**
     * The broker's delay level of the next delivery of messages to be consumed again; -1 sends
     * them to the dead letter queue.
     */
    public void setDelayLevelWhenNextConsume(int delayLevelWhenNextConsume) {
        context.setDelayLevelWhenNextConsume(delayLevelWhenNextConsume);
    }
}
