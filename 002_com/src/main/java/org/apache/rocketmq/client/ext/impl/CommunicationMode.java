package org.apache.rocketmq.client.ext.impl;

/**
 * Only SYNC and ASYNC ever get a server result; ONEWAY sees no reply.
 */
public enum CommunicationMode {
    SYNC,           // the client will be blocked until returning from server.
    ASYNC,          // the client will not be blocked, response will be called back.
    ONEWAY          // the client will not be blocked, and will not receive a response.
}
