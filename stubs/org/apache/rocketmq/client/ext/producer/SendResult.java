package org.apache.rocketmq.client.ext.producer;

/**
 * Stand-in for the send result of the RocketMQ client fork that the messaging library was built
 * on: the status of a result of the plain RocketMQ client (org.apache.rocketmq:rocketmq-client).
 */
public class SendResult {
    private final SendStatus sendStatus;

    public SendResult(org.apache.rocketmq.client.producer.SendResult result) {
        this.sendStatus = SendStatus.valueOf(result.getSendStatus().name());
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }
}
