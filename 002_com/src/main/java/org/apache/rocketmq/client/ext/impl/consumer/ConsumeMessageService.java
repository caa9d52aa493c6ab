package org.apache.rocketmq.client.ext.impl.consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.body.ConsumeMessageDirectlyResult;

/**
 * Common contract for the concurrent and orderly consumption modes, so the push consumer can
 * start, feed and stop either one without knowing which it holds. Orderly consumption also resizes
 * the pool as queues are rebalanced.
 */
public interface ConsumeMessageService {
    /**
     * Starts the internal threads for message handling.
     */
    void start();

    /**
     * This method is triggered when old group is determined to be destroyed when no longer associate with any client,
     * or when current application intends to shut down the consumer client gracefully.
     * <p>
     * This method includes all related resources' cleanup.
     */
    void shutdown();

    /**
     * Shutdown the consumer gracefully.
     *
     * @param timeout wait time before forcefully shuts down.
     * @param unit    time unit
     */
    void shutdownGracefully(final long timeout, final TimeUnit unit) throws InterruptedException;

    /**
     * The client dynamically adjusts the consumption thread pool based on the current consumption rate.
     *
     * @param corePoolSize threadPool's corePoolSize.
     */
    void updateCorePoolSize(int corePoolSize);

    /**
     * ConsumeOrderly need to adjust the core thread pool size based on Rebalance.
     */
    void incCorePoolSize();

    /**
     * ConsumeOrderly need to adjust the core thread pool size based on Rebalance.
     */
    void decCorePoolSize();

    /**
     * Consume message directly request comes from brokers.
     *
     * @param msg message to consume.
     * @param brokerName  broker's name.
     * @return consumed status.
     */
    ConsumeMessageDirectlyResult consumeMessageDirectly(final MessageExt msg, final String brokerName);

    /**
     * Disregard the difference between different consumption ways.
     * <p>
     * Consume messages and updates consumption status to brokers.
     *
     * @param msgs             messages to consume.
     * @param processQueue     processor queue.
     * @param messageQueue     message queue.
     * @param dispatchToConsume whether the messages should be dispatched for consumption.
     */
    void submitConsumeRequest(
            final List<MessageExt> msgs,
            final ProcessQueue processQueue,
            final MessageQueue messageQueue,
            final boolean dispatchToConsume);

    /**
     * Reports the consumption pool's current core thread count, the value that updateCorePoolSize,
     * incCorePoolSize and decCorePoolSize adjust.
     */
    int getCorePoolSize();
}
