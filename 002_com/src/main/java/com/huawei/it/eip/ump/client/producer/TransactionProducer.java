/*
 * Wraps a RocketMQ transactional producer so that messages can be sent only through
 * sendInTransaction. That method validates the message, marks it as transactional and routes it
 * either by default queue selection or by its message group id. An anonymous listener built in
 * instanceMQProducer bridges the broker's callbacks, local execution and later state checks, to
 * the configured TransactionProducerListener, converting each RocketMQ message back into a Message
 * first. Every callback outcome is reported as a JSON log record sent one-way with request code
 * 919. The check pool fields are read only when instanceMQProducer builds the underlying producer.
 */
package com.huawei.it.eip.ump.client.producer;

import com.alibaba.fastjson.JSON;
import com.huawei.it.eip.ump.common.constant.UmpConstants;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.log.LogOperateType;
import com.huawei.it.eip.ump.common.log.MessageLogBo;
import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.util.CommonUtils;
import com.huawei.it.eip.ump.common.util.LogUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.ext.producer.DefaultMQProducer;
import org.apache.rocketmq.client.ext.producer.LocalTransactionState;
import org.apache.rocketmq.client.ext.producer.SendStatus;
import org.apache.rocketmq.client.ext.producer.TransactionListener;
import org.apache.rocketmq.client.ext.producer.TransactionMQProducer;
import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;

public class TransactionProducer extends Producer {

  /**
   * Target of both proxy callbacks; checkConfig rejects a null value, and a callback arriving
   * while it is null would throw and be turned into a rollback.
   */
  private TransactionProducerListener transactionListener;
  private int checkThreadPoolMinSize = 4;
  private int checkThreadPoolMaxSize = 4;
  /**
   * With the defaults the check pool is 4 fixed threads plus a queue of 2000, so a 2005th pending
   * check is refused by the executor's default rejection policy.
   */
  private int checkRequestHoldMax = 2000;


  public TransactionProducer() {
    clientName = "TransactionProducer";
  }


  /**
   * TransactionProducer do not support send(),use sendInTransaction instead.
   *
   * @param message
   * @return
   * @throws UmpException
   */
  @Override
  public SendResult send(Message message) throws UmpException {
    // Every plain send overload fails unconditionally, so no message can skip the validation and
    // transaction marking in sendInTransaction.
    throw new UmpException("TransactionProducer only  support sendInTransaction method");
  }

  /**
   * TransactionProducer do not support send(),use sendInTransaction instead.
   *
   * @param message
   * @param timeoutMillis
   * @return
   * @throws UmpException
   */
  @Override
  public SendResult send(Message message, long timeoutMillis) throws UmpException {
    throw new UmpException("TransactionProducer only  support sendInTransaction method");
  }

  /**
   * TransactionProducer do not support send(),use sendInTransaction instead.
   *
   * @param message
   * @param hashObject
   * @return
   * @throws UmpException
   */
  @Override
  public SendResult send(Message message, Object hashObject) throws UmpException {
    throw new UmpException("TransactionProducer only  support sendInTransaction method");
  }


  /**
   * Send message in transaction.
   *
   * @param message
   * @param bizObject
   * @return
   * @throws UmpException
   */
  public TransactionSendResult sendInTransaction(Message message, Object bizObject)
      throws UmpException {

    // Uses the producer's configured sendMsgTimeout as the timeout.
    return sendInTransaction(message, bizObject, this.sendMsgTimeout);
  }


