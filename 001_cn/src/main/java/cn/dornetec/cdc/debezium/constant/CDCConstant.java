/*
 * Shared string constants for the CDC code: the Kafka string serializer and deserializer class
 * names, prefixes for consumer group, client and listener ids, and keys and factory names for
 * listener settings. It also holds a default producer name, three topic names and a suffix marking
 * date-typed fields.
 */
package cn.dornetec.cdc.debezium.constant;

public class CDCConstant {

    public static final String KAFKA_STRING_SERIALIZER = "org.apache.kafka.common.serialization.StringSerializer";
    public static final String KAFKA_STRING_DESERIALIZER = "org.apache.kafka.common.serialization.StringDeserializer";
    public static final String CONSUMER_GROUP_ID_PREFIX = "group-";
    public static final String CONSUMER_CLIENT_ID_PREFIX = "consumer-";
    public static final String CONSUMER_LISTENER_ID_PREFIX = "listener-";
    public static final String KL_TOPICS_KEY = "topicList";
    public static final String KL_ID_KEY = "listenerId";
    public static final String KL_GROUP_ID_KEY = "groupId";
    public static final String KL_FACTORY_KEY = "containerFactory";
    public static final String KL_FACTORY_KAFKA = "kafkaFactory";
    public static final String KL_FACTORY_BATCH = "batchFactory";
    public static final String PRODUCER_NAME_DEFAULT = "cdc-connector";
    public static final String KAFKA_TOPIC = "cdc-record";
    public static final String KAFKA_TOPIC_OFFSET = "rc_cdc_offset";
    public static final String KAFKA_TOPIC_HISTORY = "rc_cdc_history";
    public static final String FIELD_TYPE_MARK_SUFFIX_DATE = "[DATE]";

    public CDCConstant() {
    }
}
