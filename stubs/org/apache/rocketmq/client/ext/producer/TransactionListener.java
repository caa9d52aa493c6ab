package org.apache.rocketmq.client.ext.producer;

import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * Stand-in for the transaction listener of the RocketMQ client fork that the messaging library was
 * built on: runs the local transaction of a half message that the broker stored, and answers the
 * broker's later check of a transaction left unknown.
 */
public interface TransactionListener {
    LocalTransactionState executeLocalTransaction(Message msg, Object arg);

    LocalTransactionState checkLocalTransaction(MessageExt msg);
}
