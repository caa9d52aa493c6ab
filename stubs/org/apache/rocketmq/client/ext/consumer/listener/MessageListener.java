package org.apache.rocketmq.client.ext.consumer.listener;

/**
 * Stand-in for the listener root type of the RocketMQ client fork that the messaging library was
 * built on; the listeners that a push consumer takes extend it.
 */
public interface MessageListener {
}
