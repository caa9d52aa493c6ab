/*
 * Wraps a RocketMQ DefaultMQPullConsumer to offer pull-style consumption in UMP types. startClient
 * creates the large-body helper, then builds and starts the RocketMQ consumer, whose group name
 * comes from the app id, topic, optional tags and optional subgroup. Every queue and offset
 * operation goes through call, which rejects use before start or after shutdown and wraps failures
 * in UmpException. pull converts each found message, swaps large bodies for their downloaded
 * content, strips the large-body properties and sends a one-way log record per message. A queue
 * listener registered with RocketMQ sets the balanced flag and forwards queue changes to an
 * optional UMP listener.
 */
package com.huawei.it.eip.ump.client.consumer;

import com.alibaba.fastjson.JSON;
import com.huawei.it.eip.ump.client.AbstractClient;
import com.huawei.it.eip.ump.client.http.HttpFsClient;
import com.huawei.it.eip.ump.common.constant.UmpConstants;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.log.LogOperateType;
import com.huawei.it.eip.ump.common.log.MessageLogBo;
import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.util.CommonUtils;
import com.huawei.it.eip.ump.common.util.LogUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.rocketmq.client.ext.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.ext.consumer.MessageQueueListener;
import org.apache.rocketmq.client.ext.consumer.PullResult;
import org.apache.rocketmq.client.ext.exception.MQClientException;
import org.apache.rocketmq.client.ext.mqs.ClientConfigMap;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 拉取消息类型的客户端
 * 
 */
public class PullConsumer extends AbstractClient {
    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("UmpClient");
    /**
     * rocket mq pull client
     */
    private DefaultMQPullConsumer defaultMQPullConsumer;
    
    /**
     * 消息模型，默认为集群模型
     */
    private MessageModel messageModel = MessageModel.CLUSTERING;
    /**
     * 大消息体处理助手，主要是处理大消息体的url与真实地址之间的转换，用于存储和获取
     */
    private ConsumerLargeBodyHelper largeBodyHelper = null;

    /**
     * 是否使用标签切分实例
     */
    private boolean groupWithTags = false;

    /**
     * 用于切分实例的子分组名
     */
    private String subGroup;

    /**
     * This listener is notified from the RocketMQ rebalance callback set up in createConsumer.
     * When it is null, that callback only marks balancing as done.
     */
    private UmpMessageQueueListener messageQueueListener;
    
    // 是否负载均衡完成
    private AtomicBoolean balanced = new AtomicBoolean(false);
    
    /**
     * 注册消息队列监听器
     * @param listener 监听器
     */
    public void registerMessageQueueListener(UmpMessageQueueListener listener) {
        // Only one listener is kept; registering again replaces the earlier one.
        this.messageQueueListener = listener;
    }

    /**
     * 拉取消息，默认最大拉取条数为32
     * @param mq 消息队列
     * @param offset 偏移量
     *
     * @return 拉取结果
     * @throws UmpException ump异常
     */
    public UmpPullResult pull(UmpMessageQueue mq, long offset) throws UmpException {
        // This overload fetches at most 32 messages per pull.
        return pull(mq, offset, 32);
    }
    
    /**
     * 拉取消息
     * @param mq 消息队列
     * @param offset 偏移量
     * @param maxNums 最大拉取条数
     * 
     * @return 拉取结果
     * @throws UmpException ump异常
     */
    public UmpPullResult pull(UmpMessageQueue mq, long offset, int maxNums) throws UmpException {
        // Uses the shared default timeout from UmpConstants.
        return pull(mq, offset, maxNums, UmpConstants.TIMEOUT_MILLIS);
    }
    
