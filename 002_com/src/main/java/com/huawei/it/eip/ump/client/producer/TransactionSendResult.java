package com.huawei.it.eip.ump.client.producer;

/**
 * Outcome of a transactional send, with the state the local transaction ended in.
 */
public class TransactionSendResult extends SendResult {
    private TransactionState transactionState;

    public TransactionState getTransactionState() {
        return transactionState;
    }

    public void setTransactionState(TransactionState transactionState) {
        this.transactionState = transactionState;
    }
}
