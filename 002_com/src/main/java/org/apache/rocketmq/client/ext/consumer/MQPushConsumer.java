package org.apache.rocketmq.client.ext.consumer;

import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.ext.consumer.listener.MessageListener;
import org.apache.rocketmq.client.ext.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.ext.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.ext.exception.MQClientException;

/**
 * In most scenarios, this is the mostly recommended class to consume messages.
 * <p/>
 * Technically speaking, this push client is virtually a wrapper of the underlying pull service. Specifically, on
 * arrival of messages pulled from brokers, it roughly invokes the registered callback handler to feed the messages.
 * </p>
 */
public interface MQPushConsumer extends MQConsumer {
    /**
     * Start the consumer
     */
    void start() throws MQClientException;

    /**
     * Shut down this client and releasing underlying resources.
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
     * Register message listener
     *
     * @param messageListener message messageListener to receive pushed messages from broker to consumer.
     * @deprecated Use a concurrent or orderly listener instead.
     */
    @Deprecated
    void registerMessageListener(final MessageListener messageListener);

    /**
     * Register a callback to execute on message arrival for concurrent consuming.
     *
     * @param messageListener message handling callback.
     */
    void registerMessageListener(final MessageListenerConcurrently messageListener);

    /**
     * Register a callback to execute on message arrival for orderly consuming.
     *
     * @param messageListener message handling callback.
     */
    void registerMessageListener(final MessageListenerOrderly messageListener);

    /**
     * This interface allows the client to receive messages from all of the message queues within this topic.
     * 订阅主题
     *
     * @param topic         message topic to subscribe.
     * @param subExpression subscription expression.it only support or operation such as "tag1 || tag2 || tag3".To
     *                      subscribe all tags, please use <code>*</code> as the subExpression.
     * @throws MQClientException if there is any client error.
     */
    void subscribe(final String topic, final String subExpression) throws MQClientException;

    /**
     * This interface allows the client to receive messages from all of the message queues within this topic.
     *
     * @param topic            message topic to subscribe.
     * @param fullClassName name of the class to be used as the message filter class. The class should implement
     *                         {@code org.apache.rocketmq.common.filter.MessageFilter} interface.
     * @param filterClassSource  source code of the class defined in <code>fullClassName</code>.
     * @deprecated Use {@link #subscribe(String, MessageSelector)} instead.
     */
    @Deprecated
    void subscribe(final String topic, final String fullClassName, final String filterClassSource) throws MQClientException;

    /**
     * This interface allows the client to receive messages from queue with a new sql.
     *
     * @param topic    message topic to subscribe.
     * @param selector {@link org.apache.rocketmq.common.filter.ExpressionType} select by sql.
     */
    void subscribe(final String topic, final MessageSelector selector) throws MQClientException;

    /**
     * Stop listening to messages of the specified topic.
     *
     * @param topic the topic to unsubscribe.
     */
    void unsubscribe(final String topic);

    /**
     * The client dynamically adjusts the consumption thread pool based on the current consumption rate.
     *
     * @param corePoolSize threadPool's corePoolSize.
     */
    void updateCorePoolSize(int corePoolSize);

    /**
     * Suspend pulling new messages, this method does not impact message consumption.
     */
    void suspend();

    /**
     * Resume message pulling, consumption should be resumed by calling this method when consumer is suspended.
     */
    void resume();
}
