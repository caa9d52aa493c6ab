/*
 * Sends a group of messages as one RocketMQ batch, reusing Producer's started check, failure
 * counter and channel reset. generateBatchList splits a message collection into batches no larger
 * than batchMaxSizeLimit, and sendBatch sends one of them. A batch whose body still exceeds that
 * limit is not sent as a batch: only its first message goes through Producer.send, tagged with the
 * batch ID and message count. Either way the result carries the batch's message and business IDs
 * with a single success flag.
 */
package com.huawei.it.eip.ump.client.producer;

import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.message.MessageBatch;
import com.huawei.it.eip.ump.common.message.MessageBatchBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.rocketmq.client.ext.producer.SendStatus;

public class BatchProducer extends Producer {

    /**
     * Computed once when the object is built, as 85% of maxMessageSize truncated to a long; for
     * example 4194304 gives 3565158. A later change to maxMessageSize leaves this value as it was.
     */
    private long batchMaxSizeLimit = (long) (maxMessageSize * 0.85);

    public BatchProducer() {
        this.clientName = "BatchProducer";
    }

    public SendBatchResult sendBatch(MessageBatch messageBatch) throws UmpException {
        return sendBatch(messageBatch, sendMsgTimeout);
    }

    public SendBatchResult sendBatch(MessageBatch messageBatch, long timeoutMillis) throws UmpException {
        // Timeouts below sendMsgTimeout are raised to it: with sendMsgTimeout 3000, a request of
        // 1000 waits 3000 ms, while 5000 is kept.
        timeoutMillis = timeoutMillis < sendMsgTimeout ? sendMsgTimeout : timeoutMillis;

        if (defaultMQProducer == null) {
            throw new UmpException("Producer is not started.");
        }

        // Null means the batch body is within the limit; otherwise the single-message path has
        // already sent, and its result is returned as is.
        SendBatchResult sendResult= tryProcessLargeMessageBatch(messageBatch, timeoutMillis);

        if (sendResult != null) {
            return sendResult;
        }

        try {
            org.apache.rocketmq.client.ext.producer.SendResult result = null;
            result = defaultMQProducer.send(toMqMessageBatch(messageBatch), timeoutMillis);

            if (SendStatus.SEND_OK == result.getSendStatus() || SendStatus.SLAVE_NOT_AVAILABLE == result.getSendStatus()) {
                sendResult = buildBatchResult(messageBatch, true);
            } else {
                sendResult = buildBatchResult(messageBatch, false);
            }

        } catch (Throwable e) {
            // Failures share Producer's counter, so single sends and batch sends together decide
            // when the channel is reset.
            if (sendFailedCounter.incrementAndGet() % resetChannelPeriodTimes == 0L) {
                this.resetCurrentChannel();
                LOGGER.warn("Reset the current channel, failed count: {}.", sendFailedCounter.get());
            }
            throw new UmpException(e);
        }
        return sendResult;
    }

    /**
     * 分批间消息列表拆分为消息批
     *
     * @param messages 消息列表
     * @return 消息批列表
     * @throws UmpException e
     */
    public List<MessageBatch> generateBatchList(Collection<Message> messages) throws UmpException {
        return MessageBatchBuilder.generateBatchList(getAppId(),
                getTopic(),
                fixClientConfig.getTags(),
                fixClientConfig.getClientIp(),
                batchMaxSizeLimit,
                messages,
                null);
    }

    /**
     * 分批间消息列表拆分为消息批
     *
     * @param messages         消息列表
     * @param batchAttachments 附属属性
     * @return 消息批列表
     * @throws UmpException e
     */
    public List<MessageBatch> generateBatchList(Collection<Message> messages, Map<String, String> batchAttachments) throws UmpException {
        return MessageBatchBuilder.generateBatchList(getAppId(),
                getTopic(),
                fixClientConfig.getTags(),
                fixClientConfig.getClientIp(),
                batchMaxSizeLimit,
                messages,
                batchAttachments);
    }

    /**
     * Every ID in the result comes from the batch, not from the broker reply, so results for sent
     * and failed batches differ only in the flag.
     */
    private SendBatchResult buildBatchResult(MessageBatch messageBatch, boolean isSuccess) {
        SendBatchResult sendResult = new SendBatchResult();
        sendResult.setMessageId(messageBatch.getMessageId());
        sendResult.setBusinessId(messageBatch.getBusinessId());

        sendResult.setSuccess(isSuccess);

        sendResult.setMessageIds(messageBatch.getMessageIds());
        sendResult.setBusinessIds(messageBatch.getBusinessIds());

        return sendResult;
    }

    private SendBatchResult tryProcessLargeMessageBatch(MessageBatch messageBatch, long timeoutMillis) throws UmpException {
        // The message goes through Producer.send, so tag and group ID checks and the large-body
        // upload apply to it, and the two properties tie it back to the batch.
        if (messageBatch.getBody().length > batchMaxSizeLimit) {
            // 发送单条,并特殊处理
            Message message = messageBatch.getMessages().get(0);
            message.setProperty("batch_message_id", messageBatch.getMessageId());
            message.setProperty("batch_msg_nums", String.valueOf(messageBatch.getBatchMsgNums()));
            // The first message takes the batch's ID so the returned result and the sent message
            // share one message ID.
            message.setMessageId(messageBatch.getMessageId());

            SendResult sendResult = send(message, timeoutMillis);
            return buildBatchResult(messageBatch, sendResult.isSuccess());
        }

        return null;
    }

}
