/*
 * Builds RocketMQ messages from client messages, either one at a time or for a whole batch. Both
 * paths go through setMqMessageProperties, which assigns a missing message id, builds the property
 * map with fixed system keys, and copies topic, flag, tags, body and delay level.
 */
package com.huawei.it.eip.ump.common.message;

import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageExt;

public class MessageConverter
{
    /**
     * Without context, app_id and client_ip_address are stored with null values and the topic is
     * left null.
     */
    public static MessageExt toMqMessage(final Message umpMessage) throws UmpException
    {
        MessageExt mqMessage = new MessageExt();
        return (MessageExt) setMqMessageProperties(mqMessage, umpMessage, null, null, null);
    }
    
    public static MessageExt toMqMessage(final Message umpMessage, String appId, String topic, String clientIp)
            throws UmpException
    {
        MessageExt mqMessage = new MessageExt();
        return (MessageExt) setMqMessageProperties(mqMessage, umpMessage, appId, topic, clientIp);
    }
    
    /**
     * The fixed keys are put after the message's own properties, so they replace any same-named
     * entries; the optional keys are added only when their source value is non-empty.
     */
    private static org.apache.rocketmq.common.message.Message setMqMessageProperties(
            org.apache.rocketmq.common.message.Message mqMessage, Message umpMessage, String appId, String topic,
            String clientIp)
    {
        if (CommonUtils.isEmpty(umpMessage.getMessageId()))
        {
            umpMessage.setMessageId(CommonUtils.generateUuid());
        }
        
        Map<String, String> properties = null;
        if (!CommonUtils.isEmpty(umpMessage.getProperties()))
        {
            properties = CommonUtils.mapCoppy(umpMessage.getProperties());
        }
        else
        {
            properties = new HashMap<>();
        }
        properties.put("app_id", appId);
        properties.put("client_ip_address", clientIp);
        properties.put("message_id", umpMessage.getMessageId());
        if (!CommonUtils.isEmpty(umpMessage.getBusinessId()))
        {
            properties.put("business_id", umpMessage.getBusinessId());
        }
        if (!CommonUtils.isEmpty(umpMessage.getDestinationDc()))
        {
            properties.put("sys_destination_dc", umpMessage.getDestinationDc());
        }
        if (!CommonUtils.isEmpty(umpMessage.getDestinationZone()))
        {
            properties.put("sys_destination_zone", umpMessage.getDestinationZone());
        }
        if (!CommonUtils.isEmpty(umpMessage.getMessageGroupId()))
        {
            properties.put("ump_message_group_id", umpMessage.getMessageGroupId());
        }
        MessageAccessor.setProperties(mqMessage, properties);
        mqMessage.setTopic(topic);
        mqMessage.setFlag(umpMessage.getFlag());
        // Null tags are stored as an empty string.
        mqMessage.setTags(umpMessage.getTags() == null ? "" : umpMessage.getTags());
        mqMessage.setBody(umpMessage.getBody());
        mqMessage.setDelayTimeLevel(umpMessage.getDelayTimeLevel());
        return mqMessage;
    }
    
    /**
     * The batch itself is passed as the client message, so its body comes from
     * MessageBatch.getBody, the encoded member messages, and its message_id is the batch id that
     * MessageBatchBuilder set.
     */
    public static org.apache.rocketmq.common.message.MessageBatch toMqMessageBatch(final MessageBatch umpMessageBatch,
            String appId, String topic, String clientIp) throws UmpException
    {
        org.apache.rocketmq.common.message.MessageBatch mqMessageBatch = org.apache.rocketmq.common.message.MessageBatch.generateFromList(umpMessageBatch.getMqMessages());
        setMqMessageProperties(mqMessageBatch, umpMessageBatch, appId, topic, clientIp);
        // Added after setMqMessageProperties, because that call installs a new property map that
        // would replace an earlier entry.
        MessageAccessor.putProperty(mqMessageBatch, "batch_msg_nums", String.valueOf(umpMessageBatch.getBatchMsgNums()));
        return mqMessageBatch;
    }
    
}
