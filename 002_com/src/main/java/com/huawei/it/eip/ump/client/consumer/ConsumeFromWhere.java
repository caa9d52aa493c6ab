package com.huawei.it.eip.ump.client.consumer;

/**
 * Where a new consumer group starts in each queue: the first stored message, the end, or the
 * consumer's consumeTimestamp.
 */
public enum ConsumeFromWhere {
    CONSUME_FROM_LAST_OFFSET,
    CONSUME_FROM_FIRST_OFFSET,
    CONSUME_FROM_TIMESTAMP
}
