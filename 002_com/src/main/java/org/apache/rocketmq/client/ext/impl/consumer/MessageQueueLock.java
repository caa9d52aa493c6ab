/*
 * Maps each message queue to one lock object, created on first request and never removed, so
 * callers can synchronize per queue.
 */
package org.apache.rocketmq.client.ext.impl.consumer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.rocketmq.common.message.MessageQueue;

public class MessageQueueLock {
    private ConcurrentMap<MessageQueue, Object> mqLockTable =
            new ConcurrentHashMap<MessageQueue, Object>();

    //获取这么一个 Object 锁对象
    public Object fetchLockObject(final MessageQueue mq) {
        Object objLock = this.mqLockTable.get(mq);
        if (null == objLock) {
            objLock = new Object();
            // If another thread stored an object for this queue first, that object is returned
            // instead, so every caller gets the same monitor.
            final Object prevLock = this.mqLockTable.putIfAbsent(mq, objLock);
            if (prevLock != null) {
                objLock = prevLock;
            }
        }

        return objLock;
    }
}
