/*
 * Wraps a RocketMQ push consumer. Settings made through the setters are copied onto a
 * DefaultMQPushConsumer when startClient runs, and startClient builds the large-body helper before
 * the consumer starts. Each delivered batch goes to handleMessage, which converts the first
 * message, lets processMessageBeforeConsume replace its body, and calls the registered
 * MessageListener. It then maps the listener's status to a RocketMQ status and optional retry
 * delay level, and sends a one-way log record. A static map shared by every Consumer in the JVM
 * counts live instances per name-server URLs and consumer group, so isAddInstanceAllow can cap
 * them; both shutdown paths remove the instance from that map.
 */
package com.huawei.it.eip.ump.client.consumer;

import com.alibaba.fastjson.JSON;
import com.huawei.it.eip.ump.client.AbstractClient;
import com.huawei.it.eip.ump.client.admin.UmpAdmin;
import com.huawei.it.eip.ump.client.http.HttpFsClient;
import com.huawei.it.eip.ump.client.listener.MessageListener;
import com.huawei.it.eip.ump.common.constant.UmpConstants;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.log.LogOperateType;
import com.huawei.it.eip.ump.common.log.MessageLogBo;
import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.util.CommonUtils;
import com.huawei.it.eip.ump.common.util.LogUtils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.ext.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.ext.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.ext.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.ext.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.ext.exception.MQClientException;
import org.apache.rocketmq.client.ext.mqs.ClientConfigMap;
import org.apache.rocketmq.client.ext.mqs.ConsumeTimeoutHook;
import org.apache.rocketmq.common.message.MessageClientExt;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消费者客户端
 */
public class Consumer extends AbstractClient implements UmpAdmin{
    private static final Logger LOGGER = LoggerFactory.getLogger("UmpClient");

    /** 单个消费者实例同时存在的最大个数，顺序消费模式为64，并发消费模式为8 */
    private static final int CONSUMER_ORDER_INSTANCE_MAX = 64;
    private static final int CONSUMER_INSTANCE_MAX = 8;

    /**
     * Assigned in createConsumer and read by sendLogMessage for the group and instance name. Both
     * shutdown paths set it back to null, and they test it for null so that a second call does
     * nothing.
     */
    private DefaultMQPushConsumer defaultMQPushConsumer;

    /** 消费模式：默认群组消费模式 */
    private MessageModel messageModel = MessageModel.CLUSTERING;
    /** 消费时间点：默认为30分钟前；消费位置：默认为从队列中第一条消息开始 */
    private String consumeTimestamp = CommonUtils.timeMillisToHumanString3(System.currentTimeMillis() - (1000 * 60 * 30));
    /**
     * The consumeTimestamp above is computed once, when the object is constructed, so its
     * 30-minute offset counts back from construction time, not from start time.
     */
    private ConsumeFromWhere consumeFromWhere = ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET;

    /** 消息监听器 **/
    private MessageListener messageListener;

    /** 消费线程的最小和最大线程数 **/
    private int consumeThreadMin = 8;
    /**
     * A value of 1 for both min and max is what isAddInstanceAllow treats as ordered mode;
     * otherwise these values are only copied onto the push consumer.
     */
    private int consumeThreadMax = 32;

    /** 按tags分组 */
    private boolean groupWithTags = false;
    /** 单队列消息量堆积门限值 */
    private int pullThresholdForQueue = 1000;
    /** 拉取消息的时间间隔 */
    private long pullInterval = 0;
    /** 每次消费的批次数 */
    private int consumeMessageBatchMaxSize = 1;
    /** 每次拉取消息的批次数 */
    private int pullBatchSize = 32;

    /** 大Body消息 辅助类 **/
    protected ConsumerLargeBodyHelper largeBodyHelper = null;

    /** 消费者重试的时间阶梯 **/
    private DelayTime[] delayTimeArray;

    /** 订阅组，非空时追加到consumerGroup后面 **/
    private String subGroup;

    /** 客户自定义消费超时的时间, 单位:分钟 **/
    private long consumeTimeoutMinutes = 0;

