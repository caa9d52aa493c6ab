package org.apache.rocketmq.client.ext.consumer.listener;

import java.util.List;

import org.apache.rocketmq.common.message.MessageExt;

/**
 * Stand-in for the concurrent listener of the RocketMQ client fork that the messaging library was
 * built on: takes the messages that the push consumer delivers, and says whether to deliver them
 * again later.
 */
public interface MessageListenerConcurrently extends MessageListener {
    ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context);
}
