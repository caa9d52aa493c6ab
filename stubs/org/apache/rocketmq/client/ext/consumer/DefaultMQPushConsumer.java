package org.apache.rocketmq.client.ext.consumer;

import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.ext.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.ext.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.ext.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.ext.exception.MQClientException;
import org.apache.rocketmq.client.ext.mqs.ConsumeTimeoutHook;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * Stand-in for the push consumer of the RocketMQ client fork that the messaging library was built
 * on: the plain RocketMQ client's push consumer (org.apache.rocketmq:rocketmq-client), which pulls
 * from the brokers that the name server at namesrvAddr names and feeds the listener. What the fork
 * adds: a consume timeout of 0 minutes means none was set (the client keeps its own); when a
 * listener call ran past the timeout, the hook is told of each of its messages; with retries
 * disabled, a failed consume is acknowledged. The fork's login to a UMP connector is not part of
 * it.
 */
public class DefaultMQPushConsumer extends org.apache.rocketmq.client.consumer.DefaultMQPushConsumer {
    private ConsumeTimeoutHook consumeTimeoutHook;
    private boolean disableConsumeLaterRetry;

    public DefaultMQPushConsumer(String consumerGroup) {
        super(consumerGroup);
    }

    @Override
    public void start() throws MQClientException {
        try {
            super.start();
        } catch (org.apache.rocketmq.client.exception.MQClientException e) {
            throw MQClientException.wrap(e);
        }
    }

    @Override
    public void subscribe(String topic, String subExpression) throws MQClientException {
        try {
            super.subscribe(topic, subExpression);
        } catch (org.apache.rocketmq.client.exception.MQClientException e) {
            throw MQClientException.wrap(e);
        }
    }

    @Override
    public void setConsumeTimeout(long consumeTimeoutMinutes) {
        if (consumeTimeoutMinutes > 0) {
            super.setConsumeTimeout(consumeTimeoutMinutes);
        }
    }

    public void setConsumeTimeoutHook(ConsumeTimeoutHook consumeTimeoutHook) {
        this.consumeTimeoutHook = consumeTimeoutHook;
    }

    public void setDisableConsumeLaterRetry(boolean disableConsumeLaterRetry) {
        this.disableConsumeLaterRetry = disableConsumeLaterRetry;
    }

    public void registerMessageListener(MessageListenerConcurrently listener) {
        super.registerMessageListener((org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently) (msgs, context) -> {
            long startMillis = System.currentTimeMillis();
            ConsumeConcurrentlyStatus status = listener.consumeMessage(msgs, new ConsumeConcurrentlyContext(context));
            if (consumeTimeoutHook != null
                    && System.currentTimeMillis() - startMillis > TimeUnit.MINUTES.toMillis(getConsumeTimeout())) {
                // the hook measures the time spent from the start it is given
                for (MessageExt msg : msgs) {
                    consumeTimeoutHook.doHook(msg, startMillis);
                }
            }
            if (status == ConsumeConcurrentlyStatus.CONSUME_SUCCESS || disableConsumeLaterRetry) {
                return org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
            return org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus.RECONSUME_LATER;
        });
    }

    /**
     * Shuts down after waiting up to the timeout for the messages in consumption.
     */
    public void shutdownGracefully(long timeout, TimeUnit unit) {
        setAwaitTerminationMillisWhenShutdown(unit.toMillis(timeout));
        shutdown();
    }
}