    /** ConsumerMap，key=(namesrv地址)_(consumerGroup) **/
    private static final ConcurrentHashMap<String, List<Consumer>> consumerMap = new ConcurrentHashMap<>();

    /** 是否禁用消息重试 **/
    private boolean isDisableConsumeLaterRetry = false;
    /** 消费超时后是否需要重试. 默认:重试 **/
    private boolean isConsumeTimeoutWithRetry = true;
    /** 消费超时后自定义重试阶梯. 如不设置,不转换延时级别 **/
    private DelayTime[] consumeTimeoutRetryDelayTimeArray;
    /** 超过消费超时时间后, 是否取消do Consume的线程. 默认：否 **/
    private boolean isConsumeTimeoutConsumeThreadCancel = false;

    /**
     * Only sets the inherited login code; every other setting keeps its field default until a
     * setter changes it.
     */
    public Consumer(){
        this.clientLoginCode = 18;
    }


    /**
     * 针对大Body消息进行特殊处理: 调用UMP Web获取body信息
     */
    protected Message processMessageBeforeConsume(Message message) throws UmpException{
        // startClient assigns largeBodyHelper before the push consumer starts, so the helper is
        // set whenever handleMessage reaches this call; the fetched bytes replace the delivered
        // body.
        message.setBody(largeBodyHelper.fetchBody(message));
       // 还原参数
        message.clearProperty("UmpLargeBodySize");
        message.clearProperty("UmpLargeBodyCompressed");

        return message;
    }

    /**
     * 创建用于处理大BODY消息的helper
     */
    public ConsumerLargeBodyHelper createLargeBodyHelper(){

        // Takes its credentials from the client's app id and secret, so those must be configured
        // first; startClient calls this right after super.startClient.
        HttpFsClient httpFsClient = new HttpFsClient();
        httpFsClient.setAppid(getAppId());
        httpFsClient.setToken(getAppSecret());

        return new ConsumerLargeBodyHelper(httpFsClient);
    }

