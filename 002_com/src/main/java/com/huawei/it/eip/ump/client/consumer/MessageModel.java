package com.huawei.it.eip.ump.client.consumer;

/**
 * CLUSTERING shares a topic's queues among the instances of a group; BROADCASTING gives every
 * instance all messages.
 */
public enum MessageModel {
    CLUSTERING,
    BROADCASTING
}
