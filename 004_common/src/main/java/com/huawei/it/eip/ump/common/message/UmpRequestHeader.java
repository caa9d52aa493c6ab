/*
 * Carries the sender and target fields of a RocketMQ remoting command as a CommandCustomHeader,
 * which the remoting layer encodes into and decodes from the command's string extension fields by
 * field name. businessId, messageGroupId and msgBornTime have getters but no setters here, so they
 * are filled only by that reflective decoding and are otherwise null.
 */
package com.huawei.it.eip.ump.common.message;

import org.apache.rocketmq.remoting.CommandCustomHeader;
import org.apache.rocketmq.remoting.exception.RemotingCommandException;

/**
 * Header of a client's remoting command to the connector: who sends (app, client, account) and
 * for which topic and tags. The client's login sends it, and the message log reads it back.
 */
public class UmpRequestHeader implements CommandCustomHeader
{
    private String appId;
    
    private String topic;
    
    private String tags;
    
    private String clientIp;
    
    private String clientName;
    
    private String messageId;
    
    private String businessId;
    
    private String messageGroupId;
    
    /**
     * Kept as a String like every other field, since the header travels as string key-value pairs.
     */
    private String msgBornTime;
    
    /**
     * Together with appId, the fields the login fills to identify the sending client; checkFields
     * does not require any of them, so each may arrive null.
     */
    private String account;
    
    private String enterprise;
    
    public String getAppId()
    {
        return appId;
    }
    
    public void setAppId(String appId)
    {
        this.appId = appId;
    }
    
    public String getTopic()
    {
        return topic;
    }
    
    public void setTopic(String topic)
    {
        this.topic = topic;
    }
    
    public String getTags()
    {
        return tags;
    }
    
    public void setTags(String tags)
    {
        this.tags = tags;
    }
    
    public String getClientIp()
    {
        return clientIp;
    }
    
    public void setClientIp(String clientIp)
    {
        this.clientIp = clientIp;
    }
    
    public String getClientName()
    {
        return clientName;
    }
    
    public void setClientName(String clientName)
    {
        this.clientName = clientName;
    }
    
    public String getMessageId()
    {
        return messageId;
    }
    
    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }
    
    public String getBusinessId()
    {
        return businessId;
    }
    
    public String getMessageGroupId()
    {
        return messageGroupId;
    }
    
    public String getMsgBornTime()
    {
        return msgBornTime;
    }
    
    public String getAccount()
    {
        return account;
    }
    
    public void setAccount(String account)
    {
        this.account = account;
    }
    
    public String getEnterprise()
    {
        return enterprise;
    }
    
    public void setEnterprise(String enterprise)
    {
        this.enterprise = enterprise;
    }
    
    /**
     * No field is required, as in ConnectorRequestHeader.
     */
    @Override
    public void checkFields() throws RemotingCommandException
    {
    }
}