    /**
     * 创建消费者
     */
    private DefaultMQPushConsumer createConsumer() throws MQClientException{

        String appId = getAppId();
        appId = CommonUtils.formatAppId(appId);
        String topic = getTopic();

        // The group name is computed once and reused both for the instance name and for the push
        // consumer itself.
        String consumerGroup = generateConsumerGroup();

        String instanceName = generateInstanceName(appId, consumerGroup);

        defaultMQPushConsumer = new DefaultMQPushConsumer(consumerGroup);

        defaultMQPushConsumer.setNamesrvAddr(getConnectorUrl());
        defaultMQPushConsumer.setInstanceName(instanceName);
        defaultMQPushConsumer.subscribe(topic, getTags());
        // Every batch the push consumer delivers is routed to handleMessage under the concurrent
        // listener contract.
        defaultMQPushConsumer.registerMessageListener((MessageListenerConcurrently) this::handleMessage);
        defaultMQPushConsumer.setMessageModel(convertMessageModel(getMessageModel()));
        defaultMQPushConsumer.setConsumeFromWhere(convertConsumeFromWhere(getConsumeFromWhere()));
        // An empty timestamp is not passed on, so the push consumer keeps its own default in that
        // case.
        if (!CommonUtils.isEmpty(getConsumeTimestamp())){
            defaultMQPushConsumer.setConsumeTimestamp(getConsumeTimestamp());
        }
        defaultMQPushConsumer.setConsumeThreadMin(getConsumeThreadMin());
        defaultMQPushConsumer.setConsumeThreadMax(getConsumeThreadMax());
        defaultMQPushConsumer.setPullThresholdForQueue(getPullThresholdForQueue());
        defaultMQPushConsumer.setPullInterval(getPullInterval());
        defaultMQPushConsumer.setPullBatchSize(getPullBatchSize());
        defaultMQPushConsumer.setConsumeMessageBatchMaxSize(consumeMessageBatchMaxSize);
        defaultMQPushConsumer.setConsumeTimeout(consumeTimeoutMinutes);
        defaultMQPushConsumer.setDisableConsumeLaterRetry(isDisableConsumeLaterRetry);
        // 设置消费超时hook处理方法，用于根据需求设置重试阶梯
        defaultMQPushConsumer.setConsumeTimeoutHook(new ConsumeTimeoutHook() {
            // Logs a CONSUME_TIMEOUT record with the retry-disable field empty and the
            // cancel-thread flag as the string "true" or "false".
            @Override
            public void doHook(MessageExt messageExt, long costMillis) {
                    sendLogMessage(messageExt, LogOperateType.CONSUME_TIMEOUT, costMillis, "",
                            String.valueOf(isConsumeTimeoutConsumeThreadCancel));
            }

            @Override
            public boolean isConsumeTimeoutWithRetry() {
                // Reads the outer field each time it is called rather than a value captured when
                // the hook was built.
                return Consumer.this.isConsumeTimeoutWithRetry;
            }

            @Override
            public int convertDelayTimeLevel(int delayTimeLevel) {
                // 如果自定义的消费超时重试时间阶梯为空,直接返回原延时级别
                if (Consumer.this.consumeTimeoutRetryDelayTimeArray == null
                        || Consumer.this.consumeTimeoutRetryDelayTimeArray.length == 0) {
                    // With no custom steps the incoming level passes through unchanged, instead of
                    // the 0 that the shared convertDelayTimeLevel returns for an empty array.
                    return delayTimeLevel;
                }
                return Consumer.this.convertDelayTimeLevel(Consumer.this.consumeTimeoutRetryDelayTimeArray,
                        delayTimeLevel);
            }

            @Override
            public boolean isConsumeTimeoutConsumeThreadCancel() {
                return Consumer.this.isConsumeTimeoutConsumeThreadCancel;
            }
        });
        defaultMQPushConsumer.setClientCallbackExecutorThreads(super.getClientCallbackExecutorThreads());
        // Registers this Consumer under the RocketMQ client id, so a lookup in ClientConfigMap by
        // that id reaches this object's settings.
        ClientConfigMap.put(defaultMQPushConsumer.buildMQClientId(), this);
        return  defaultMQPushConsumer;
    }

    /**
     * 生成Instance Name
     */
    private String generateInstanceName(String appId, String consumerGroup) {
        // In the default clustering mode the name is the app id plus a fresh UUID, so each start
        // gets a new name.
        String instanceName = appId + "_" + CommonUtils.generateUuid();
        // 如果是广播消费模式，则标识成唯一实例名，连接相同namesrv集群的所有实例标识成consumerGroup+“_”+instanceName
        MessageModel messageModel = getMessageModel() == null ? MessageModel.CLUSTERING : getMessageModel();
        // Broadcasting replaces the random part with the consumer group plus the configured
        // instance name, or the client IP when none is set. The name therefore stays the same
        // across restarts on one host.
        if(MessageModel.BROADCASTING == messageModel){
            boolean isEmpty = CommonUtils.isEmpty(getInstanceName());
            String clientInstanceName = isEmpty ? getClientIp() : getInstanceName();
            instanceName = consumerGroup + "_" + clientInstanceName;
        }
        // The same suffix is appended in both modes.
        instanceName = instanceName + "_" + CommonUtils.formatAppId("v2.2.0.beta");
        return instanceName;
    }