  /**
   * Send message in transaction.
   *
   * @param message
   * @param bizObject
   * @param timeoutMillis
   * @return
   * @throws UmpException
   */
  public TransactionSendResult sendInTransaction(Message message, Object bizObject,
      long timeoutMillis) throws UmpException {
    // The timeout can only be raised: with sendMsgTimeout 3000, a caller value of 1000 becomes
    // 3000, while 5000 stays 5000.
    if (timeoutMillis < this.sendMsgTimeout) {
      timeoutMillis = this.sendMsgTimeout;
    }

    //Verify message body.
    if (message.getBody() == null || message.getBody().length == 0) {
      throw new UmpException("Message body is required.");
    }

    if (!CommonUtils.verifyTags(fixClientConfig.getTags(), message.getTags())) {
      String errorMessage = String
          .format(Locale.ROOT, "Message tag[%s] must be contained in producer's tags[%s].",
              message.getTags(), fixClientConfig.getTags());
      throw new UmpException(errorMessage);
    }

    if (!verifyMessageGroupId(message.getMessageGroupId())) {
      throw new UmpException(
          "messageGroupId should contains printable characters only (but no space), and max length is 128.");
    }
    // Zero or negative means the value is unset and passes this check; 1 to 5 and anything above
    // 300 are rejected, so 5 throws, 6 passes and 301 throws.
    if ((message.getTransactionCheckImmunitySeconds() > 300) || (
        (message.getTransactionCheckImmunitySeconds() > 0) && (
            message.getTransactionCheckImmunitySeconds() < 6))) {
      throw new UmpException("transactionCheckImmunitySeconds value illegal should 6~300 seconds");
    }

    // All message validation runs first, so an invalid message is reported even when the producer
    // is not started.
    if (defaultMQProducer == null) {
      throw new UmpException("Producer is not started.");
    }

    processMessageBeforeSend(message);

    // The cast relies on defaultMQProducer having been built by instanceMQProducer below, which
    // returns a TransactionMQProducer.
    TransactionMQProducer producer = (TransactionMQProducer) defaultMQProducer;

    try {
      org.apache.rocketmq.client.ext.producer.TransactionSendResult transactionSendResult = null;
      MessageExt msg = this.toMqMessage(message);

      // The immunity property is added only for positive values, matching the unset meaning used
      // in the validation above.
      MessageAccessor.putProperty(msg, "ump_transaction", "true");
      if (message.getTransactionCheckImmunitySeconds() > 0) {
        MessageAccessor.putProperty(msg, "CHECK_IMMUNITY_TIME_IN_SECONDS",
            String.valueOf(message.getTransactionCheckImmunitySeconds()));
      }
      // Without a group id RocketMQ picks the queue; with one, selectMessageQueueByHash is given
      // the group id as its selection argument.
      if (CommonUtils.isEmpty(message.getMessageGroupId())) {
        transactionSendResult = producer.sendMessageInTransaction(msg, bizObject, timeoutMillis);
      } else {
        transactionSendResult = producer
            .sendMessageInTransaction(msg, bizObject, selectMessageQueueByHash,
                message.getMessageGroupId(), timeoutMillis);
      }

      TransactionSendResult result = new TransactionSendResult();
      result.setMessageId(message.getMessageId());
      result.setBusinessId(message.getBusinessId());
      // SLAVE_NOT_AVAILABLE counts as acknowledged; any other non-OK status still returns a
      // result, but with success false and no exception.
      boolean isAck = (transactionSendResult.getSendStatus() == SendStatus.SEND_OK) || (
          transactionSendResult.getSendStatus() == SendStatus.SLAVE_NOT_AVAILABLE);
      result.setSuccess(isAck);
      result.setTransactionState(
          transactionStateConvert(transactionSendResult.getLocalTransactionState()));
      return result;

    } catch (Throwable e) {
      // The failure counter is shared and never reset here, so the channel is reset on every
      // resetChannelPeriodTimes-th failure; with a period of 10 that is failures 10, 20, 30.
      // Validation errors thrown before the try are not counted.
      if (sendFailedCounter.incrementAndGet() % resetChannelPeriodTimes == 0) {
        resetCurrentChannel();
        LOGGER.warn("Reset the current channel, failed count: {}.", sendFailedCounter.get());
      }
      throw new UmpException(e);
    }
  }


