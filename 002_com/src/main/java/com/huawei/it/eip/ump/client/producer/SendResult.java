/*
 * Holds a send's outcome in three mutable fields, filled through setters; SendBatchResult extends
 * it with lists of the batch's message ids.
 */
package com.huawei.it.eip.ump.client.producer;

/**
 * Outcome of a send: the message's id and business id, and whether the broker stored it.
 */
public class SendResult {
    private String messageId;
    private String businessId;
    /**
     * Stays false until setSuccess(true) is called, so a result left unfilled reads as not stored.
     */
    private boolean success;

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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        // Prints all three fields, nulls included, for logging.
        return "SendResult [messageId=" + messageId + ", businessId=" + businessId + ", success=" + success + "]";
    }
}
