package cn.dornetec.cdc.vo;

import java.io.Serializable;

/**
 * Kafka side of a CDC task: the Kafka data source (its jdbcUrl holds the bootstrap servers), the
 * topic the changes go to or are read from, and the consumer group.
 */
public class ETLKafkaConfigVO implements Serializable {

    private static final long serialVersionUID = 1L;
    private String dbConnId;
    private String topic;
    private String groupId;

    public String getDbConnId() {
        return dbConnId;
    }

    public void setDbConnId(String dbConnId) {
        this.dbConnId = dbConnId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
