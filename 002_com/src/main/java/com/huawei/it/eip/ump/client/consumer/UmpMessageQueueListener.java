package com.huawei.it.eip.ump.client.consumer;

import java.util.Set;

/**
 * UMP的消息队列变化监听器
 * 
 *
 */
public interface UmpMessageQueueListener {
    /**
     * 消息队列发生变化通知监听器
     *
     * @param topic Topic
     * @param mqAll 全部的消息队列
     * @param mqDivided 分配到的消息队列
     */
    void messageQueueChanged(final String topic, final Set<UmpMessageQueue> mqAll, final Set<UmpMessageQueue> mqDivided);  
}
