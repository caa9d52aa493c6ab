package com.huawei.it.eip.ump.client.consumer;

/**
 * ump拉取的消息状态
 * 
 *
 */
public enum UmpPullStatus {
    /**
     * 成功,且有消息
     */
    FOUND,
    
    /**
     * 成功，但消息为空
     */
    NO_NEW_MSG,
    
    /**
     * 消息符合条件不匹配
     */
    NO_MATCHED_MSG,
    
    /**
     * 偏移量非法
     */
    OFFSET_ILLEGAL
}
