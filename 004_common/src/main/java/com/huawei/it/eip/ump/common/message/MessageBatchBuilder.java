/*
 * Splits a collection of client messages into size-limited batches. Each message is validated,
 * converted to a RocketMQ message tagged with the current batch id, and encoded once to measure
 * its size. A running total decides when the open batch is closed and a new one started, and every
 * batch gets the same properties map.
 */
package com.huawei.it.eip.ump.common.message;

import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageClientIDSetter;
import org.apache.rocketmq.common.message.MessageDecoder;

public class MessageBatchBuilder
{
    public static List<MessageBatch> generateBatchList(String appId, String topicName, String configTags,
            String clientIp, long sizeLimit, Collection<Message> messages, Map<String, String> properties)
            throws UmpException
    {
        // These checks run only with JVM assertions enabled; without them an empty collection
        // yields an empty list.
        assert messages != null;
        assert messages.size() > 0;
        List<MessageBatch> messageBatchList = new ArrayList<>();
        List<Message> messageList = new ArrayList<>();
        List<org.apache.rocketmq.common.message.Message> mqMessageList = new ArrayList<>();
        List<String> messageIds = new ArrayList<>();
        List<String> businessIds = new ArrayList<>();
        long totalSize = 0L;
        String batchMessageId = CommonUtils.generateUuid();
        for (Message message : messages)
        {
            // A failure here aborts the whole call with no batches returned, though earlier
            // messages have already had a missing message id filled in by the converter.
            if (message.getBody() == null || message.getBody().length == 0)
            {
                throw new UmpException("Message body is required : " + message);
            }
            if (message.getDelayTimeLevel() > 0)
            {
                throw new UmpException(
                        "TimeDelayLevel is not supported for batching: " + message);
            }
            if (!CommonUtils.verifyTags(configTags, message.getTags()))
            {
                String errorMessage = String.format(Locale.ROOT,
                        "Message tag[%s] must be contained in producer's tags[%s].", message.getTags(),configTags);
                throw new UmpException(errorMessage);
            }
            // Conversion assigns a message id to the client message when it has none, so the id
            // collected below is the filled-in one.
            org.apache.rocketmq.common.message.Message mqMessage = MessageConverter.toMqMessage(message, appId, topicName, clientIp);
            MessageClientIDSetter.setUniqID(mqMessage);
            MessageAccessor.putProperty(mqMessage, "batch_message_id", batchMessageId);
            byte[] bytes = MessageDecoder.encodeMessage(mqMessage);
            
            totalSize += bytes.length;
            // Example with a limit of 100 and encoded sizes 40, 50 and 30: totals run 40, 90, then
            // 120, so the first two form one batch and the third opens a new one with the total
            // reset to 30. A first message over the limit still forms a batch alone, since only a
            // non-empty batch is closed.
            if (totalSize > sizeLimit && CommonUtils.isNotEmpty(messageList))
            {
                totalSize = bytes.length;
                MessageBatch messageBatch = new MessageBatch(messageList, mqMessageList);
                messageBatch.setMessageId(batchMessageId);
                messageBatch.setProperties(properties);
                messageBatch.setMessageIds(messageIds);
                messageBatch.setBusinessIds(businessIds);
                messageBatch.setBatchMsgNums(messageList.size());
                messageBatchList.add(messageBatch);
                messageList = new ArrayList<>();
                mqMessageList = new ArrayList<>();
                messageIds = new ArrayList<>();
                businessIds = new ArrayList<>();
                batchMessageId = CommonUtils.generateUuid();
                // This message was tagged with the old batch id before the size check, so it is
                // retagged with the id of the batch it now opens.
                MessageAccessor.putProperty(mqMessage, "batch_message_id", batchMessageId);
            }
            messageIds.add(message.getMessageId());
            businessIds.add(message.getBusinessId());
            messageList.add(message);
            mqMessageList.add(mqMessage);
        }
        // Closes the last open batch, which holds at least the final message whenever the loop
        // ran.
        if (CommonUtils.isNotEmpty(messageList))
        {
            MessageBatch messageBatch = new MessageBatch(messageList, mqMessageList);
            messageBatch.setMessageId(batchMessageId);
            messageBatch.setProperties(properties);
            messageBatch.setMessageIds(messageIds);
            messageBatch.setBusinessIds(businessIds);
            messageBatch.setBatchMsgNums(messageList.size());
            messageBatchList.add(messageBatch);
        }
        return messageBatchList;
    }
}
