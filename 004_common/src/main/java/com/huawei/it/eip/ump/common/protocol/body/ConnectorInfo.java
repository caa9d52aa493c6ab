/*
 * Carries one node's load figures: a URL, counts of sent messages, channels, log messages and
 * consumers, CPU and memory rates, and a last-update timestamp. It is a plain mutable holder with
 * getters and setters and derives no values. The boxed Long and Double fields can be null, while
 * the primitive ones default to zero.
 */
package com.huawei.it.eip.ump.common.protocol.body;

/**
 * ConnectorInfo
 * description: 消息中继节点信息类
 */
public class ConnectorInfo {
    /**
     * URL
     */
    private String connectorUrl;
    /**
     * 发送信息数
     */
    private Long sendMessageCount;
    /**
     * 链接数
     */
    private Long channelCount;
    /**
     * CPU利用率
     */
    private Double cpuRate;

    /**
     * 内存利用率
     */
    private Double memoryRate;

    /**
     * 最后更新时间
     */
    private long lastUpdateTimestamp;

    /**
     * 日志数
     */
    private long logMessageCount;
    /**
     * Starts at zero and changes only through setConsumerCount, since the seven-argument
     * constructor leaves it untouched.
     */
    private long consumerCount = 0;
    /**
     * Leaves the boxed counters and rates null and the primitive fields zero. Callers that unbox
     * getSendMessageCount, getChannelCount, getCpuRate or getMemoryRate must check for null first.
     */
    public ConnectorInfo(){}

    /**
     * Sets every field except consumerCount, which keeps its zero default. A null boxed argument
     * is stored as is.
     */
    public ConnectorInfo(String connectorUrl, Long sendMessageCount, Long channelCount,
                     Double cpuRate, Double memoryRate, long lastUpdateTimestamp, long logMessageCount) {
        this.connectorUrl = connectorUrl;
        this.sendMessageCount = sendMessageCount;
        this.channelCount = channelCount;
        this.cpuRate = cpuRate;
        this.memoryRate = memoryRate;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.logMessageCount = logMessageCount;
    }

    public Double getCpuRate() {
        return cpuRate;
    }

    public Double getMemoryRate() {
        return memoryRate;
    }

    public long getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public void setCpuRate(Double cpuRate) {
        this.cpuRate = cpuRate;
    }

    public Long getSendMessageCount() {
        return sendMessageCount;
    }

    public void setSendMessageCount(Long sendMessageCount) {
        this.sendMessageCount = sendMessageCount;
    }

    public Long getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(Long channelCount) {
        this.channelCount = channelCount;
    }

    public void setMemoryRate(Double memoryRate) {
        this.memoryRate = memoryRate;
    }

    public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    public String getConnectorUrl() {
        return connectorUrl;
    }

    public void setConnectorUrl(String connectorUrl) {
        this.connectorUrl = connectorUrl;
    }

    public long getLogMessageCount() {
        return logMessageCount;
    }

    public void setLogMessageCount(long logMessageCount) {
        this.logMessageCount = logMessageCount;
    }

    public long getConsumerCount() {
        return consumerCount;
    }

    public void setConsumerCount(long consumerCount) {
        this.consumerCount = consumerCount;
    }

    @Override
    public String toString() {
        // Lists every field except consumerCount.
        return "ConnectorInfo{" +
                "connectorUrl='" + connectorUrl + '\'' +
                ", sendMessageCount=" + sendMessageCount +
                ", channelCount=" + channelCount +
                ", cpuRate=" + cpuRate +
                ", memoryRate=" + memoryRate +
                ", lastUpdateTimestamp=" + lastUpdateTimestamp +
                ", logMessageCount=" + logMessageCount +
                '}';
    }
}