    private ConsumeConcurrentlyStatus handleMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {

        final MessageExt messageExt = msgs.get(0);
        // Starts as RECONSUME_LATER, so an exception from conversion, body fetch or the listener
        // leaves the message marked for retry.
        ConsumeStatus consumeStatus = ConsumeStatus.RECONSUME_LATER;
        ConsumeConcurrentlyStatus consumeConcurrentlyStatus = ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        LogOperateType logOperateType = LogOperateType.RECEIVE_SUCCESS;

        // Start time for the costMillis that sendLogMessage computes.
        final long startMillis = System.currentTimeMillis();
        try{

            Message message = toUmpMessage(messageExt);
            // 子类可继承本方法对消息进行特殊处理(如：大消息通过类似http方式进行消息获取)
            processMessageBeforeConsume(message);
            // Only a normal return from the listener replaces the retry default.
            consumeStatus = messageListener.consume(message);

        }catch (Exception ex){
            // The exception is logged and swallowed; the finally block then treats the message as
            // failed.
            LOGGER.error(ex.getMessage(),ex);
        }finally {
            // 需要稍后重试
            if(ConsumeStatus.RECONSUME_LATER == consumeStatus){
                logOperateType = LogOperateType.RECEIVE_ERROR;
                consumeConcurrentlyStatus = ConsumeConcurrentlyStatus.RECONSUME_LATER;
                // Only custom steps override the next delay. For example, with step levels 3, 5
                // and 9, a message at level 4 is retried at level 5, and a message at level 9 gets
                // -1.
                if (delayTimeArray != null && delayTimeArray.length > 0) {
                    // 设置延时消费级别
                    context.setDelayLevelWhenNextConsume(
                            convertDelayTimeLevel(delayTimeArray, messageExt.getDelayTimeLevel()));
                }
            }

            // 通知单日志监控
            sendLogMessage(messageExt, logOperateType, startMillis, isDisableConsumeLaterRetry ? "true" : "", "");
        }

        // Disabling retry turns the result into success only after the log is sent, so that log
        // still records RECEIVE_ERROR with retryDisable "true".
        if (isDisableConsumeLaterRetry){
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }

        return consumeConcurrentlyStatus;
    }


    /**
     * 判别是否需要实例化当前应用的客户端实例<br>
     *  单个消费者实例同时存在的最大个数，顺序消费模式为64，并发消费模式为8<br>
     *      CONSUME_THREAD_MIN=CONSUME_THREAD_MAX=1 顺序消费模式<br>
     *      否则为并发消费模式<br>
     * @return  true:可以继续创建 <br>
     *          false:无法创建新实例
     */
    @Override
    protected boolean isAddInstanceAllow() {
        // Key shape "(urls)_(group)". For example, group "A_T" gives "(urls)_(A_T)"; shutdown
        // rebuilds the same string to find this instance again.
        String consumerUniqueKey = String.format(Locale.ROOT, "(%s)_(%s)", getUmpNamesrvUrls(), generateConsumerGroup());

        // A null result means no instance has been registered under this key yet.
        List<Consumer> cacheConsumerList = consumerMap.getOrDefault(consumerUniqueKey, null);

        // 如果当前消费者实例不存在，则实例化，直接返回true, 否则:进行同个消费者实例最大个数检测
        if(cacheConsumerList == null){
            // Vector gives synchronized adds and removes, since several consumers can share one
            // list.
            final List<Consumer> consumerListNew = new Vector<>();
            // putIfAbsent keeps whichever list was stored first, and the get below reads that
            // stored list rather than the local one.
            consumerMap.putIfAbsent(consumerUniqueKey, consumerListNew);
        }else{
            // Both thread counts equal to 1 selects the ordered limit of 64; any other combination
            // selects the concurrent limit of 8.
            if((getConsumeThreadMin()==1) && (getConsumeThreadMax()==1)){
                // 顺序消费模式>=64
                if(cacheConsumerList.size() >= CONSUMER_ORDER_INSTANCE_MAX){
                    return false;
                }
            }else{
                // 并发消费模式>=8
                if(cacheConsumerList.size() >= CONSUMER_INSTANCE_MAX){
                    return false;
                }
            }
        }

        // Reached for a new key and for an existing key under its limit; each time, the list grows
        // by one entry.
        consumerMap.get(consumerUniqueKey).add(this);
        return true;
    }

