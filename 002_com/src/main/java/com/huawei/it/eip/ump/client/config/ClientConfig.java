/*
 * Holds the settings a messaging client is configured with: credentials, topic and subscription
 * tags, name-server and connector addresses, transport encryption, large-body compression and
 * login timeout. It is a mutable bean that callers fill through setters and read through getters.
 * Some accessor pairs share one field: projectId with appId, and accountSecret with appSecret.
 * Defaults are applied at construction: clientIp from RocketMQ's local-address lookup,
 * instanceName "ump_default", tags "*", compression off, and the login timeout from
 * UmpConstants.TIMEOUT_MILLIS. toString prints most fields with the secret masked by hideSecret.
 */
package com.huawei.it.eip.ump.client.config;

import com.huawei.it.eip.ump.common.constant.UmpConstants;

import org.apache.rocketmq.remoting.common.RemotingUtil;

/**
 * Client相关配置
 */
public class ClientConfig {
    /**
     * 客户端鉴权使用的账号
     */
    private String account;

    /**
     * 所属企业
     */
    private String enterprise;

    /**
     * 所属项目
     */
    private String appId;

    /*
     * 客户端鉴权使用的秘钥
     */
    private String appSecret;

    /*
     * 发送和订阅的topic
     */
    private String topic;

    /**
     * 客户端IP地址到消息分区队列时使用
     */
    private String clientIp = RemotingUtil.getLocalAddress();

    /**
     * 如果非默认，可以自己指定，同一实例会共享资源和连接
     */
    private String instanceName = "ump_default";

    /**
     * 命名服务地址的配置方式
     */
    private String umpNamesrvUrls;

    /**
     * 部署地域属性
     */
    private String dc;
    /**
     * 内外分区属性
     */
    private String zone;

    /**
     * 发送消息启用加密
     */
    private boolean encryptTransport;

    /**
     * 订阅消息时使用，默认订阅所有
     */
    private String tags = "*";

    /**
     * 下载大消息使用的fileService信息
     */
    private String fileServiceUrl;

    /**
     * 是否压缩大消息
     */
    private boolean compressLargeBody = false;

    /**
     * ump Connector服务地址
     */
    private String umpConnectorUrls;

    /**
     * ump Connector登录超时时间,单位ms
     */
    private long loginTimeoutMillis = UmpConstants.TIMEOUT_MILLIS;

    /**
     * Read and written only through its accessors here, and included in toString.
     */
    private String connectorIp;

    public String getAppId() {
        return appId;
    }

    /**
     * Reads the same field as getAppId, so the two getters always return the same value.
     */
    public String getProjectId(){
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Writes appId, so whichever of setAppId or setProjectId runs last decides the value.
     */
    public void setProjectId(String projectId){
        this.appId = projectId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getClientIp() {
        return clientIp;
    }

    /**
     * Replaces the address that was looked up when the object was constructed.
     */
    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getUmpNamesrvUrls() {
        return umpNamesrvUrls;
    }

    public void setUmpNamesrvUrls(String umpNamesrvUrls) {
        this.umpNamesrvUrls = umpNamesrvUrls;
    }

    /**
     * Still stored and returned, but toString leaves it out, as it does zone.
     */
    @Deprecated
    public String getDc() {
        return dc;
    }

    @Deprecated
    public void setDc(String dc) {
        this.dc = dc;
    }

    @Deprecated
    public String getZone() {
        return zone;
    }

    @Deprecated
    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public boolean isEncryptTransport() {
        return encryptTransport;
    }

    public void setEncryptTransport(boolean encryptTransport) {
        this.encryptTransport = encryptTransport;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getFileServiceUrl() {
        return fileServiceUrl;
    }

    /**
     * Protected, so only subclasses or classes in this package can set it; other callers can only
     * read it.
     */
    protected void setFileServiceUrl(String fileServiceUrl) {
        this.fileServiceUrl = fileServiceUrl;
    }

    public boolean isCompressLargeBody() {
        return compressLargeBody;
    }

    public void setCompressLargeBody(boolean compressLargeBody) {
        this.compressLargeBody = compressLargeBody;
    }

    public String getUmpConnectorUrls() {
        return umpConnectorUrls;
    }

    public void setUmpConnectorUrls(String umpConnectorUrls) {
        this.umpConnectorUrls = umpConnectorUrls;
    }

    public long getLoginTimeoutMillis() {
        return loginTimeoutMillis;
    }

    public void setLoginTimeoutMillis( long loginTimeoutMillis ){
        this.loginTimeoutMillis = loginTimeoutMillis;
    }

    public String getConnectorIp() {
        return connectorIp;
    }

    public void setConnectorIp(String connectorIp) {
        this.connectorIp = connectorIp;
    }

    /**
     * Gets its result by cases: null gives the four-character text "null", a value of up to eight
     * characters comes back unchanged, and a longer one keeps its first and last four characters
     * with six asterisks between them.
     */
    static public String hideSecret(String appSecret) {
        final int minLength = 8;

        if (appSecret == null) {
            return "null";
        }

        if (appSecret.length() <= minLength) {
            return appSecret;
        }

        String secret = appSecret;
        // A value reaching this point has at least nine characters, so the two substrings never
        // overlap; for example "abcdefghijkl" (12 characters) gives "abcd" + "******" + "ijkl".
        secret = appSecret.substring(0, 4) + "******" + appSecret.substring(appSecret.length() - 4);
        return secret;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    /**
     * Another name for appSecret: getAppSecret and setAppSecret touch the same field.
     */
    public String getAccountSecret() {
        return appSecret;
    }

    /**
     * Overwrites the value set through setAppSecret, and the reverse.
     */
    public void setAccountSecret(String accountSecret) {
        this.appSecret = accountSecret;
    }

    @Override
    public String toString() {
        // The secret is passed through hideSecret and never printed as stored; account,
        // enterprise, dc and zone are not included.
        return "ClientConfig{" +
                "appId='" + appId + '\'' +
                ", appSecret='" + hideSecret(appSecret) + '\'' +
                ", topic='" + topic + '\'' +
                ", clientIp='" + clientIp + '\'' +
                ", instanceName='" + instanceName + '\'' +
                ", umpNamesrvUrls='" + umpNamesrvUrls + '\'' +
                ", encryptTransport=" + encryptTransport +
                ", tags='" + tags + '\'' +
                ", fileServiceUrl='" + fileServiceUrl + '\'' +
                ", compressLargeBody=" + compressLargeBody +
                ", umpConnectorUrls='" + umpConnectorUrls + '\'' +
                ", loginTimeoutMillis='" + loginTimeoutMillis + '\'' +
                ", connectorIp='" + connectorIp + '\'' +
                '}';
    }
}
