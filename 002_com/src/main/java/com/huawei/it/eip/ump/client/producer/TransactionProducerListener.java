package com.huawei.it.eip.ump.client.producer;

import com.huawei.it.eip.ump.common.message.Message;

/**
 * Business callbacks for transactional sends. A thrown exception is treated as rollback, and a
 * null return as commit.
 */
public interface TransactionProducerListener {

  /**
   * executeTransaction.
   *
   * @param umpMessage
   * @param bizObject
   * @return
   */
  TransactionState executeTransaction(Message umpMessage, Object bizObject);

  /**
   * check Transaction.
   *
   * @param umpMessage
   * @return
   */
  TransactionState checkTransaction(Message umpMessage);

}