    /**
     * 拉取消息
     * @param mq 消息队列
     * @param offset 偏移量
     * @param maxNums 最大拉取条数
     * @param timeoutMillis 超时时间，毫秒为单位
     *
     * @return 拉取结果
     * @throws UmpException ump异常
     */
    public UmpPullResult pull(final UmpMessageQueue mq, final long offset,
            final int maxNums, final long timeoutMillis) throws UmpException {
        
        // 检查参数
        if (null == mq) {
        	// Arguments are checked before call(), so bad arguments are reported even when the
        	// consumer is not started. Offset 0 is accepted, but maxNums and timeoutMillis must be
        	// at least 1.
        	throw new UmpException("mq is null");
        }
        if (offset < 0) {
        	throw new UmpException("offset < 0");
        }
        if (maxNums <= 0) {
        	throw new UmpException("maxNums <= 0");
        }
        if (timeoutMillis <= 0) {
        	throw new UmpException("timeoutMillis <= 0");
        }

        return call(new Callable<UmpPullResult>() {
            @Override
            public UmpPullResult call() throws Exception {
                // The configured tags are passed as the RocketMQ subscription expression, so the
                // broker filters the pulled messages by them.
                PullResult pullResult = defaultMQPullConsumer.pull(
                        UmpConverter.convert(mq), fixClientConfig.getTags(), 
                        offset, maxNums, timeoutMillis);
                
                // The converted result holds only the status and offsets; its message list is
                // filled in the loop below.
                UmpPullResult result = UmpConverter.convert(pullResult);
                // The guard covers pull statuses for which RocketMQ returns no message list.
                if (CommonUtils.isNotEmpty(pullResult.getMsgFoundList())) {
                    for (MessageExt messageExt : pullResult.getMsgFoundList()) {
                        Message message = toUmpMessage(messageExt);
                        // A body download failure here throws out of the loop. The whole pull then
                        // fails through call(), and messages already converted in this batch are
                        // not returned.
                        processMessageBeforeConsume(message);
                        result.getMsgFoundList().add(message);

                        // 发送日志
                        sendLogMessage(messageExt);
                    }
                }
                
                return result;
            }
        });
    }
    
    /**
     * 在集群模式下负载均衡之后本实例可以订阅的队列
     * @return 队列
     * @throws UmpException ump异常
     */
    public Set<UmpMessageQueue> fetchMessageQueuesInBalance() throws UmpException {
        
        return call(new Callable<Set<UmpMessageQueue>>() {
            @Override
            public Set<UmpMessageQueue> call() throws Exception {
                // Polls every 10 ms, for up to the default timeout, until the first rebalance
                // callback has fired. After the deadline it fetches whatever assignment RocketMQ
                // currently holds.
                long deadline = System.currentTimeMillis() + UmpConstants.TIMEOUT_MILLIS;
                while (!isBalanced() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                }

                Set<MessageQueue> set = defaultMQPullConsumer.fetchMessageQueuesInBalance(fixClientConfig.getTopic());
                return UmpConverter.convert(set);
            }
        });
    }
    
    /**
     * 消费者订阅topic的所有队列
     * @return 队列
     * @throws UmpException ump异常
     */
    public Set<UmpMessageQueue> fetchSubscribeMessageQueues() throws UmpException {
        
        return call(new Callable<Set<UmpMessageQueue>>() {
            @Override
            public Set<UmpMessageQueue> call() throws Exception {
                // Returns every queue of the topic, regardless of which ones this instance was
                // assigned by balancing.
                Set<MessageQueue> set = defaultMQPullConsumer.fetchSubscribeMessageQueues(fixClientConfig.getTopic());
                return UmpConverter.convert(set);
            }
        });
    }

