package org.apache.rocketmq.client.ext;

/**
 * Access channel, configure this property if you want to use ACL or other Cloud service from Alibaba.
 */
public enum AccessChannel {
    /**
     * Connecting to Apache RocketMQ broker running on either local or cloud.
     */
    LOCAL,

    /**
     * Connecting to Alibaba Cloud.
     */
    CLOUD,
}
