package org.apache.rocketmq.client.ext.producer.selector;

/**
 * Stand-in for the queue selector of the RocketMQ client fork that the messaging library was built
 * on: the plain RocketMQ client's SelectMessageQueueByHash (org.apache.rocketmq:rocketmq-client),
 * which sends the messages of one hash argument to one queue.
 */
public class SelectMessageQueueByHash extends org.apache.rocketmq.client.producer.selector.SelectMessageQueueByHash {
}