    /**
     * 根据时间搜索队列里最接近的offset
     * @param mq 消息队列
     * @param timestamp 时间戳
     * 
     * @return 偏移量
     * @throws UmpException ump异常
     */
    public long searchOffset(UmpMessageQueue mq, final long timestamp) throws UmpException {
    	
        // 检查参数
        if (null == mq) {
        	throw new UmpException("mq is null");
        }
        // A timestamp must be positive; 0 and negative values are rejected before any remote call.
        if (timestamp <= 0) {
        	throw new UmpException("timestamp <= 0");
        }
        
        // This final alias lets the anonymous Callable capture the queue, since the parameter
        // itself is not declared final.
        final UmpMessageQueue mqCopy = mq;

        return call(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return defaultMQPullConsumer.searchOffset(UmpConverter.convert(mqCopy), timestamp);
            }
        });
    } 
    
    /**
     * 查询队列当前最大的offset
     * @param mq 消息队列
     * 
     * @return 偏移量
     * @throws UmpException ump异常
     */
	public long maxOffset(final UmpMessageQueue mq) throws UmpException {

		if (null == mq) {
			throw new UmpException("mq is null");
		}

		return call(new Callable<Long>() {
			public Long call() throws Exception {
				return defaultMQPullConsumer.maxOffset(UmpConverter.convert(mq));
			}
		});
	}
	
	/**
	 * 查询队列当前最小的offset
	 * @param mq 消息队列
	 * 
	 * @return 偏移量
	 * @throws UmpException ump异常
	 */
	public long minOffset(final UmpMessageQueue mq) throws UmpException {

		if (null == mq) {
			throw new UmpException("mq is null");
		}

		return call(new Callable<Long>() {
			public Long call() throws Exception {
				return defaultMQPullConsumer.minOffset(UmpConverter.convert(mq));
			}
		});
	}
	
	/**
	 * 更新消费进度
	 * @param mq 消息队列
	 * @param offset 偏移量
	 * @throws UmpException ump异常
	 */
	public void updateConsumeOffset(final UmpMessageQueue mq, final long offset) throws UmpException {
		if (null == mq) {
			throw new UmpException("mq is null");
		}
		// Offset 0 is allowed; only negative offsets are rejected.
		if(offset < 0){
			throw new UmpException("offset less than 0");
		}

		call(new Callable<Void>() {
			public Void call() throws Exception {
				// The offset is handed to RocketMQ's offset store for this queue; the converted
				// MessageQueue matches by topic, broker name and queue id.
				defaultMQPullConsumer.updateConsumeOffset(UmpConverter.convert(mq), offset);
				return null;
			}
		});
	}

    /**
     * 创建消费者
     * @return 消费者
     */
    private DefaultMQPullConsumer createConsumer() {
        String appId = getAppId();
        String formattedAppId = CommonUtils.formatAppId(appId);
        String topic = getTopic();
        String tags = getTags();
        
        // The group is built by appending parts in order. For example, app id A, topic T,
        // groupWithTags with tags formatting to X, and subgroup S give "PULL_" + formatted A +
        // "_T_" + X + "_" + formatted S. Instances sharing a group share the topic's queues in
        // clustering mode.
        String consumerGroup = "PULL_" + formattedAppId + "_" + topic;
        if (groupWithTags) {
            String formatTags = CommonUtils.formatTags(tags);
            if (CommonUtils.isNotEmpty(formatTags)) {
                consumerGroup = consumerGroup + "_" + formatTags;
            }
        }
        if (CommonUtils.isNotEmpty(subGroup)) {
            String formattedSubGroup = CommonUtils.formatAppId(subGroup);
            consumerGroup = consumerGroup + "_" + formattedSubGroup;
        }
        LOGGER.info("The PullConsumer consumerGroup is {}", consumerGroup);
        
        defaultMQPullConsumer = new DefaultMQPullConsumer(consumerGroup);
        
        // In clustering mode a random UUID makes each start a distinct client instance. In
        // broadcasting mode the name is group plus the configured instance name or the client IP,
        // so it stays the same across restarts.
        String instanceName = formattedAppId + "_" + CommonUtils.generateUuid();
        // A null model is treated as clustering here; convertMessageModel below maps null the same
        // way.
        MessageModel model = (messageModel == null ? MessageModel.CLUSTERING : messageModel);
        if (MessageModel.BROADCASTING == model) {
            String clientInstanceName = (CommonUtils.isEmpty(getInstanceName())) ? getClientIp() : getInstanceName();
            instanceName = consumerGroup + "_" + clientInstanceName;
        }

        defaultMQPullConsumer.setNamesrvAddr(getConnectorUrl());
        defaultMQPullConsumer.setInstanceName(instanceName);
        // The raw field is passed on, and convertMessageModel turns anything but BROADCASTING into
        // CLUSTERING.
        defaultMQPullConsumer.setMessageModel(convertMessageModel(messageModel));
        // The listener is registered before start so the first rebalance is caught. The balanced
        // flag it sets is what fetchMessageQueuesInBalance waits on, and no shown code resets it.
        defaultMQPullConsumer.registerMessageQueueListener(getTopic(), new MessageQueueListener() {
            @Override
            public void messageQueueChanged(String topic, Set<MessageQueue> mqAll, Set<MessageQueue> mqDivided) {
                // 负载均衡完成
                balanced.set(true);
                if (messageQueueListener != null) {
                    Set<UmpMessageQueue> all = UmpConverter.convert(mqAll);
                    Set<UmpMessageQueue> divided = UmpConverter.convert(mqDivided);
                    messageQueueListener.messageQueueChanged(topic, all, divided);
                }
            }
        });
        
        // Maps the RocketMQ client id of this consumer to this UMP client in the shared
        // ClientConfigMap.
        ClientConfigMap.put(defaultMQPullConsumer.buildMQClientId(), this);
        return defaultMQPullConsumer;
    }
    
    @Override
    protected void startClient() throws MQClientException {
        // The base client is started before the RocketMQ consumer is created.
        super.startClient();

        // 在启动之前处理一下参数
        largeBodyHelper = createLargeBodyHelper();
        // The helper is assigned before the consumer exists, so any pull that passes the state
        // check finds a helper ready.
        createConsumer().start();
    }

    @Override
    protected void shutdownClient() {
        // Nulling the field makes makeSureStateOK reject later calls; a second shutdown does
        // nothing.
        if (defaultMQPullConsumer != null) {
            defaultMQPullConsumer.shutdown();
            defaultMQPullConsumer = null;
        }
    }
    
    /**
     * Only BROADCASTING maps to broadcasting; CLUSTERING and null both map to clustering.
     */
    private org.apache.rocketmq.common.protocol.heartbeat.MessageModel convertMessageModel(
            MessageModel messageModel) {
        if (MessageModel.BROADCASTING == messageModel) {
            return org.apache.rocketmq.common.protocol.heartbeat.MessageModel.BROADCASTING;
        }
        
        return org.apache.rocketmq.common.protocol.heartbeat.MessageModel.CLUSTERING;
    }
    
    private ConsumerLargeBodyHelper createLargeBodyHelper() {
        // The app id and app secret become the appid and token the HTTP file client authenticates
        // with.
        HttpFsClient httpFsClient = new HttpFsClient();
        httpFsClient.setAppid(getAppId());
        httpFsClient.setToken(getAppSecret());
        return new ConsumerLargeBodyHelper(httpFsClient);
    }
    
    /**
     * 收到消息以后的预处理，比如大消息体获取等工作
     * @param message 消息
     * @return 处理后的消息
     * @throws UmpException ump异常
     */
    private Message processMessageBeforeConsume(Message message) throws UmpException {
        // 获取消息体, 决定是从文件服务中下载，还是直接使用消息中的内容
        message.setBody(largeBodyHelper.fetchBody(message));

        // 删除property中的长度标志
        message.clearProperty("UmpLargeBodySize");
        // Both properties are removed only after fetchBody has read them, so callers receive what
        // looks like an ordinary message.
        message.clearProperty("UmpLargeBodyCompressed");
        
        return message;
    }
    
    /**
     * 确保拉取consumer 状态OK
     * @throws UmpException ump异常
     */
    private void makeSureStateOK() throws UmpException {
        // The consumer is null both before startClient and after shutdownClient.
        if (null == defaultMQPullConsumer) {
            throw new UmpException("The pull consumer state not OK.");
        }
    }
    
    /**
     * 回调
     * @param callable 回调函数
     * @throws UmpException ump异常
     * @return 返回结果
     */
    private <T> T call(Callable<T> callable) throws UmpException {
        makeSureStateOK();
        try {
            // Every exception, including UmpException from body processing, is wrapped again under
            // one generic message, with the cause kept.
            return callable.call();
        } catch (Exception e) {
            throw new UmpException("Fail to send request, ", e);
        }
    }
    
    /**
     * 获取大消息体大小
     * @param userProperties 消息属性
     * @return 大消息体大小
     */
    private int getLargeBodySize(Map<String, String> userProperties) {
        // The value is parsed as a decimal int, so "2048" gives 2048. A missing or non-numeric
        // value gives -1, and the invalid value itself is not logged.
        String largeBodySize = userProperties.get("UmpLargeBodySize");
        if (CommonUtils.isNotEmpty(largeBodySize)) {
            try {
                return Integer.parseInt(largeBodySize);
            } catch (Throwable e) {
                LOGGER.error("UmpLargeBodySize value is invalid.");
            }
        }
        return -1;
    }

    /**
     * 发送日志
     * @param messageExt 消息
     */
    private void sendLogMessage(MessageExt messageExt) {
        try {
            // The extra log fields are added to the map returned by mapCoppy; the RocketMQ message
            // is not read again afterwards.
            Map<String, String> userProperties = CommonUtils.mapCoppy(messageExt.getProperties());
            userProperties.put("app_id", fixClientConfig.getAppId());
            userProperties.put("client_ip_address", fixClientConfig.getClientIp());
            userProperties.put("consumer_group", defaultMQPullConsumer.getConsumerGroup());
            userProperties.put("consumer_instance", defaultMQPullConsumer.getInstanceName());
            userProperties.put("message_model", String.valueOf(messageModel));
            // The logged size is the inline body length, or 0 for a null body. A positive
            // large-body size replaces it: a 120-byte pointer body with UmpLargeBodySize "5000000"
            // is logged as 5000000.
            int messageSize = (messageExt.getBody() == null) ? 0 : messageExt.getBody().length;
            
            int largeBodySize = getLargeBodySize(userProperties);
            if (largeBodySize > 0) {
                messageSize = largeBodySize;
            }

            MessageLogBo messageLogBo = LogUtils.toLogBo(userProperties, messageExt.getMsgId(), messageExt.getTopic(),
                    LogOperateType.PULL_SUCCESS, getUmpNamesrvUrls(), messageSize);
            
            // The record is sent as a one-way remoting request with code 919 and a JSON body, so
            // the pull does not wait for any reply.
            RemotingCommand request = RemotingCommand.createRequestCommand(919, null);
            request.setBody(JSON.toJSONString(messageLogBo).getBytes());
            remotingClient.invokeOneway(null, request, UmpConstants.TIMEOUT_MILLIS);
        } catch (Exception e) {
            LOGGER.error("Failed to send log message.", e);
        }
    }

    public boolean isGroupWithTags() {
        return groupWithTags;
    }

    public void setGroupWithTags(boolean groupWithTags) {
        this.groupWithTags = groupWithTags;
    }

    public String getSubGroup() {
        return subGroup;
    }

    public void setSubGroup(String subGroup) {
        this.subGroup = subGroup;
    }

    /**
     * Becomes true on the first rebalance callback and, in the code shown, is never set back to
     * false, not even on shutdown.
     */
    public boolean isBalanced() {
        return balanced.get();
    }

    public MessageModel getMessageModel() {
        return messageModel;
    }

    /**
     * The model is read when the consumer is created and in each log record, so a change after
     * start only alters the logged value.
     */
    public void setMessageModel(MessageModel messageModel) {
        this.messageModel = messageModel;
    }
}
