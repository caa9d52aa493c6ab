package org.apache.rocketmq.client.ext.consumer;

/**
 * Stand-in for the pull status of the RocketMQ client fork that the messaging library was built
 * on: the plain RocketMQ client's statuses (org.apache.rocketmq:rocketmq-client), by name.
 */
public enum PullStatus {
    FOUND,
    NO_NEW_MSG,
    NO_MATCHED_MSG,
    OFFSET_ILLEGAL
}
