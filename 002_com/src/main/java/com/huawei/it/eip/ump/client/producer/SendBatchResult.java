package com.huawei.it.eip.ump.client.producer;

import java.util.List;

/**
 * Outcome of a batch send; the message id is the batch's, and the lists hold its messages' ids.
 */
public class SendBatchResult extends SendResult {
    private List<String> messageIds;
    private List<String> businessIds;

    public List<String> getMessageIds() {
        return messageIds;
    }

    public void setMessageIds(List<String> messageIds) {
        this.messageIds = messageIds;
    }

    public List<String> getBusinessIds() {
        return businessIds;
    }

    public void setBusinessIds(List<String> businessIds) {
        this.businessIds = businessIds;
    }
}
