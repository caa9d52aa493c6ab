package com.huawei.it.eip.ump.client.consumer;

/**
 * What a MessageListener answers for a message.
 */
public enum ConsumeStatus {
    CONSUME_SUCCESS,
    RECONSUME_LATER
}
