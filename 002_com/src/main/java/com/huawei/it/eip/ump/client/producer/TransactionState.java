package com.huawei.it.eip.ump.client.producer;

/**
 * Transaction Message State, the three state is available.
 *
 * When transactionListener execute Transaction or checkTransaction, return one of options.
 */
public enum TransactionState {
  COMMIT_MESSAGE,
  ROLLBACK_MESSAGE,
  UNKNOW,
}
