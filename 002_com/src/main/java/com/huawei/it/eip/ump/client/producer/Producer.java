/*
 * Sends single messages through a RocketMQ producer, moving oversized bodies to a file service
 * first. startClient runs the base start, fetches the file service URL, and then builds and starts
 * the DefaultMQProducer, whose group is derived from the app ID and topic. shutdownClient tears
 * that producer down and sets it to null, which the send methods treat as not started. Each send
 * validates the body, tags and message group ID, may replace the body with a JSON reference to an
 * upload, and routes messages that have a group ID through hash-based queue selection. Failed
 * sends count toward a periodic channel reset.
 */
package com.huawei.it.eip.ump.client.producer;

import com.alibaba.fastjson.JSON;
import com.huawei.it.eip.ump.client.AbstractClient;
import com.huawei.it.eip.ump.client.admin.UmpAdmin;
import com.huawei.it.eip.ump.client.http.BodyStorageInfo;
import com.huawei.it.eip.ump.client.http.FsErrorRespException;
import com.huawei.it.eip.ump.client.http.HttpFsClient;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.util.CommonUtils;
import com.huawei.it.eip.ump.common.util.DigestUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.rocketmq.client.ext.exception.MQClientException;
import org.apache.rocketmq.client.ext.impl.MQClientManager;
import org.apache.rocketmq.client.ext.mqs.ClientConfigMap;
import org.apache.rocketmq.client.ext.producer.DefaultMQProducer;
import org.apache.rocketmq.client.ext.producer.SendStatus;
import org.apache.rocketmq.client.ext.producer.selector.SelectMessageQueueByHash;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.UtilAll;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Producer extends AbstractClient implements UmpAdmin {

    protected static final Logger LOGGER;
    /**
     * 500 MiB, that is 524288000 bytes; bodies above it are rejected rather than uploaded.
     */
    public static final long LARGE_BODY_MAX_SIZE = 500L * 1024L * 1024L;
    public static final String LARGE_BODY_COMPRESS_TYPE = "zip";

    static {
        LOGGER = LoggerFactory.getLogger("UmpClient");
    }

    /**
     * \p{Graph} in Java matches visible US-ASCII characters only, so spaces, control characters
     * and non-ASCII letters fail; the length must be 1 to 128.
     */
    private static final Pattern MESSAGE_GROUP_ID_PATTERN = Pattern.compile("^\\p{Graph}{1,128}$");

    protected HttpFsClient httpFsClient;

    protected DefaultMQProducer defaultMQProducer;

    /**
     * Counts failed sends; each time it reaches a multiple of resetChannelPeriodTimes,
     * the current channel is reset.
     */
    protected final AtomicLong sendFailedCounter = new AtomicLong(0L);
    /**
     * Changed through setResetChannelPeriodTimes, which turns zero or negative values into 3.
     */
    protected int resetChannelPeriodTimes = 3;

    protected SelectMessageQueueByHash selectMessageQueueByHash;

    public Producer() {
        this.clientLoginCode = 19;
        this.clientName = "producer";
        this.httpFsClient = new HttpFsClient();
        this.selectMessageQueueByHash = new SelectMessageQueueByHash();
    }

    /**
     * Hashes the body with SHA-256 so the upload URL names its content, then makes up to three
     * upload attempts with the app ID and secret as headers.
     */
    private String tryUpload(byte[] body) throws UmpException, NoSuchAlgorithmException, InterruptedException {
        String sha256AsHex = DigestUtils.sha256AsHex(body);
        String uploadUrl = this.httpFsClient.buildUploadUrl(this.getFileServiceUrl(), sha256AsHex);
        Map<String, String> headers = new HashMap<>();
        headers.put("appid", this.getAppId());
        headers.put("token", this.getAppSecret());
        String resp = null;
        int retries = 3;
        while (retries > 0) {
            retries--;
            try {
                resp = this.httpFsClient.upload(uploadUrl, body, headers);
                break;
            } catch (Exception ex) {
                // Only failures with attempts left may retry: a socket timeout retries at once, an
                // FsErrorRespException with status 400 or 500 waits one second first, and anything
                // else throws. For example, a timeout, then a 500, then another timeout makes
                // three attempts and then throws.
                if (retries > 0) {
                    if (ex instanceof SocketTimeoutException) {
                        continue;
                    }
                    if (ex instanceof FsErrorRespException) {
                        FsErrorRespException respException = (FsErrorRespException) ex;
                        if (respException.getStatusCode() == 400 || respException.getStatusCode() == 500) {
                            Thread.sleep(1000L);
                            continue;
                        }
                    }
                }
                throw new UmpException("Upload large body httpFsClient exception, " + uploadUrl, ex);
            }
        }
        // The loop exits only through break after an upload returns or through a throw, so this is
        // the upload's response.
        return resp;
    }

    /**
     * Mutates and returns the message passed in. A message whose body an earlier send uploaded
     * keeps its markers and its reference body, so a resend delivers the uploaded body. Otherwise
     * the two large-body properties are cleared first. Without a file service URL the message is
     * returned unchanged.
     */
    protected Message processMessageBeforeSend(Message message) throws UmpException {
        if (CommonUtils.isNotEmpty(message.getProperty("UmpLargeBodySize"))) {
            return message;
        }
        message.clearProperty("UmpLargeBodySize");
        message.clearProperty("UmpLargeBodyCompressed");
        if (this.getFileServiceUrl() == null || "".equals(this.getFileServiceUrl())) {
            return message;
        }

        // The original, uncompressed length decides whether to upload and is what UmpLargeBodySize
        // records. With a maxMessageSize of 4194304, a 5000000-byte body is uploaded and a
        // 4000000-byte body is sent as is.
        int bodySize = message.getBody().length;
        if (bodySize > this.maxMessageSize) {
            if (bodySize > LARGE_BODY_MAX_SIZE) {
                throw new UmpException("Message body too large, more than limit " + LARGE_BODY_MAX_SIZE);
            }
            boolean compressed = false;
            byte[] body = message.getBody();
            if (this.isCompressLargeBody()) {
                try {
                    // Compression level 5; a null result or an IOException leaves the body
                    // uncompressed, and the upload goes ahead without the compressed marker.
                    byte[] data = UtilAll.compress(body, 5);
                    if (data != null) {
                        body = data;
                        compressed = true;
                    }
                } catch (IOException e) {
                    LOGGER.error("compress message body exception", e);
                }
            }
            try {
                String resp = this.tryUpload(body);
                // The body becomes the UTF-8 JSON from buildContentForLargeBody, and the markers
                // are set only after the upload succeeds, so a failed upload leaves the original
                // body and no markers.
                message.setBody(this.buildContentForLargeBody(resp).getBytes("UTF-8"));
                message.setProperty("UmpLargeBodySize", String.valueOf(bodySize));
                if (compressed) {
                    message.setProperty("UmpLargeBodyCompressed", LARGE_BODY_COMPRESS_TYPE);
                }
            } catch (Exception e) {
                throw new UmpException("Failed to upload large message body", e);
            }
        }
        return message;
    }

    /**
     * Trims the file service response to get the file ID. It then wraps that ID, a download URL
     * built from the same ID and a fixed remark in a BodyStorageInfo serialized as JSON.
     */
    protected String buildContentForLargeBody(String fileServiceResponse) {
        String fileid = fileServiceResponse.trim();
        BodyStorageInfo bs = new BodyStorageInfo();
        bs.setFileid(fileid);
        bs.setUrl(this.httpFsClient.buildDownloadUrl(this.getFileServiceUrl(), fileid));
        bs.setRemark("Original body is stored in File Service.");
        return JSON.toJSONString(bs);
    }


    /**
     * 消息发送，严格按照sn排序(FIFO)
     *
     * @param message    待发送消息
     * @param hashObject 该参数会计算一个哈希值，进而决定消息会发送到哪个队列（分区），哈希值相同的消息会被投递到同一队列（分区）。
     *                   该参数应具备唯一性，即不同的消息设置的值不能相同。
     *                   该参数如果设置不当，则可能导致消息不均匀地落到少数几个队列（分区），进而导致发送效率下降。
     * @return 发送结果
     * @throws UmpException e
     * @deprecated 这里做的是兼容，建议使用send(Message)或send(Message,long)将该参数设置到Message中
     */
    @Deprecated
    public SendResult send(Message message, Object hashObject) throws UmpException {
        if (hashObject != null) {
            // String.valueOf turns any object into the group ID and overwrites one already on the
            // message; a null hashObject keeps the existing one.
            message.setMessageGroupId(String.valueOf(hashObject));
        }
        return this.send(message);
    }

    /**
     * 消息发送，默认超时时间
     *
     * @param message 待发送消息
     * @return 发送结果
     * @throws UmpException e
     */
    public SendResult send(Message message) throws UmpException {
        return send(message, sendMsgTimeout);
    }

    /**
     * 消息发送，指定超时时间
     *
     * @param message       待发送消息
     * @param timeoutMillis 超时时间
     * @return 发送结果
     * @throws UmpException e
     */
    public SendResult send(Message message, long timeoutMillis) throws UmpException {

        SendResult sendResult;

        // Shorter timeouts are raised to sendMsgTimeout; longer ones are kept.
        timeoutMillis = timeoutMillis < sendMsgTimeout ? sendMsgTimeout : timeoutMillis;

        // Checks run in this order: body, tags, group ID, started state. Each failure throws
        // before anything is uploaded or sent.
        if (message.getBody() == null || message.getBody().length == 0) {
            throw new UmpException("Message body is required.");
        }

        if (!CommonUtils.verifyTags(fixClientConfig.getTags(), message.getTags())) {
            String errorMessage = String
                    .format(Locale.ROOT, "Message tag[%s] must be contained in producer's tags[%s].", message.getTags(),
                            fixClientConfig.getTags());
            throw new UmpException(errorMessage);
        }

        if (!verifyMessageGroupId(message.getMessageGroupId())) {
            throw new UmpException(
                    "messageGroupId should contains printable characters only (but no space), and max length is 128.");
        }

        if (defaultMQProducer == null) {
            throw new UmpException("Producer is not started.");
        }

        // Runs outside the try block, so an upload failure throws its own UmpException and does
        // not count toward the channel reset.
        processMessageBeforeSend(message);

        try {
            org.apache.rocketmq.client.ext.producer.SendResult result = null;
            // Messages sharing a group ID are hashed to the same queue, which keeps their order;
            // without a group ID the producer picks the queue itself.
            if (CommonUtils.isEmpty(message.getMessageGroupId())) {
                result = defaultMQProducer.send(toMqMessage(message), timeoutMillis);
            } else {
                result = defaultMQProducer
                        .send(toMqMessage(message), selectMessageQueueByHash, message.getMessageGroupId(),
                                timeoutMillis);
            }

            sendResult = new SendResult();
            sendResult.setMessageId(message.getMessageId());
            sendResult.setBusinessId(message.getBusinessId());

            // SLAVE_NOT_AVAILABLE is counted as success too; any other status gives success false
            // rather than an exception.
            if (SendStatus.SEND_OK == result.getSendStatus()
                    || SendStatus.SLAVE_NOT_AVAILABLE == result.getSendStatus()) {
                sendResult.setSuccess(true);
            } else {
                sendResult.setSuccess(false);
            }

        } catch (Throwable e) {
            // With the default period of 3, the channel is reset on the 3rd, 6th, 9th failure and
            // so on. The counter is shared with BatchProducer's sends.
            if (sendFailedCounter.incrementAndGet() % resetChannelPeriodTimes == 0L) {
                this.resetCurrentChannel();
                LOGGER.warn("Reset the current channel, failed count: {}.", sendFailedCounter.get());
            }
            throw new UmpException(e);
        }
        return sendResult;
    }

    private DefaultMQProducer createProducer() {
        String appId = this.getAppId();
        // Every character other than %, |, letters, digits, _ and - becomes '-', so an app ID of
        // my.app with topic T1 gives the group my-app_T1.
        String formatedAppId = appId.replaceAll("[^%|a-zA-Z0-9_-]", "-");
        String topic = getTopic();
        String producerGroup = formatedAppId + "_" + topic;
        defaultMQProducer = instanceMQProducer(producerGroup);
        String instanceName = producerGroup + "_" + this.getInstanceName();
        instanceName = instanceName + "_" + CommonUtils.formatAppId("v2.2.0.beta");
        defaultMQProducer.setInstanceName(instanceName);
        defaultMQProducer.setMaxMessageSize(this.maxMessageSize);
        defaultMQProducer.setCompressMsgBodyOverHowmuch(compressSize);
        defaultMQProducer.setNamesrvAddr(this.getConnectorUrl());

        defaultMQProducer.setClientCallbackExecutorThreads(this.getClientCallbackExecutorThreads());

        // Registers this client under the producer's client ID so that code keyed by that ID can
        // find this configuration.
        ClientConfigMap.put(defaultMQProducer.buildMQClientId(), this);
        return defaultMQProducer;
    }

    protected DefaultMQProducer instanceMQProducer(String group) {
        return new DefaultMQProducer(group);
    }

    @Override
    protected void startClient() throws MQClientException {
        // The order matters: base start first, then the file service URL, then the producer, whose
        // name server address comes from getConnectorUrl.
        super.startClient();
        // 拉取大正文URL
        this.fetchFileServiceUrl();
        //build instance
        createProducer().start();
    }

    @Override
    protected void shutdownClient() {
        if (defaultMQProducer != null) {
            if (defaultMQProducer.getDefaultMQProducerImpl() != null && defaultMQProducer.getDefaultMQProducerImpl()
                    .getmQClientFactory() != null &&
                    defaultMQProducer.getDefaultMQProducerImpl().getmQClientFactory().getScheduledExecutorService()
                            != null) {
                defaultMQProducer.getDefaultMQProducerImpl().getmQClientFactory().getScheduledExecutorService()
                        .shutdown();
            }
            // A client factory left over from a failed start is removed from MQClientManager, so a
            // later start with the same client ID builds a new one.
            if (ServiceState.START_FAILED == defaultMQProducer.getDefaultMQProducerImpl().getServiceState()) {
                MQClientManager.getInstance().removeClientFactory(defaultMQProducer.buildMQClientId());
            }

            defaultMQProducer.shutdown();
            // Clearing the field makes send and sendBatch report that the producer is not started.
            defaultMQProducer = null;
        }
    }

    public boolean verifyMessageGroupId(String messageGroupId) {
        if (CommonUtils.isEmpty(messageGroupId)) {
            return true;
        }
        if (MESSAGE_GROUP_ID_PATTERN.matcher(messageGroupId).matches()) {
            return true;
        }
        return false;
    }

    public int getResetChannelPeriodTimes() {
        return resetChannelPeriodTimes;
    }

    public void setResetChannelPeriodTimes(int resetChannelPeriodTimes) {
        // Zero or negative values fall back to 3, which also keeps the modulo in send from
        // dividing by zero.
        if (resetChannelPeriodTimes <= 0) {
            resetChannelPeriodTimes = 3;
        }
        this.resetChannelPeriodTimes = resetChannelPeriodTimes;
    }

    /**
     * producer没有心跳机制，不需要检查是否处于存活状态
     * @deprecated 已无实际功效，这里做的只是兼容
     */
    @Deprecated
    public boolean isKeepHeartBeat() {
        return false;
    }

    /**
     * producer没有心跳机制，不需要检查是否处于存活状态
     * @deprecated 已无实际功效，这里做的只是兼容
     */
    @Deprecated
    public void setKeepHeartBeat(boolean keepHeartBeat) {
        // do nothing
    }

    @Override
    public void setTopic(String topic) {
        // The topic is fixed once the producer has started, because createProducer has already
        // built the group and instance name from it; the call is logged and ignored.
        if (this.isStarted()) {
            LOGGER.warn("Can not change the topic after producer has been stared.");
            return;
        }
        super.setTopic(topic);
    }
}
