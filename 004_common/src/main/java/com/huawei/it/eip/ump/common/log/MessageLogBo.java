/*
 * Holds the data of one message log record as a plain mutable bean. Callers fill whichever fields
 * apply through the setters, then read them back or print them all with toString. Nothing is
 * required or validated. Unset reference fields stay null, primitives stay false or zero, and
 * authFlag starts false. The operation a record describes is a LogOperateType value.
 */
package com.huawei.it.eip.ump.common.log;

public class MessageLogBo {
    /**
     * Null until set, and toString then prints logOperateType=null without quotes.
     */
    private LogOperateType logOperateType;
    private boolean messageFlag;
    private String dc;
    private String zone;
    private String messageId;
    /**
     * Kept apart from messageId, so one record can carry two separate identifiers.
     */
    private String mqMessageId;
    private String businessId;
    private String messageGroupId;
    private String topicName;
    /**
     * Held as text, so no date format is checked here.
     */
    private String createTime;
    private String appId;
    private String clientIp;
    private String connectorIp;
    private String exception;
    /**
     * Boxed so an unknown size can stay null, apart from a real size of 0. Unboxing a null into an
     * int throws NullPointerException.
     */
    private Integer messageSize;

    /**
     * The explicit false matches the default a boolean field gets anyway.
     */
    private boolean authFlag = false;

    private String tags;
    private String channel;
    private String consumerGroup;
    private String consumerInstance;
    private String messageModel;
    private String consumerId;
    private String receiptHandle;
    private String securityZone;
    private String msgBornTime;
    /**
     * Primitive, so a cost that was never set reads as 0, not null.
     */
    private long costMillis;
    private int reConsumeTimes;
    /**
     * Stored as text, not a number, so no parsing or range check happens here.
     */
    private String batchMsgNums;
    private String transaction;
    private String batchMessageId;

    /**
     * Both are held as plain strings and are not interpreted anywhere in this class.
     */
    private String cancelThread;
    private String retryDisable;

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getConnectorIp() {
        return connectorIp;
    }

    public void setConnectorIp(String connectorIp) {
        this.connectorIp = connectorIp;
    }

    public LogOperateType getLogOperateType() {
        return logOperateType;
    }

    public void setLogOperateType(LogOperateType logOperateType) {
        this.logOperateType = logOperateType;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public boolean isMessageFlag() {
        return messageFlag;
    }

    public void setMessageFlag(boolean messageFlag) {
        this.messageFlag = messageFlag;
    }

    public String getMqMessageId() {
        return mqMessageId;
    }

    public void setMqMessageId(String mqMessageId) {
        this.mqMessageId = mqMessageId;
    }

    /**
     * May return null when no size was set, so a caller needing an int must check first.
     */
    public Integer getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(Integer messageSize) {
        this.messageSize = messageSize;
    }

    public boolean isAuthFlag() {
        return authFlag;
    }

    public void setAuthFlag(boolean authFlag) {
        this.authFlag = authFlag;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getConsumerInstance() {
        return consumerInstance;
    }

    /**
     * The parameter name differs from the field, but the value is stored unchanged in
     * consumerInstance.
     */
    public void setConsumerInstance(String consumerInstanceName) {
        this.consumerInstance = consumerInstanceName;
    }

    public String getMessageModel() {
        return messageModel;
    }

    public void setMessageModel(String messageModel) {
        this.messageModel = messageModel;
    }

    public String getReceiptHandle() {
        return receiptHandle;
    }

    public void setReceiptHandle(String receiptHandle) {
        this.receiptHandle = receiptHandle;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getMessageGroupId() {
        return messageGroupId;
    }

    public void setMessageGroupId(String messageGroupId) {
        this.messageGroupId = messageGroupId;
    }

    public String getSecurityZone() {
        return securityZone;
    }

    public void setSecurityZone(String securityZone) {
        this.securityZone = securityZone;
    }

    public String getMsgBornTime() {
        return msgBornTime;
    }

    public void setMsgBornTime(String msgBornTime) {
        this.msgBornTime = msgBornTime;
    }

    /**
     * Returns 0 when no cost was recorded, which cannot be told apart from a measured zero.
     */
    public long getCostMillis() {
        return costMillis;
    }

    public void setCostMillis(long costMillis) {
        this.costMillis = costMillis;
    }

    /**
     * Returns 0 until set, the same value as a message that has not been consumed again.
     */
    public int getReConsumeTimes() {
        return reConsumeTimes;
    }

    public void setReConsumeTimes(int reConsumeTimes) {
        this.reConsumeTimes = reConsumeTimes;
    }

    public String getBatchMsgNums() {
        return batchMsgNums;
    }

    public void setBatchMsgNums(String batchMsgNums) {
        this.batchMsgNums = batchMsgNums;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public String getBatchMessageId() {
        return batchMessageId;
    }

    public void setBatchMessageId(String batchMessageId) {
        this.batchMessageId = batchMessageId;
    }

    public String getCancelThread() {
        return cancelThread;
    }

    public void setCancelThread(String cancelThread) {
        this.cancelThread = cancelThread;
    }

    public String getRetryDisable() {
        return retryDisable;
    }

    /**
     * Accepts any string, null included, with no check.
     */
    public void setRetryDisable(String retryDisable) {
        this.retryDisable = retryDisable;
    }

    /**
     * Prints every field on one line, in the order they are declared, so a new field must be added
     * here too or it will be left out of the output.
     */
    @Override
    public String toString() {
        // String fields are wrapped in single quotes, while the enum, boolean and number fields
        // are not. A null String prints as 'null', the same as the literal text "null". For
        // example, with only topicName set to "t", the output holds topicName='t' and dc='null'.
        return "MessageLogBo{" +
            "logOperateType=" + logOperateType +
            ", messageFlag=" + messageFlag +
            ", dc='" + dc + '\'' +
            ", zone='" + zone + '\'' +
            ", messageId='" + messageId + '\'' +
            ", mqMessageId='" + mqMessageId + '\'' +
            ", businessId='" + businessId + '\'' +
            ", messageGroupId='" + messageGroupId + '\'' +
            ", topicName='" + topicName + '\'' +
            ", createTime='" + createTime + '\'' +
            ", appId='" + appId + '\'' +
            ", clientIp='" + clientIp + '\'' +
            ", connectorIp='" + connectorIp + '\'' +
            ", exception='" + exception + '\'' +
            ", messageSize=" + messageSize +
            ", authFlag=" + authFlag +
            ", tags='" + tags + '\'' +
            ", channel='" + channel + '\'' +
            ", consumerGroup='" + consumerGroup + '\'' +
            ", consumerInstance='" + consumerInstance + '\'' +
            ", messageModel='" + messageModel + '\'' +
            ", consumerId='" + consumerId + '\'' +
            ", receiptHandle='" + receiptHandle + '\'' +
            ", securityZone='" + securityZone + '\'' +
            ", msgBornTime='" + msgBornTime + '\'' +
            ", costMillis=" + costMillis +
            ", reConsumeTimes=" + reConsumeTimes +
            ", batchMsgNums='" + batchMsgNums + '\'' +
            ", transaction='" + transaction + '\'' +
            ", batchMessageId='" + batchMessageId + '\'' +
            ", cancelThread='" + cancelThread + '\'' +
            ", retryDisable='" + retryDisable + '\'' +
            '}';
    }
}
