package org.apache.rocketmq.client.ext.impl.consumer;

/**
 * Stand-in for the per-queue buffer of the RocketMQ client fork that the messaging library was
 * built on. Only the fork's ConsumeMessageService names it, and nothing here implements that
 * interface: the stand-in push consumer hands on to the plain RocketMQ client
 * (org.apache.rocketmq:rocketmq-client), which keeps its own buffers. So it has no members.
 */
public class ProcessQueue {
}
