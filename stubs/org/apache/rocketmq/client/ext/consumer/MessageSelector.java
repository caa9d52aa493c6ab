package org.apache.rocketmq.client.ext.consumer;

/**
 * Stand-in for the SQL message selector of the RocketMQ client fork that the messaging library was
 * built on. Only the fork's MQPushConsumer names it, and the library subscribes by tags alone, so
 * it has no members.
 */
public class MessageSelector {
}
