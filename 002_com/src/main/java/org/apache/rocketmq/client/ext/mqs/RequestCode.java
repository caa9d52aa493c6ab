package org.apache.rocketmq.client.ext.mqs;

/**
 * Numeric codes a peer must read the same way, so existing values cannot be changed freely.
 */
public class RequestCode {

    /**
     * Mqs: Consumer login
     */
    public static final int CONSUMER_LOGIN = 18;

    /**
     * Mqs: Producer login
     */
    public static final int PRODUCER_LOGIN = 19;

    /**
     * MQS proxy request
     */
    public static final int PROXY_REQUEST_CODE = 918;

    /**
     * MQS send log message
     */
    public static final int SEND_LOG_MESSAGE = 919;


    /**
     * MQS proxy batch request
     */
    public static final int PROXY_BATCH_MESSAGE_CODE = 1018;

}
