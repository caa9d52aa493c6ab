/*
 * Carries a connector's IP address and load figures (sent-message, channel and log-message counts,
 * CPU and memory rates) as a RocketMQ remoting command header, so they travel as header fields of
 * a remoting command. All fields are plain getter and setter pairs with no derived state.
 */
package com.huawei.it.eip.ump.common.message;

import org.apache.rocketmq.remoting.CommandCustomHeader;
import org.apache.rocketmq.remoting.exception.RemotingCommandException;

public class ConnectorRequestHeader implements CommandCustomHeader
{
    private String connectorIP;
    
    private Long sendMessageCount;
    
    private Long channelCount;
    
    private Double cpuRate;
    
    private Double memoryRate;
    
    /**
     * Primitive unlike the other counters, so it reads 0 when never set instead of null.
     */
    private long logMessageCount;
    
    public ConnectorRequestHeader()
    {
    }
    
    public String getConnectorIP()
    {
        return connectorIP;
    }
    
    public void setConnectorIP(String connectorIP)
    {
        this.connectorIP = connectorIP;
    }
    
    public Long getSendMessageCount()
    {
        return sendMessageCount;
    }
    
    public void setSendMessageCount(Long sendMessageCount)
    {
        this.sendMessageCount = sendMessageCount;
    }
    
    public Long getChannelCount()
    {
        return channelCount;
    }
    
    public void setChannelCount(Long channelCount)
    {
        this.channelCount = channelCount;
    }
    
    public Double getCpuRate()
    {
        return cpuRate;
    }
    
    public void setCpuRate(Double cpuRate)
    {
        this.cpuRate = cpuRate;
    }
    
    public Double getMemoryRate()
    {
        return memoryRate;
    }
    
    public void setMemoryRate(Double memoryRate)
    {
        this.memoryRate = memoryRate;
    }
    
    public long getLogMessageCount()
    {
        return logMessageCount;
    }
    
    public void setLogMessageCount(long logMessageCount)
    {
        this.logMessageCount = logMessageCount;
    }
    
    /**
     * Performs no validation, so a header with any field null or missing is accepted as is.
     */
    @Override
    public void checkFields() throws RemotingCommandException
    {
        
    }
}
