package com.huawei.it.eip.ump.client.listener;

import com.huawei.it.eip.ump.client.consumer.ConsumeStatus;
import com.huawei.it.eip.ump.common.message.Message;

/**
 * Receives the messages of a Consumer's subscription, one at a time. RECONSUME_LATER, or an
 * exception, has the message delivered again later; any other answer acknowledges it.
 */
public interface MessageListener {
    ConsumeStatus consume(Message message);
}
