package org.apache.rocketmq.client.ext.mqs;

import org.apache.rocketmq.client.ext.exception.MQClientException;
import org.apache.rocketmq.remoting.RemotingClient;

/**
 * for Auth connect
 */
public interface AuthClient {

    /**
     * Both overloads report a failed login as MQClientException.
     */
    void authenticateClient(RemotingClient remotingClient) throws MQClientException;

    void authenticateClient() throws MQClientException;

    /**
     * is remote encrypt transport
     * @return true: use encrypt transport
     */
    boolean isEncryptTransport();

    void freshConnectorList();

    boolean isLoggedIn();

    void setConnectorIp(String connector);

    String getClientName();
}
