/*
 * Hook given a message and its consumption time, which also decides retry, delay level and
 * consume-thread cancellation on timeout.
 */
package org.apache.rocketmq.client.ext.mqs;

import org.apache.rocketmq.common.message.MessageExt;

public interface ConsumeTimeoutHook {

    void doHook(final MessageExt msg, final long consumedTime);

    boolean isConsumeTimeoutWithRetry();

    int convertDelayTimeLevel(int currentReconsumeTimes);

    boolean isConsumeTimeoutConsumeThreadCancel();

}
