/*
 * Groups several messages into one Message so a batch can be sent as a single unit. It holds two
 * parallel lists that MessageBatchBuilder fills together, the client messages and their RocketMQ
 * conversions, plus the ids of each member. No body is stored; it is encoded from the RocketMQ
 * list on every getBody call.
 */
package com.huawei.it.eip.ump.common.message;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.apache.rocketmq.common.message.MessageDecoder;

public class MessageBatch extends Message implements Serializable, Iterable<Message>
{
    private static final long serialVersionUID = 621335151046335557L;
    
    private final List<Message> messages;
    
    private final List<org.apache.rocketmq.common.message.Message> mqMessages;
    
    private List<String> messageIds;
    
    private List<String> businessIds;
    
    private int batchMsgNums;
    
    /**
     * Protected, so batches come from MessageBatchBuilder in this package; both lists are kept by
     * reference.
     */
    protected MessageBatch(final List<Message> messages, final List<org.apache.rocketmq.common.message.Message> mqMessages)
    {
        this.messages = messages;
        this.mqMessages = mqMessages;
    }
    
    /**
     * Encodes each RocketMQ message, in list order, into one byte array with
     * MessageDecoder.encodeMessages.
     */
    public byte[] encode()
    {
        return MessageDecoder.encodeMessages(mqMessages);
    }
    
    public List<Message> getMessages()
    {
        return messages;
    }
    
    protected List<org.apache.rocketmq.common.message.Message> getMqMessages()
    {
        return this.mqMessages;
    }
    
    public List<String> getMessageIds()
    {
        return messageIds;
    }
    
    public List<String> getBusinessIds()
    {
        return businessIds;
    }
    
    public void setMessageIds(List<String> messageIds)
    {
        this.messageIds = messageIds;
    }
    
    public void setBusinessIds(List<String> businessIds)
    {
        this.businessIds = businessIds;
    }
    
    @Override
    public Iterator<Message> iterator()
    {
        return messages.iterator();
    }
    
    public int getBatchMsgNums()
    {
        return batchMsgNums;
    }
    
    public void setBatchMsgNums(int batchMsgNums)
    {
        this.batchMsgNums = batchMsgNums;
    }
    
    /**
     * Overrides the plain body so converters see the encoded batch; each call encodes again.
     */
    @Override
    public byte[] getBody()
    {
        return encode();
    }
    
}
