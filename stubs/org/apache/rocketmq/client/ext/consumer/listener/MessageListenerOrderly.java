package org.apache.rocketmq.client.ext.consumer.listener;

/**
 * Stand-in for the orderly listener of the RocketMQ client fork that the messaging library was
 * built on. Only the fork's MQPushConsumer names it; the library's Consumer registers a concurrent
 * listener alone, so it has no members.
 */
public interface MessageListenerOrderly extends MessageListener {
}
