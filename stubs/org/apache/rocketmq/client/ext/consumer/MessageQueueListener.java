package org.apache.rocketmq.client.ext.consumer;

/**
 * Stand-in for the queue listener of the RocketMQ client fork that the messaging library was built
 * on: the plain RocketMQ client's MessageQueueListener (org.apache.rocketmq:rocketmq-client),
 * told of the topic's queues and of those that the rebalance gave this consumer.
 */
public interface MessageQueueListener extends org.apache.rocketmq.client.consumer.MessageQueueListener {
}
