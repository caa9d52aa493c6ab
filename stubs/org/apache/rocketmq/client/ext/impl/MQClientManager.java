package org.apache.rocketmq.client.ext.impl;

/**
 * Stand-in for the client registry of the RocketMQ client fork that the messaging library was
 * built on; hands on to the plain RocketMQ client's MQClientManager
 * (org.apache.rocketmq:rocketmq-client).
 */
public class MQClientManager {
    private static final MQClientManager INSTANCE = new MQClientManager();

    public static MQClientManager getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets the client instance of that id, so a later start makes a new one.
     */
    public void removeClientFactory(String clientId) {
        org.apache.rocketmq.client.impl.MQClientManager.getInstance().removeClientFactory(clientId);
    }
}
