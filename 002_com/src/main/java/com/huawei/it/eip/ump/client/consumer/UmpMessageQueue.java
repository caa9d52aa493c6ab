/*
 * Identifies one queue by topic, broker name and queue id, fixed at construction. equals and
 * hashCode both use all three fields, so two instances built from the same values match as map
 * keys and set members.
 */
package com.huawei.it.eip.ump.client.consumer;

import java.util.Objects;

/**
 * One queue of a topic on one broker, as a PullConsumer reads it.
 */
public class UmpMessageQueue {
    private final String topic;
    private final String brokerName;
    private final int queueId;

    public UmpMessageQueue(String topic, String brokerName, int queueId) {
        this.topic = topic;
        this.brokerName = brokerName;
        this.queueId = queueId;
    }

    public String getTopic() {
        return topic;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public int getQueueId() {
        return queueId;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof rejects null, so equals(null) is false.
        if (!(obj instanceof UmpMessageQueue)) {
            return false;
        }
        UmpMessageQueue other = (UmpMessageQueue) obj;
        // Objects.equals lets topic or brokerName be null, as long as both sides are null.
        return queueId == other.queueId && Objects.equals(topic, other.topic)
                && Objects.equals(brokerName, other.brokerName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal queues always hash alike.
        return Objects.hash(topic, brokerName, queueId);
    }

    @Override
    public String toString() {
        return "UmpMessageQueue [topic=" + topic + ", brokerName=" + brokerName + ", queueId=" + queueId + "]";
    }
}
