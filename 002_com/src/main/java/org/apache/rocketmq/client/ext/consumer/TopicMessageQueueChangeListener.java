package org.apache.rocketmq.client.ext.consumer;

import java.util.Set;

import org.apache.rocketmq.common.message.MessageQueue;

/**
 * Receives the topic's whole queue set after each change, not only the queues added or removed.
 */
public interface TopicMessageQueueChangeListener {
    /**
     * This method will be invoked in the condition of queue numbers changed,
     * These scenarios occur when the topic is expanded or shrunk.
     *
     * @param topic topic
     * @param messageQueues every message queue of topic
     */
    void onChanged(String topic, Set<MessageQueue> messageQueues);
}