  private TransactionState transactionStateConvert(
      LocalTransactionState localTransactionState) {
    switch (localTransactionState) {
      case COMMIT_MESSAGE:
        return TransactionState.COMMIT_MESSAGE;
      case ROLLBACK_MESSAGE:
        return TransactionState.ROLLBACK_MESSAGE;
      case UNKNOW:
        return TransactionState.UNKNOW;
      default:
        // Any state other than the three known ones is treated as a rollback.
        return TransactionState.ROLLBACK_MESSAGE;
    }
  }


  @Override
  protected DefaultMQProducer instanceMQProducer(String producerGroup) {
    // Both callbacks share getLocalTransactionState and differ only in the initial log type and
    // which listener method they call.
    TransactionListener proxyTransactionListener = new TransactionListener() {

      @Override
      public LocalTransactionState executeLocalTransaction(
          final org.apache.rocketmq.common.message.Message msg, final Object arg) {
        // Relies on the RocketMQ client passing a MessageExt here, since toUmpMessage and the
        // logging need its extended fields.
        final MessageExt msgExt = (MessageExt) msg;
        return getLocalTransactionState(msgExt, LogOperateType.COMMIT_MESSAGE,
            new Callable<TransactionState>() {
              public TransactionState call() throws Exception {
                return transactionListener
                    .executeTransaction(toUmpMessage(msgExt), arg);
              }
            });

      }

      @Override
      public LocalTransactionState checkLocalTransaction(final MessageExt msgExt) {
        // CHECK_COMMIT_MESSAGE as the initial type makes sendLogMessage log the CHECK_ variant of
        // whatever state is returned.
        return getLocalTransactionState(msgExt, LogOperateType.CHECK_COMMIT_MESSAGE,
            new Callable<TransactionState>() {
              public TransactionState call() throws Exception {
                return transactionListener
                    .checkTransaction(toUmpMessage(msgExt));
              }
            });
      }
    };

    TransactionMQProducer result = new TransactionMQProducer(producerGroup);
    result.setTransactionListener(proxyTransactionListener);
    LinkedBlockingQueue<Runnable> checkRequestQueue = new LinkedBlockingQueue<Runnable>(
        this.checkRequestHoldMax);
    // The 60-second keep-alive applies only to threads above the core size, so with min equal to
    // max, as in the defaults, no thread ever times out.
    ExecutorService checkExecutor = new ThreadPoolExecutor(this.checkThreadPoolMinSize,
        this.checkThreadPoolMaxSize, 1000 * 60, TimeUnit.MILLISECONDS, checkRequestQueue);
    result.setExecutorService(checkExecutor);

    return result;
  }

  /**
   * callback the Business to get transaction state.
   *
   * @param msgExt
   * @param initOperateType
   * @param transactionStateCallable
   * @return
   */
  private LocalTransactionState getLocalTransactionState(MessageExt msgExt,
      LogOperateType initOperateType, Callable<TransactionState> transactionStateCallable) {
    // Commit is the starting value, so a listener that returns COMMIT_MESSAGE, or even null, leads
    // to a commit. Only ROLLBACK_MESSAGE, UNKNOW or a thrown exception change the outcome.
    TransactionState transactionState = TransactionState.COMMIT_MESSAGE;
    LocalTransactionState state = LocalTransactionState.COMMIT_MESSAGE;
    LogOperateType logOperateType = LogOperateType.COMMIT_MESSAGE;
    long start = System.currentTimeMillis();
    try {
      transactionState = transactionStateCallable.call();
    } catch (Throwable e) {
      // A listener exception forces a rollback rather than letting the broker see an error.
      transactionState = TransactionState.ROLLBACK_MESSAGE;
      LOGGER.error(e.getMessage(), e);
    } finally {
      if (TransactionState.ROLLBACK_MESSAGE == transactionState) {
        logOperateType = LogOperateType.ROLLBACK_MESSAGE;
        state = LocalTransactionState.ROLLBACK_MESSAGE;
      } else if (TransactionState.UNKNOW == transactionState) {
        logOperateType = LogOperateType.TS_UNKNOW;
        state = LocalTransactionState.UNKNOW;
      }
      // Runs in finally so that every outcome, including a caught exception, is logged before the
      // state is returned.
      sendLogMessage(msgExt, logOperateType, start, initOperateType);
    }

    return state;
  }


