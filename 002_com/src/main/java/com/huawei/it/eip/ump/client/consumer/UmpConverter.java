/*
 * Translates RocketMQ queue, pull-status and pull-result types into UMP equivalents and back, so
 * PullConsumer exposes only UMP types. Queues map field for field by topic, broker name and queue
 * id in both directions. A queue set is rebuilt as a new HashSet of converted queues. A converted
 * pull result carries only its status and offsets, and the caller adds the messages.
 */
package com.huawei.it.eip.ump.client.consumer;

import java.util.HashSet;
import java.util.Set;

import org.apache.rocketmq.client.ext.consumer.PullResult;
import org.apache.rocketmq.client.ext.consumer.PullStatus;
import org.apache.rocketmq.common.message.MessageQueue;

/**
 * 转换器
 * 
 * 
 */
class UmpConverter {
    /**
     * 消息队列转换
     * @param messageQueue 消息队列
     * @return ump消息队列
     */
    public static UmpMessageQueue convert(MessageQueue messageQueue) {
        return new UmpMessageQueue(messageQueue.getTopic(), messageQueue.getBrokerName(), messageQueue.getQueueId());
    }
    
    /**
     * 消息队列转换
     * @param messageQueue ump消息队列
     * @return 消息队列
     */
    public static MessageQueue convert(UmpMessageQueue messageQueue) {
        return new MessageQueue(messageQueue.getTopic(), messageQueue.getBrokerName(), messageQueue.getQueueId());
    }
    
    /**
     * 消息队列集合转换
     * @param set 消息队列集合
     * @return ump消息队列集合
     */
    public static Set<UmpMessageQueue> convert(Set<MessageQueue> set) {
        // An empty input set yields an empty result set.
        Set<UmpMessageQueue> all = new HashSet<UmpMessageQueue>();
        for (MessageQueue messageQueue : set) {
            UmpMessageQueue mq = UmpConverter.convert(messageQueue);
            all.add(mq);
        }
        return all;
    }
    
    /**
     * 消息拉取状态转换
     * @param pullStatus 拉取状态
     * @return 拉取状态
     */
    public static UmpPullStatus convert(PullStatus pullStatus) {
        // NO_NEW_MSG is the starting value, so any RocketMQ status not listed below also ends up
        // as NO_NEW_MSG.
        UmpPullStatus status = UmpPullStatus.NO_NEW_MSG;
        switch (pullStatus) {
            case FOUND:
                status = UmpPullStatus.FOUND;
                break;
                
            // NO_NEW_MSG needs no assignment because the starting value already is NO_NEW_MSG.
            case NO_NEW_MSG:
                break;
                
            case NO_MATCHED_MSG:
                status = UmpPullStatus.NO_MATCHED_MSG;
                break;
                
            case OFFSET_ILLEGAL:
                status = UmpPullStatus.OFFSET_ILLEGAL;
                break;
        }
        return status;
    }
    
    /**
     * 拉取结果转换
     * @param pullResult 拉取结果
     * @return 拉取结果
     */
    public static UmpPullResult convert(PullResult pullResult) {
        
        UmpPullResult result = new UmpPullResult();
        
        result.setPullStatus(convert(pullResult.getPullStatus()));
        // Offsets are copied unchanged; the next begin offset is where the caller's following pull
        // should start.
        result.setNextBeginOffset(pullResult.getNextBeginOffset());
        result.setMinOffset(pullResult.getMinOffset());
        result.setMaxOffset(pullResult.getMaxOffset());
        
        // The returned result's message list is left for the caller to fill; PullConsumer.pull
        // adds the processed messages.
        return result;
    }
}
