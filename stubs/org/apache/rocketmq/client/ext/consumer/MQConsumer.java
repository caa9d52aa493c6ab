package org.apache.rocketmq.client.ext.consumer;

/**
 * Stand-in for the consumer interface of the RocketMQ client fork that the messaging library was
 * built on. Only the fork's MQPushConsumer extends it, and nothing calls through either: the
 * stand-in consumers hand on to the plain RocketMQ client (org.apache.rocketmq:rocketmq-client).
 * So it has no members.
 */
public interface MQConsumer {
}
