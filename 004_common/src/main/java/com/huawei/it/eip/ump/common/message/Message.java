/*
 * Holds one message as the client API sees it: a business id, a byte body, tags, routing fields,
 * timestamps, delivery settings and a free-form string property map. The property map is created
 * lazily by the first write or lookup through the property helpers, so it stays null until then
 * and getProperties may return null. MessageConverter reads these fields to build the RocketMQ
 * message and writes a generated message id back when none is set. MessageBatch subclasses it to
 * stand for a whole batch.
 */
package com.huawei.it.eip.ump.common.message;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Message implements Serializable
{
    private static final long serialVersionUID = -3828762958364822773L;
    private String tags;
    private String businessId;
    private String messageId;
    private String messageGroupId;
    private int flag;
    
    /**
     * Null until setProperty, putProperty or getProperty first runs or setProperties installs a
     * map; setProperties can also put null back.
     */
    private Map<String, String> properties;
    private byte[] body;
    private long bornTimestamp;
    private long storeTimestamp;
    private String destinationDc;
    private String destinationZone;
    /**
     * Only values above zero count as delayed: MessageBatchBuilder rejects such messages for
     * batching, and MessageConverter copies the value to the RocketMQ message unchanged.
     */
    private int delayTimeLevel;
    
    private int reconsumeTimes;
    
    private String receiptHandle;
    
    /**
     * Starts at -1 rather than 0, so a value that was never set reads -1.
     */
    private int transactionCheckImmunitySeconds = -1;
    
    private String batchMessageId;
    
    public Message()
    {
    }
    
    /**
     * Keeps the given array reference, so later changes to that array show up in this message.
     */
    public Message(String businessId, byte[] body)
    {
        this.businessId = businessId;
        this.body = body;
    }
    
    /**
     * Does nothing when no property was ever set, and creates no map.
     */
    public void clearProperty(String name)
    {
        if (null != this.properties)
        {
            this.properties.remove(name);
        }
    }
    
    public void setProperty(String name, String value)
    {
        if (null == this.properties)
        {
            this.properties = new HashMap<>();
        }
        
        this.properties.put(name, value);
    }
    
    /**
     * Even a read creates an empty map when none exists, so after this call getProperties returns
     * a non-null map; a missing name yields null.
     */
    public String getProperty(String name)
    {
        if (null == this.properties)
        {
            this.properties = new HashMap<>();
        }
        
        return this.properties.get(name);
    }
    
    public int getFlag()
    {
        return flag;
    }
    
    public void setFlag(int flag)
    {
        this.flag = flag;
    }
    
    public String getBusinessId()
    {
        return businessId;
    }
    
    public void setBusinessId(String businessId)
    {
        this.businessId = businessId;
    }
    
    public byte[] getBody()
    {
        return body;
    }
    
    public void setBody(byte[] body)
    {
        this.body = body;
    }
    
    /**
     * Returns the live map, or null if no property helper has run yet, so callers must check for
     * null.
     */
    public Map<String, String> getProperties()
    {
        return properties;
    }
    
    public void setProperties(Map<String, String> properties)
    {
        this.properties = properties;
    }
    
    public String getMessageId()
    {
        return messageId;
    }
    
    public String getMessageGroupId()
    {
        return messageGroupId;
    }
    
    public void setMessageGroupId(String messageGroupId)
    {
        this.messageGroupId = messageGroupId;
    }
    
    /**
     * If left empty, MessageConverter fills this with a generated UUID during conversion, which
     * changes this message.
     */
    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }
    
    public String getTags()
    {
        return tags;
    }
    
    public void setTags(String tags)
    {
        this.tags = tags;
    }
    
    public long getBornTimestamp()
    {
        return bornTimestamp;
    }
    
    public void setBornTimestamp(long bornTimestamp)
    {
        this.bornTimestamp = bornTimestamp;
    }
    
    public long getStoreTimestamp()
    {
        return storeTimestamp;
    }
    
    public void setStoreTimestamp(long storeTimestamp)
    {
        this.storeTimestamp = storeTimestamp;
    }
    
    public String getDestinationDc()
    {
        return destinationDc;
    }
    
    public void setDestinationDc(String destinationDc)
    {
        this.destinationDc = destinationDc;
    }
    
    public String getDestinationZone()
    {
        return destinationZone;
    }
    
    public void setDestinationZone(String destinationZone)
    {
        this.destinationZone = destinationZone;
    }
    
    public int getDelayTimeLevel()
    {
        return delayTimeLevel;
    }
    
    public void setDelayTimeLevel(int delayTimeLevel)
    {
        this.delayTimeLevel = delayTimeLevel;
    }
    
    public String getReceiptHandle()
    {
        return receiptHandle;
    }
    
    public void setReceiptHandle(String receiptHandle)
    {
        this.receiptHandle = receiptHandle;
    }
    
    public int getTransactionCheckImmunitySeconds()
    {
        return transactionCheckImmunitySeconds;
    }
    
    public void setTransactionCheckImmunitySeconds(int transactionCheckImmunitySeconds)
    {
        this.transactionCheckImmunitySeconds = transactionCheckImmunitySeconds;
    }
    
    public int getReconsumeTimes()
    {
        return reconsumeTimes;
    }
    
    public void setReconsumeTimes(int reconsumeTimes)
    {
        this.reconsumeTimes = reconsumeTimes;
    }
    
    /**
     * Package-private twin of setProperty with the same lazy map creation.
     */
    void putProperty(final String name, final String value)
    {
        if (null == this.properties)
        {
            this.properties = new HashMap<>();
        }
        
        this.properties.put(name, value);
    }
    
    public String getBatchMessageId()
    {
        return batchMessageId;
    }
    
    public void setBatchMessageId(String batchMessageId)
    {
        this.batchMessageId = batchMessageId;
    }
    
    @Override
    public String toString()
    {
        // Prints the body as a bracketed list of signed byte values through Arrays.toString, or
        // null when there is no body, so the string grows with the body size.
        return "Message{" + "tags='" + tags + '\'' + ", businessId='" + businessId + '\'' + ", messageId='"
                + messageId + '\'' + ", messageGroupId='" + messageGroupId + '\'' + ", flag=" + flag + ", properties="
                + properties + ", body=" + Arrays.toString(body) + ", bornTimestamp=" + bornTimestamp
                + ", storeTimestamp=" + storeTimestamp + ", destinationDc='" + destinationDc + '\''
                + ", destinationZone='" + destinationZone + '\'' + ", delayTimeLevel=" + delayTimeLevel
                + ", reconsumeTimes=" + reconsumeTimes + ", receiptHandle='" + receiptHandle + '\''
                + ", transactionCheckImmunitySeconds=" + transactionCheckImmunitySeconds + ", batchMessageId='"
                + batchMessageId + '\'' + '}';
    }
}
