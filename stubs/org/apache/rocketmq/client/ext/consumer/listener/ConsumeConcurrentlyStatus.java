package org.apache.rocketmq.client.ext.consumer.listener;

/**
 * Stand-in for the consume status of the RocketMQ client fork that the messaging library was
 * built on: the plain RocketMQ client's statuses (org.apache.rocketmq:rocketmq-client), by name.
 */
public enum ConsumeConcurrentlyStatus {
    CONSUME_SUCCESS,
    RECONSUME_LATER
}
