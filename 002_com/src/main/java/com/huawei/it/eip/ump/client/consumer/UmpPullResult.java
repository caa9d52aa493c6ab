/*
 * Holds the result of one pull from a queue: its status, the offset the next pull begins at, the
 * queue's lowest and highest offsets, and the messages found. The scalar fields are filled one by
 * one through setters; until then, status reads null and the offsets read 0.
 */
package com.huawei.it.eip.ump.client.consumer;

import com.huawei.it.eip.ump.common.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * What one pull found in a queue, and where the next pull begins.
 */
public class UmpPullResult {
    private UmpPullStatus pullStatus;
    /**
     * The offset to give the next pull of the same queue.
     */
    private long nextBeginOffset;
    private long minOffset;
    private long maxOffset;
    /**
     * The list is final and created empty, and there is no setter, so messages are added to the
     * list returned by getMsgFoundList.
     */
    private final List<Message> msgFoundList = new ArrayList<>();

    public UmpPullStatus getPullStatus() {
        return pullStatus;
    }

    public void setPullStatus(UmpPullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    public long getNextBeginOffset() {
        return nextBeginOffset;
    }

    public void setNextBeginOffset(long nextBeginOffset) {
        this.nextBeginOffset = nextBeginOffset;
    }

    public long getMinOffset() {
        return minOffset;
    }

    public void setMinOffset(long minOffset) {
        this.minOffset = minOffset;
    }

    public long getMaxOffset() {
        return maxOffset;
    }

    public void setMaxOffset(long maxOffset) {
        this.maxOffset = maxOffset;
    }

    /**
     * Never null; PullConsumer adds the messages it converted.
     */
    public List<Message> getMsgFoundList() {
        return msgFoundList;
    }
}