  /**
   * Send Message Log.
   *
   * @param messageExt
   * @param logOperateType
   * @param startTime
   * @param initOperateType
   */
  private void sendLogMessage(MessageExt messageExt, LogOperateType logOperateType, long startTime,
      LogOperateType initOperateType) {
    try {
      // On the check path, outcomes are renamed, e.g. UNKNOW becomes CHECK_TS_UNKNOW and a
      // rollback becomes CHECK_ROLLBACK_MESSAGE; on the execute path the type passes through
      // unchanged.
      if (initOperateType == LogOperateType.CHECK_COMMIT_MESSAGE) {
        if (logOperateType == LogOperateType.TS_UNKNOW) {
          logOperateType = LogOperateType.CHECK_TS_UNKNOW;
        } else if (logOperateType == LogOperateType.COMMIT_MESSAGE) {
          logOperateType = LogOperateType.CHECK_COMMIT_MESSAGE;
        } else {
          logOperateType = LogOperateType.CHECK_ROLLBACK_MESSAGE;
        }
      }
      Map<String, String> headerProps = CommonUtils.mapCoppy(messageExt.getProperties());
      headerProps.put("app_id", fixClientConfig.getAppId());
      headerProps.put("client_ip_address", fixClientConfig.getClientIp());
      headerProps.put("producer_group",
          this.defaultMQProducer.getProducerGroup());
      headerProps
          .put("producer_instance", this.defaultMQProducer.getInstanceName());
      // A null body is logged with length 0.
      int bodyLength = messageExt.getBody() == null ? 0 : messageExt.getBody().length;
      MessageLogBo messageLogBo = LogUtils
          .toLogBo(headerProps, messageExt.getMsgId(), messageExt.getTopic(), logOperateType,
              this.getConnectorIp(), bodyLength);
      // Cost covers the listener call plus the log preparation up to this point, measured from the
      // start taken before the callable ran.
      messageLogBo.setCostMillis(System.currentTimeMillis() - startTime);
      RemotingCommand request = RemotingCommand
          .createRequestCommand(919, null);
      request.setBody(JSON.toJSONString(messageLogBo).getBytes());
      // One-way send with no reply, and any exception is caught below, so logging can never change
      // the transaction state already decided.
      this.remotingClient.invokeOneway(null, request, UmpConstants.TIMEOUT_MILLIS);
    } catch (Exception e) {
      LOGGER.error("Failed to send log message.", e);
    }
  }


  /**
   * Must be set before startup, since checkConfig fails without it.
   */
  public void setTransactionListener(TransactionProducerListener transactionListener) {
    this.transactionListener = transactionListener;
  }


  /**
   * The three pool setters only affect an executor created by a later instanceMQProducer call; a
   * running pool keeps the sizes it was built with.
   */
  public void setCheckThreadPoolMinSize(int checkThreadPoolMinSize) {
    this.checkThreadPoolMinSize = checkThreadPoolMinSize;
  }


  public void setCheckThreadPoolMaxSize(int checkThreadPoolMaxSize) {
    this.checkThreadPoolMaxSize = checkThreadPoolMaxSize;
  }


  public void setCheckRequestHoldMax(int checkRequestHoldMax) {
    this.checkRequestHoldMax = checkRequestHoldMax;
  }

  @Override
  protected void checkConfig() throws UmpException {
    // The parent's configuration checks run before the listener requirement is added.
    super.checkConfig();

    if (transactionListener == null) {
      throw new UmpException("transactionListener is required.");
    }
  }

}
