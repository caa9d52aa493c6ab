package org.apache.rocketmq.client.ext.producer;

import java.util.concurrent.ExecutorService;

import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * Stand-in for the transactional producer of the RocketMQ client fork that the messaging library
 * was built on. It hands on to a TransactionMQProducer of the plain RocketMQ client
 * (org.apache.rocketmq:rocketmq-client), which answers the broker's checks of unknown
 * transactions through the listener on the executor given. A send stores the message as a half
 * message (with the timeout and, where given, the queue selector of the call), runs the local
 * transaction when the broker took it, and ends the transaction with the state the listener gave.
 */
public class TransactionMQProducer extends DefaultMQProducer {
    private TransactionListener transactionListener;

    public TransactionMQProducer(String producerGroup) {
        super(new org.apache.rocketmq.client.producer.TransactionMQProducer(producerGroup));
    }

    private org.apache.rocketmq.client.producer.TransactionMQProducer transactionProducer() {
        return (org.apache.rocketmq.client.producer.TransactionMQProducer) producer;
    }

    private static org.apache.rocketmq.client.producer.LocalTransactionState toPlain(LocalTransactionState state) {
        return org.apache.rocketmq.client.producer.LocalTransactionState.valueOf(state.name());
    }

    public void setTransactionListener(final TransactionListener listener) {
        this.transactionListener = listener;
        transactionProducer().setTransactionListener(new org.apache.rocketmq.client.producer.TransactionListener() {
            @Override
            public org.apache.rocketmq.client.producer.LocalTransactionState executeLocalTransaction(Message msg, Object arg) {
                return toPlain(listener.executeLocalTransaction(msg, arg));
            }

            @Override
            public org.apache.rocketmq.client.producer.LocalTransactionState checkLocalTransaction(MessageExt msg) {
                return toPlain(listener.checkLocalTransaction(msg));
            }
        });
    }

    public void setExecutorService(ExecutorService executorService) {
        transactionProducer().setExecutorService(executorService);
    }

    public TransactionSendResult sendMessageInTransaction(Message msg, Object arg, long timeout) throws Exception {
        return sendMessageInTransaction(msg, arg, null, null, timeout);
    }

    public TransactionSendResult sendMessageInTransaction(Message msg, Object arg, MessageQueueSelector selector,
            Object selectorArg, long timeout) throws Exception {
        MessageAccessor.putProperty(msg, MessageConst.PROPERTY_TRANSACTION_PREPARED, "true");
        MessageAccessor.putProperty(msg, MessageConst.PROPERTY_PRODUCER_GROUP, producer.getProducerGroup());
        org.apache.rocketmq.client.producer.SendResult half = selector == null
                ? producer.send(msg, timeout) : producer.send(msg, selector, selectorArg, timeout);
        LocalTransactionState state = LocalTransactionState.ROLLBACK_MESSAGE;
        if (half.getSendStatus() == org.apache.rocketmq.client.producer.SendStatus.SEND_OK) {
            // the broker's later checks name the transaction by the message's unique id
            msg.setTransactionId(msg.getProperty(MessageConst.PROPERTY_UNIQ_CLIENT_MESSAGE_ID_KEYIDX));
            state = transactionListener.executeLocalTransaction(msg, arg);
        }
        producer.getDefaultMQProducerImpl().endTransaction(msg, half, toPlain(state), null);
        return new TransactionSendResult(half, state);
    }
}
