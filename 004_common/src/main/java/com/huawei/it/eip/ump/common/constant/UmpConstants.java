/*
 * Gathers shared size units, default ports, a timeout and retry count, string separators, and the
 * text keys under which message properties and log fields are stored and read. Most fields are
 * compile-time constants that get copied into the classes using them, so a changed value needs
 * those classes recompiled. TIMEOUT_MILLIS is computed by a method call and is read at runtime
 * instead.
 */
package com.huawei.it.eip.ump.common.constant;

import java.util.concurrent.TimeUnit;

public interface UmpConstants {
    int KB = 1024;
    /**
     * MB is 1024 * 1024 = 1048576 bytes, worked out as an int constant expression.
     */
    int MB = KB * KB;

    int NAMESRV_PORT = 9776;
    int CONNECTOR_PORT = 20911;
    int HTTPSRV_PORT = 8080;

    /**
     * Comes to 10000 milliseconds when the interface is first initialised.
     */
    long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);
    int RETRY_TIMES = 3;

    String EMPTY = "";
    String COLON = ":";
    String SEMICOLON = ";";
    String UNDERSCORE = "_";
    String TRUE = "true";
    /**
     * TRUE and FALSE match the text String.valueOf gives for boolean values, so a flag stored as
     * text can be compared directly.
     */
    String FALSE = "false";

    String DEFAULT_TAG = "ump_default_tag";
    String DEFAULT_TOPIC = "ump_default_topic";
    String MQNAMESRV_URLS = "mqnamesrv_urls";
    /**
     * data center
     */
    String DC = "dc";
    String ZONE = "zone";
    String SYS_DC = "sys_dc";
    String SYS_ZONE = "sys_zone";
    String SECURITY_ZONE = "security_zone";
    String SYS_TAGS = "sys_tags";
    String SYS_DESTINATION = "ump_sys_destination";

    String UMP_MESSAGE_ID = "message_id";
    String UMP_MESSAGE_GROUP_ID = "ump_message_group_id";
    String UMP_MESSAGE_FLAG = "ump_message_flag";
    String BUSINESS_ID = "business_id";
    String CLIENT_IP = "client_ip_address";
    String INSTANCE_NAME = "instance_name";
    String CONNECTOR_IP = "connector_ip_address";
    String APP_ID = "app_id";

    String UMP_LARGE_BODY_SIZE = "UmpLargeBodySize";
    String UMP_LARGE_BODY_COMPRESSED = "UmpLargeBodyCompressed";
    /**
     * The two flags take distinct bits, so they can be OR-ed into one int: an encrypted and
     * compressed message carries 0x01 | 0x02 = 0x03, and each flag is tested with a bitwise AND.
     */
    int MSG_ENCRYPT_FLAG = 0x01;
    int MSG_COMPRESSED_FLAG = 0x02;

    String VERSION = "v2.2.0.beta";
    String ORG_REQUEST_CODE = "org_rq_code";
    String ORG_SERVER_ADDR = "org_srv_addr";
    String ORG_CLIENT_TYPE_KEY = "org_client_type";
    String ORG_CLIENT_TYPE_PUB = "pub";

    String MSG_BODY_ENCRYPTED = "msg_bd_encrypted";
    String INVOKE_TYPE_KEY = "invoke_type";
    String INVOKE_TYPE_SYNC = "s";
    String INVOKE_TYPE_ASYNC = "a";
    String INVOKE_TYPE_ONEWAY = "o";

    String UMP_NAMESRV_URLS = "";

    String SYS_DESTINATION_DC = "sys_destination_dc";
    String SYS_DESTINATION_ZONE = "sys_destination_zone";

    /**
     * The pattern gives millisecond-precision timestamps on a 24-hour clock, in the syntax used by
     * java.text.SimpleDateFormat.
     */
    String ES_DATE_PATTEN = "yyyy-MM-dd HH:mm:ss.SSS";
    String SYS_TOPIC_LOG = "sys_topic_log";
    String UMP_MESSAGE_LOG_STEP = "message_log_step";
    String IS_LOG_MESSAGE = "is_log_msg";
    String CONSUMER_GROUP = "consumer_group";
    String PRODUCER_GROUP = "producer_group";
    String CONSUMER_INSTANCE = "consumer_instance";
    String PRODUCER_INSTANCE = "producer_instance";
    String MESSAGE_MODEL = "message_model";
    /**
     * These zone names are upper case, unlike the lower-case keys around them, so string
     * comparisons against them must match that case.
     */
    String DMZ = "DMZ";
    String EXT = "EXT";
    String INT = "INT";
    String CACHE_MESSAGE_ID = "cacheMsgId";

    String CHANNEL_REST_API = "RestAPI";
    String RMQ_MESSAGE_ID = "rmq_msg_id";
    String MSG_BORN_TIME = "msg_born_time";
    String CONNECTOR_PROPERTIES_FILE = "connector_properties_file";

    String PROPERTY_CONSUME_START_TIMESTAMP = "CONSUME_START_TIME";
    String KV_NS_LIMITS = "limits";
    String KV_KEY_CONNECT = "connect";

    String UMP_BATCH_MESSAGE_ID = "batch_message_id";
    String BATCH_MSG_NUMS = "batch_msg_nums";
    String UMP_TRANSACTION = "ump_transaction";

    String CHANNEL_NEED_AUTH = "channel_need_auth";
}
