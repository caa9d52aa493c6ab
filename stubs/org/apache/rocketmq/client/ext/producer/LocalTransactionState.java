package org.apache.rocketmq.client.ext.producer;

/**
 * Stand-in for the local transaction state of the RocketMQ client fork that the messaging library
 * was built on: the plain RocketMQ client's states (org.apache.rocketmq:rocketmq-client), by name.
 */
public enum LocalTransactionState {
    COMMIT_MESSAGE,
    ROLLBACK_MESSAGE,
    UNKNOW
}
