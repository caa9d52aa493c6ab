package org.apache.rocketmq.client.ext.producer;

/**
 * Stand-in for the transactional send result of the RocketMQ client fork that the messaging
 * library was built on: the half message's send result and the state its local transaction ended
 * in.
 */
public class TransactionSendResult extends SendResult {
    private final LocalTransactionState localTransactionState;

    public TransactionSendResult(org.apache.rocketmq.client.producer.SendResult result, LocalTransactionState state) {
        super(result);
        this.localTransactionState = state;
    }

    public LocalTransactionState getLocalTransactionState() {
        return localTransactionState;
    }
}