    /**
     * 根据参数生成consumerGroup
     */
    private String generateConsumerGroup() {
        // For example, app id A, topic T, tags X with groupWithTags on, and subGroup S produce
        // formatted A, then "_T", then "_" plus formatted X, then "_" plus formatted S.
        String consumerGroup = CommonUtils.formatAppId(getAppId()) + "_" + getTopic();
        if (isGroupWithTags()) {
            String tags = CommonUtils.formatTags(getTags());
            // Tags that are empty after formatting add nothing, so groupWithTags with no tags
            // gives the same group as leaving it off.
            if (CommonUtils.isNotEmpty(tags)) {
                consumerGroup += "_" + tags;
            }
        }

        if (CommonUtils.isNotEmpty(subGroup)) {
            String formattedSubGroup = CommonUtils.formatAppId(subGroup);
            consumerGroup += "_" + formattedSubGroup;
        }

        // Also logs on every call from isAddInstanceAllow and the shutdown paths, not only at
        // creation.
        LOGGER.info("The consumerGroup is {}", consumerGroup);
        return consumerGroup;
    }

    /**
     * 订阅消息
     * @param messageListener 消息监听器
     */
    public void subscribe(MessageListener messageListener){
        // Only stores the listener that handleMessage calls; checkConfig rejects a consumer whose
        // listener was never set.
        this.messageListener = messageListener;
    }

    /**
     * 单向通知到单日志监控
     */
    private void sendLogMessage(final MessageExt messageExt, LogOperateType logOperateType, final long startMillis,
                                String retryDisable, String cancelThread) {

        // The whole body sits inside a try, so a logging failure is logged and never changes the
        // consume result.
        try{

            // 适配HW Message
            Map<String, String> userProperties = CommonUtils.mapCoppy(messageExt.getProperties());

            // fixClientConfig and remotingClient come from the parent class; defaultMQPushConsumer
            // must still be set, which holds between createConsumer and shutdown.
            userProperties.put("app_id", fixClientConfig.getAppId());
            userProperties.put("client_ip_address", fixClientConfig.getClientIp());
            userProperties.put("consumer_group", defaultMQPushConsumer.getConsumerGroup());
            userProperties.put("consumer_instance", defaultMQPushConsumer.getInstanceName());
            userProperties.put("message_model", String.valueOf(getMessageModel()));

            // 注意大消息时，该方法默认返回值是0
            int messageSize = messageExt.getBody() == null ? 0 : messageExt.getBody().length;

            // 如果body是大Body，则取附加属性里面的值
            int largeBodySize = getLargeBodySize(userProperties);
            // The property size wins only when positive. For example, an empty body with property
            // "2048" logs 2048, while -1 from getLargeBodySize keeps the body length.
            if(largeBodySize > 0){
                messageSize = largeBodySize;
            }

            // The cast requires that the delivered message is a MessageClientExt, since its offset
            // message id goes into the record.
            MessageLogBo messageLogBean = LogUtils.toLogBo(userProperties,
                    ((MessageClientExt) messageExt).getOffsetMsgId(),
                    messageExt.getTopic(), logOperateType, getConnectorIp(), messageSize);

            // Elapsed time is measured from the value passed in as startMillis up to now.
            messageLogBean.setCostMillis(System.currentTimeMillis() - startMillis);
            messageLogBean.setReConsumeTimes(messageExt.getReconsumeTimes());
            messageLogBean.setRetryDisable(retryDisable);
            messageLogBean.setCancelThread(cancelThread);

            // The record is serialized to JSON and sent one way, so no reply is awaited and send
            // errors surface only as exceptions caught below.
            RemotingCommand request = RemotingCommand.createRequestCommand(919, null);
            request.setBody(JSON.toJSONString(messageLogBean).getBytes());
            remotingClient.invokeOneway(null,request, UmpConstants.TIMEOUT_MILLIS);

        }catch (Exception ex){
            LOGGER.error("Failed to send log message.",ex);
        }
    }

