package com.huawei.it.eip.ump.common.protocol;

/**
 * Request codes are wire constants shared by every peer, so renumbering or reusing a value breaks
 * peers that still send the old meaning. Codes sit in separate blocks (1-19, 918-928 and 1018),
 * and a new code must not collide with any existing value.
 */
public interface RequestCode {
    /** 启动生产者 */
    int START_PRODUCER = 1;
    /** 发送消息 */
    int SEND_MESSAGE = 2;
    /** 启动消费者 */
    int START_CONSUMER = 3;
    /** 推送消息 */
    int PUSH_MESSAGE = 4;
    /** 心跳 */
    int HEART_BEAT = 5;
    /** 储存KV配置消息 */
    int PUT_KV_CONFIG = 6;
    /** 加载KV配置消息 */
    int GET_KV_CONFIG = 7;
    /** 删除KV配置消息 */
    int DELETE_KV_CONFIG = 8;
    /** 注册Connector节点 */
    int REGISTER_CONNECTOR = 9;
    /** 注销Connector节点 */
    int UNREGISTER_CONNECTOR = 10;
    /** 加载所有Connector节点信息 */
    int GET_ALL_CONNECTOR_INFO = 11;
    /** 加载KV配置消息By value */
    int GET_KV_CONFIG_BY_VALUE = 12;
    /** 删除KV配置消息By value */
    int DELETE_KV_CONFIG_BY_VALUE = 13;
    /** 加载kv配置信息通过NameSpace */
    int GET_KVLIST_BY_NAMESPACE = 14;
    /** 获取RocketMQ NameServer地址 */
    int GET_ROCKETMQ_NAMESRV = 15;

    /** 发送AES key */
    int SEND_AES_KEY = 16;

    /** 获取非对称密钥的公钥 */
    int GET_RSA_PUBLIC_KEY = 17;

    /** 消费者登陆验证 */
    int CONSUMER_LOGIN = 18;

    /** 生产者登陆验证 */
    int PRODUCER_LOGIN = 19;

    /** 消息交互 */
    int PROXY_REQUEST_CODE = 918;
    /** 区域传送日志信息 */
    int SEND_LOG_MESSAGE = 919;
    /** 添加租户配置信息 */
    int PUT_TENANT_INFO = 920;
    /** 更新connector节点配置信息 */
    int UPDATE_CONNECTOR_CONFIG = 921;
    /** 排除connector节点 */
    int EXCLUDE_CONNECTOR = 922;
    /** 获取所有被排除的connector节点 */
    int GET_ALL_EXCLUDE_CONNECTOR = 923;

    /** 添加客户端信息 */
    int PUT_CLIENT_INFO = 924;
    /** 获取客户端信息 */
    int GET_CLIENT_INFO = 925;
    /** 客户端获取可用的connector url */
    int GET_CONNECTOR_LIST = 926;

    /** 添加统计信息 */
    int PUT_STATS_DATA = 927;
    /** 获取统计信息 */
    int GET_STATS_DATA = 928;

    /** 接收批量消息 */
    int PROXY_BATCH_MESSAGE_CODE = 1018;


}
