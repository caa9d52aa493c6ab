package org.apache.rocketmq.client.ext.mqs.netty;

import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyRemotingClient;

/**
 * Stand-in for the remoting client of the RocketMQ client fork that the messaging library was
 * built on, the one that logs each connection in to the UMP connector. Here the clients hand on to
 * the plain RocketMQ client (org.apache.rocketmq:rocketmq-client), which makes its own
 * NettyRemotingClient and talks to the RocketMQ name server directly; no client of this type is
 * made, and AbstractClient only asks whether its remoting client is one.
 */
public abstract class UmpNettyRemotingClient extends NettyRemotingClient {

    protected UmpNettyRemotingClient(NettyClientConfig nettyClientConfig) {
        super(nettyClientConfig);
    }

    /**
     * Closes the channel to the connector in use, so that the next call connects anew.
     */
    public abstract void closeCurrentChannel();
}