    /**
     * Returns -1 when the property is missing, empty or not an integer; callers use the value only
     * when it is above 0.
     */
    protected int getLargeBodySize(Map<String, String> userProperties) {
        String largeBodySize = userProperties.get("UmpLargeBodySize");
        if(CommonUtils.isNotEmpty(largeBodySize)){
            try{
                return Integer.parseInt(largeBodySize);
            }catch (Throwable ex){
                ex.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    protected void startClient() throws MQClientException {
        // Parent start runs first, then the helper is built, and only then does the push consumer
        // start, so handleMessage never sees a null helper.
        super.startClient();
        largeBodyHelper = createLargeBodyHelper();
        createConsumer().start();
    }

    @Override
    protected void shutdownClient(){
        // The null check makes a repeated call, or a call before start, do nothing.
        if(defaultMQPushConsumer != null){
            shutdownScheduledExecutorService();
            defaultMQPushConsumer.shutdown();
            defaultMQPushConsumer = null;
            // The key is rebuilt from current settings, so anything that feeds into the group name
            // must not change between start and shutdown, or removal targets another list.
            String consumerUniqueKey = String.format(Locale.ROOT, "(%s)_(%s)", getUmpNamesrvUrls(), generateConsumerGroup());
            consumerMap.get(consumerUniqueKey).remove(this);
        }
    }

    /**
     * Same steps as shutdownClient, but the push consumer gets the given timeout to finish its
     * work.
     */
    protected void shutdownClientGracefully(long timeout, TimeUnit timeUnit) throws InterruptedException {
        if(defaultMQPushConsumer != null){
            shutdownScheduledExecutorService();
            defaultMQPushConsumer.shutdownGracefully(timeout, timeUnit);
            defaultMQPushConsumer = null;
            String consumerUniqueKey = String.format(Locale.ROOT, "(%s)_(%s)", getUmpNamesrvUrls(), generateConsumerGroup());
            consumerMap.get(consumerUniqueKey).remove(this);
        }
    }

    // 额外关闭客户端工厂的scheduledExecutorService
    protected void shutdownScheduledExecutorService() {
        // Every link in the chain is checked for null before the factory's scheduled executor is
        // shut down.
        if(defaultMQPushConsumer.getDefaultMQPushConsumerImpl() != null
                && defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory() != null
                && defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getScheduledExecutorService() != null){
            defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getScheduledExecutorService()
                    .shutdown();
        }
    }

    /**
     * compareAndSet lets only the first call do the work. Any exception, including
     * InterruptedException, is wrapped in UmpException with the client name.
     */
    public void shutdownGracefully(long timeout, TimeUnit timeUnit) throws UmpException {
        try {
            if(closed.compareAndSet(false, true)){
                shutdownClientGracefully(timeout, timeUnit);
                if(namesrvService != null){
                    namesrvService.shutdown();
                }
            }
        } catch (Exception e) {
            throw new UmpException("shutdownGracefully " + clientName + " encounter exception.", e);
        }
    }

    public ConsumeFromWhere getConsumeFromWhere() {
        return consumeFromWhere;
    }

    public void setConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
        this.consumeFromWhere = consumeFromWhere;
    }

    public String getConsumeTimestamp() {
        return consumeTimestamp;
    }

    public void setConsumeTimestamp(String consumeTimestamp) {
        this.consumeTimestamp = consumeTimestamp;
    }

    public MessageModel getMessageModel() {
        return messageModel;
    }

    public void setMessageModel(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public int getConsumeThreadMin() {
        return consumeThreadMin;
    }

    public void setConsumeThreadMin(int consumeThreadMin) {
        this.consumeThreadMin = consumeThreadMin;
    }

    public int getConsumeThreadMax() {
        return consumeThreadMax;
    }

    public void setConsumeThreadMax(int consumeThreadMax) {
        this.consumeThreadMax = consumeThreadMax;
    }

    public boolean isGroupWithTags() {
        return groupWithTags;
    }

    public void setGroupWithTags(boolean groupWithTags) {
        this.groupWithTags = groupWithTags;
    }

    public int getPullThresholdForQueue() {
        return pullThresholdForQueue;
    }

    public void setPullThresholdForQueue(int pullThresholdForQueue) {
        this.pullThresholdForQueue = pullThresholdForQueue;
    }

    public long getPullInterval() {
        return pullInterval;
    }

    public void setPullInterval(long pullInterval) {
        this.pullInterval = pullInterval;
    }

    public int getPullBatchSize() {
        return pullBatchSize;
    }

    public void setPullBatchSize(int pullBatchSize) {
        this.pullBatchSize = pullBatchSize;
    }

    public String getSubGroup() {
        return subGroup;
    }

    public void setSubGroup(String subGroup) {
        this.subGroup = subGroup;
    }

    /**
     * Anything other than BROADCASTING, including null, maps to CLUSTERING.
     */
    private org.apache.rocketmq.common.protocol.heartbeat.MessageModel convertMessageModel(MessageModel messageModel){

        if(MessageModel.BROADCASTING == messageModel){
            return org.apache.rocketmq.common.protocol.heartbeat.MessageModel.BROADCASTING;
        }

        return org.apache.rocketmq.common.protocol.heartbeat.MessageModel.CLUSTERING;
    }

    /**
     * Only LAST_OFFSET and TIMESTAMP map to themselves; FIRST_OFFSET, null and any other value
     * fall back to FIRST_OFFSET.
     */
    private org.apache.rocketmq.common.consumer.ConsumeFromWhere convertConsumeFromWhere(ConsumeFromWhere consumeFromWhere){
        if(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET == consumeFromWhere) {
            return org.apache.rocketmq.common.consumer.ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET;
        }else if(ConsumeFromWhere.CONSUME_FROM_TIMESTAMP == consumeFromWhere) {
            return org.apache.rocketmq.common.consumer.ConsumeFromWhere.CONSUME_FROM_TIMESTAMP;
        }

        return org.apache.rocketmq.common.consumer.ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET;
    }

    @Override
    protected void checkConfig() throws UmpException {

        super.checkConfig();
        // Rejects a start without a listener, because handleMessage calls it with no null check.
        if(messageListener == null){
            throw new UmpException("messageListener is required.");
        }
    }

    public DelayTime[] getDelayTimeArray() {
        return delayTimeArray;
    }

    public void setDelayTimeArray(DelayTime[] delayTimeArray) {
        // 对DelayTime[]先升序排序, 再赋给成员变量
        DelayTime[] sortTimeDelayArray = sortDelayTimeArray(delayTimeArray);

        // Stores the deduplicated, sorted array; null or empty input is stored unchanged.
        this.delayTimeArray = sortTimeDelayArray;
    }


    /**
     * 给DelayTime 数组去重并升序排序
     *
     * @param delayTimeArray 延迟时间数组DelayTime[]
     * @return DelayTime[]    升序排序后的延迟时间DelayTime[]
     */
    private DelayTime[] sortDelayTimeArray(DelayTime[] delayTimeArray) {

        // Null or empty input is returned as is, and convertDelayTimeLevel treats both as having
        // no steps.
        if (delayTimeArray != null && delayTimeArray.length > 0) {
            // 加入EnumSet去重后再升序排序
            Set<DelayTime> set = EnumSet.noneOf(DelayTime.class);

            // EnumSet drops duplicates and iterates in declaration order, and the enum sort below
            // uses that same order. The conversion takes the last element as the highest level.
            set.addAll(Arrays.asList(delayTimeArray));
            delayTimeArray = set.toArray(new DelayTime[0]);
            Arrays.sort(delayTimeArray);
        }
        return delayTimeArray;
    }

    /**
     * 计算消费重试应当的延迟时间级别
     *
     * @param timeLevelArray 延迟时间级别数组
     * @param delayTimeLevel 需要转换的延迟时间级别
     * @return 消费重试应当的延迟时间级别，如果超出转换范围，返回-1直接进入dlq死信队列
     */
    private int convertDelayTimeLevel(DelayTime[] timeLevelArray, int delayTimeLevel) {

        // Returns 0 when there are no steps; the timeout hook checks this case itself, so it
        // passes the original level through instead.
        if (timeLevelArray == null || timeLevelArray.length == 0) {
            return 0;
        }
        // 超出delayTimeArray 阈值后，进入死信队列
        int max = timeLevelArray[timeLevelArray.length - 1].level();
        // Levels at or above the last step give -1. For example, with steps 3, 5 and 9, level 9 or
        // 12 gives -1.
        if (delayTimeLevel >= max) {
            return -1;
        }
        // Picks the first step above the current level. With steps 3, 5 and 9, level 0 gives 3 and
        // level 4 gives 5.
        for (DelayTime dt : timeLevelArray) {
            if (delayTimeLevel < dt.level()) {
                return dt.level();
            }
        }
        // Reached only when no step is above the current level.
        return delayTimeLevel;
    }

    public long getConsumeTimeoutMinutes() {
        return consumeTimeoutMinutes;
    }

    public void setConsumeTimeoutMinutes(long consumeTimeoutMinutes) {
       // Copied onto the push consumer in createConsumer, so changes after start are not applied.
       this.consumeTimeoutMinutes = consumeTimeoutMinutes;
    }

    public boolean isDisableConsumeLaterRetry() {
        return isDisableConsumeLaterRetry;
    }

    /**
     * 设置是否不重试消费失败的消息
     * 默认：false（重试）
     *
     * @param disableConsumeLaterRetry true:不重试 False：重试
     */
    public void setDisableConsumeLaterRetry(boolean disableConsumeLaterRetry) {
        // When true, handleMessage still logs the failure but reports success, so the message is
        // not redelivered.
        isDisableConsumeLaterRetry = disableConsumeLaterRetry;
    }

    public boolean isConsumeTimeoutWithRetry() {
        return isConsumeTimeoutWithRetry;
    }

    /**
     * 设置消费超时的消费是否需要重试
     * 默认：true(重试)
     * @param consumeTimeoutWithRetry  true(重试) false(不重试)
     */
    public void setConsumeTimeoutWithRetry(boolean consumeTimeoutWithRetry) {
        // Read by the timeout hook each time a timeout occurs.
        isConsumeTimeoutWithRetry = consumeTimeoutWithRetry;
    }

    public DelayTime[] getConsumeTimeoutRetryDelayTimeArray() {
        return consumeTimeoutRetryDelayTimeArray;
    }

    /**
     * 设置消费超时后的重试时间阶梯
     * @param consumeTimeoutRetryDelayTimeArray 自定义的消费超时重试时间阶梯
     */
    public void setConsumeTimeoutRetryDelayTimeArray(DelayTime[] consumeTimeoutRetryDelayTimeArray) {
        // Deduplicated and sorted the same way as the retry steps; a null or empty array makes the
        // hook pass levels through unchanged.
        DelayTime[] sortTimeDelayArray = sortDelayTimeArray(consumeTimeoutRetryDelayTimeArray);

        this.consumeTimeoutRetryDelayTimeArray = sortTimeDelayArray;
    }

    public boolean isConsumeTimeoutConsumeThreadCancel() {
        return isConsumeTimeoutConsumeThreadCancel;
    }


    /**
     * 设置消费超时后, 是否要取消do consume 线程的执行
     *
     * @param consumeTimeoutConsumeThreadCancel true(取消) false(不取消 即:让其执行完,然后结果丢弃)
     */
    public void setConsumeTimeoutConsumeThreadCancel(boolean consumeTimeoutConsumeThreadCancel) {
        // Sent in the timeout log as the cancel-thread field and returned by the hook.
        isConsumeTimeoutConsumeThreadCancel = consumeTimeoutConsumeThreadCancel;
    }

    @Override
    public String toString() {
        // Lists the consumer-specific settings and appends the parent's own text.
        return "Consumer [messageModel=" + messageModel + ", consumeFromWhere=" + consumeFromWhere
                + ", consumeThreadMin=" + consumeThreadMin + ", consumeThreadMax=" + consumeThreadMax
                + ", groupWithTags=" + groupWithTags + ", consumeTimestamp=" + consumeTimestamp + ", subGroup="
                + subGroup + ", consumeTimeoutMinutes=" + consumeTimeoutMinutes + ", isDisableConsumeLaterRetry="
                + isDisableConsumeLaterRetry + ", isConsumeTimeoutWithRetry=" + isConsumeTimeoutWithRetry
                + ", isConsumeTimeoutConsumeThreadCancel=" + isConsumeTimeoutConsumeThreadCancel
                + ", toString()=" + super.toString() + "]";
    }
}
