package org.apache.rocketmq.client.ext.exception;

/**
 * Stand-in for the client error of the RocketMQ client fork that the messaging library was built
 * on. It is the plain RocketMQ client's MQClientException (org.apache.rocketmq:rocketmq-client),
 * so the stand-in clients can declare it where they hand on to that client.
 */
public class MQClientException extends org.apache.rocketmq.client.exception.MQClientException {

    public MQClientException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    public MQClientException(int responseCode, String errorMessage) {
        super(responseCode, errorMessage);
    }

    /**
     * The plain client's error as this type, its message and cause kept.
     */
    public static MQClientException wrap(org.apache.rocketmq.client.exception.MQClientException e) {
        return e instanceof MQClientException ? (MQClientException) e : new MQClientException(e.getErrorMessage(), e);
    }
}
