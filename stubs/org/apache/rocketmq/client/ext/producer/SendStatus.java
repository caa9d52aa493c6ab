package org.apache.rocketmq.client.ext.producer;

/**
 * Stand-in for the send status of the RocketMQ client fork that the messaging library was built
 * on: the plain RocketMQ client's statuses (org.apache.rocketmq:rocketmq-client), by name.
 */
public enum SendStatus {
    SEND_OK,
    FLUSH_DISK_TIMEOUT,
    FLUSH_SLAVE_TIMEOUT,
    SLAVE_NOT_AVAILABLE
}
