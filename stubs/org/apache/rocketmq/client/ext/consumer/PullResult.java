package org.apache.rocketmq.client.ext.consumer;

import java.util.List;

import org.apache.rocketmq.common.message.MessageExt;

/**
 * Stand-in for the pull result of the RocketMQ client fork that the messaging library was built
 * on: a result of the plain RocketMQ client (org.apache.rocketmq:rocketmq-client) with the status
 * by name.
 */
public class PullResult {
    private final org.apache.rocketmq.client.consumer.PullResult result;

    public PullResult(org.apache.rocketmq.client.consumer.PullResult result) {
        this.result = result;
    }

    public PullStatus getPullStatus() {
        return PullStatus.valueOf(result.getPullStatus().name());
    }

    public long getNextBeginOffset() {
        return result.getNextBeginOffset();
    }

    public long getMinOffset() {
        return result.getMinOffset();
    }

    public long getMaxOffset() {
        return result.getMaxOffset();
    }

    public List<MessageExt> getMsgFoundList() {
        return result.getMsgFoundList();
    }
}
