/*
 * Sends messages either to the cloud ONS MQ service or to a self-built RocketMQ cluster, choosing
 * by the data source's "mqtype" field. sendMessage loads the config and validates the DTO through
 * checkOnesMqMessage. It then calls one of two do* methods, which default the message kind, look
 * up a cached producer and call the sender for that kind. The SendResult is turned into a Document
 * with code, success, data.messageId and message. Validation and empty-id failures come back as
 * code-0 Documents, while exceptions thrown by a send propagate to the caller. Producers live in
 * one static map shared by all sends and are added lazily with putIfAbsent.
 */
package cn.dornetec.mqbus.util.rocketmq.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.mqbus.util.rocketmq.Enum.OnesMqEnum;
import cn.dornetec.mqbus.util.rocketmq.model.P_OnesMqSendDto;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.order.OrderProducer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.ServiceState;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.MessageClientIDSetter;

import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 阿里云MQ相关接口实现类
 * 
 */
@BeanConfig(appId = "mqbus", beanId="OnesMqSendService", beanName = "阿里MQ发送消息处理逻辑实现类", beanType = "Service") 
public class OnesMqSendService {
	
	/**
	 * Resolved once when the class is loaded, then shared by every call.
	 */
	private static IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);

	/**
	 * Values of the "code" field in every returned Document; sendMessage tests the validation
	 * result against FAIL.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 0;
	/**
	 * Joins the config id and "ORDER" in order-producer keys, and also appears in failure text.
	 */
	private final static String SPILT_AT = "@";
	/**
	 * Holds producer objects per config id. Cloud order producers are kept under a separate key,
	 * so one config id can carry both order and common sends.
	 */
	private static ConcurrentHashMap<String,Object> onesMqSendProducerMap = new ConcurrentHashMap<>();

	/**
	 * 阿里云MQ发送消息
	 * 常规消息、定时消息、顺序消息调用此接口即可，发送不同类型消息，只需要改变 P_OnesMqSendDto 中的mqKind值即可
	 */
	public static Document sendMessage(String dataSourceId,P_OnesMqSendDto onesMqSendDto) throws Exception{
		// Logs the whole DTO, including message content, as JSON.
		LogUtil.debug("准备发送MQ消息内容:" + JSONObject.toJSONString(onesMqSendDto));
		//根据配置ID获得MQ数据源信息
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
		if(dataSourceConfig == null){
			throw new Exception("数据源("+dataSourceId+")不存在!");
		}
		Document returnDoc = checkOnesMqMessage(onesMqSendDto);
		// Both checkOnesMqMessage and getErrorObj always set code, so unboxing here does not meet
		// a null.
		int code = returnDoc.getInteger("code");
		if(code == FAIL) {
			return returnDoc;
		}
		Object mqtypeObj = dataSourceConfig.get("mqtype");
		// Only the exact string "selfBuild" picks self-built RocketMQ; a null, blank or any other
		// value goes to the cloud path.
		if(Objects.nonNull(mqtypeObj) && StringUtils.isNotBlank(mqtypeObj.toString()) && "selfBuild".equals(mqtypeObj.toString())) { //自建RocketMQ
			returnDoc = doOnesMqSelfSendMessage(dataSourceConfig, onesMqSendDto);
		}else {//阿里云MQ
			returnDoc = doOnesMqSendMessage(dataSourceConfig, onesMqSendDto);
		}
		return returnDoc;
	}
    /**
     * 开始处理MQ业务逻辑
     * @param dataSourceConfig
     * @param onesMqSendDto
     * @return
     */
	private static Document doOnesMqSendMessage(P_DataSourceConfig dataSourceConfig,P_OnesMqSendDto onesMqSendDto) throws Exception{
        OnesMqEnum mqKind = onesMqSendDto.getMqKind();
        if(mqKind == null) {
			mqKind = OnesMqEnum.COMMON_MQ ;
			// The default is written back into the DTO because sendCommonTimeMq reads the kind
			// from the DTO again.
			onesMqSendDto.setMqKind(OnesMqEnum.COMMON_MQ);
        }
		// For config id "mq1", order producers are cached under "mq1@ORDER" and other kinds under
		// "mq1", so both producer types can exist for one data source.
		String mapKey = OnesMqEnum.ORDER_MQ.equals(mqKind) ? orderProducerKey(dataSourceConfig) : dataSourceConfig.getConfigId();
		Object obj =  onesMqSendProducerMap.get(mapKey);
		SendResult sendResult = null;
		//默认发送常规消息
		if(OnesMqEnum.TRANS_MQ.equals(mqKind)) {
			return getErrorObj("MQ事务消息功能暂未开放");
		}else if(OnesMqEnum.ORDER_MQ.equals(mqKind)) {
			sendResult = sendOrderMq(dataSourceConfig, onesMqSendDto, obj);
		}else {
			sendResult =sendCommonTimeMq(dataSourceConfig, onesMqSendDto, obj);
		}
		// A send that returns no message id counts as failure; the text reads for example
		// "...【topic：T@  tag:A】".
		if( sendResult == null || StringUtils.isEmpty(sendResult.getMessageId())) {
			return getErrorObj(mqKind.getMsg()+"MQ消息发送不成功【topic："+onesMqSendDto.getTopic()+SPILT_AT+"  tag:"+onesMqSendDto.getTag()+"】");
		}else {
			JSONObject data = new JSONObject();
			data.put("messageId", sendResult.getMessageId());
			Document jsonObj = new Document();
			jsonObj.put("code",SUCCESS);
			jsonObj.put("success",true);
			jsonObj.put("data", data);
			jsonObj.put("message","MQ消息发送成功");
			return jsonObj;
		}
	}
	/**
	 * 自建RocketMQ发送消息，默认发送顺序消息
	 * @param dataSourceConfig
	 * @param onesMqSendDto
	 * @return
	 * @throws Exception
	 */
	private static Document doOnesMqSelfSendMessage(P_DataSourceConfig dataSourceConfig,P_OnesMqSendDto onesMqSendDto) throws Exception{
		OnesMqEnum mqKind = onesMqSendDto.getMqKind();
		//默认顺序发送消息！
		if(mqKind == null) {
			mqKind = OnesMqEnum.ORDER_MQ ;
			// Written back so later code reading the DTO sees ORDER_MQ.
			onesMqSendDto.setMqKind(OnesMqEnum.ORDER_MQ);
		}
		// No order suffix here: self-built keys are the plain config id.
		String mapKey = dataSourceConfig.getConfigId();
		Object obj =  onesMqSendProducerMap.get(mapKey);
		com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult sendResult = null;
		if(OnesMqEnum.TRANS_MQ.equals(mqKind)) {
			return (Document) BeanEngine.call("OnesMqSendService", "getErrorObj",new Object[] {"MQ事务消息功能暂未开放"});
		}else if(OnesMqEnum.ORDER_MQ.equals(mqKind)) {
			sendResult = sendSelfOrderMq(dataSourceConfig, onesMqSendDto, obj);
		}else {
			sendResult =sendSelfCommonTimeMq(dataSourceConfig, onesMqSendDto, obj);
		}
		// For async sends the result carries the unique id assigned to the message before sending.
		if( sendResult == null || org.springframework.util.StringUtils.isEmpty(sendResult.getMsgId())) {
			return getErrorObj(mqKind.getMsg()+"MQ消息发送不成功【topic："+onesMqSendDto.getTopic()+SPILT_AT+"  tag:"+onesMqSendDto.getTag()+"】");
		}else {
			JSONObject data = new JSONObject();
			data.put("messageId", sendResult.getMsgId());
			Document jsonObj = new Document();
			jsonObj.put("code",SUCCESS);
			jsonObj.put("success",true);
			jsonObj.put("data", data);
			jsonObj.put("message","MQ消息发送成功");
			return jsonObj;
		}
	}
	/**
	 * 阿里云MQ发送顺序消息
	 * @param dataSourceConfig
	 * @param onesMqSendDto
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	private static SendResult sendOrderMq(P_DataSourceConfig dataSourceConfig, P_OnesMqSendDto onesMqSendDto, Object obj) throws Exception {
		OrderProducer producer = null;
		SendResult returnSendResult = new SendResult();
		if(obj == null) {
			Properties producerProperties = getProducerProperties(dataSourceConfig,onesMqSendDto);
			producer = ONSFactory.createOrderProducer(producerProperties);
			// If another thread cached a producer first, this one is shut down and the cached one
			// used, leaving a single producer per key.
			Object existing = onesMqSendProducerMap.putIfAbsent(orderProducerKey(dataSourceConfig), producer);
			if(existing != null) {
				producer.shutdown();
				producer = (OrderProducer) existing;
			}
		}else {
			producer = (OrderProducer) obj;
		}
		// The cached order producer stays running between sends, so this check only starts it on
		// first use.
		if(producer.isClosed()) {
			producer.start();
		}
		//发送消息，只要不抛异常就是成功
		Message message = new Message(onesMqSendDto.getTopic(), onesMqSendDto.getTag(), onesMqSendDto.getMessageContent().getBytes());
        //设置业务关键属性
		message.setKey(onesMqSendDto.getMessageKey());
		//获得分区ID
		String shardingKey = onesMqSendDto.getShardingKey();
		try {
			// Messages with the same sharding key go to the same ordered partition.
			returnSendResult = producer.send(message, shardingKey);
		} catch (Exception e) {
			ExceptionUtil.log(e);
			LogUtil.info("发送顺序MQ消息失败：topic:"+onesMqSendDto.getTopic()+" 异常信息："+e.getMessage());
			// Logs and rethrows, so sendMessage's caller sees the exception rather than an error
			// Document.
			throw e;
		} 
		return returnSendResult;
    }
	/**
	 * 阿里云发送普通/定时消息
	 * @param dataSourceConfig
	 * @param onesMqSendDto
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	private static SendResult sendCommonTimeMq(P_DataSourceConfig dataSourceConfig,P_OnesMqSendDto onesMqSendDto, Object obj) throws Exception{
    	Producer producer = null;
		SendResult returnSendResult = new SendResult();
		if(obj == null) {
			Properties producerProperties = getProducerProperties(dataSourceConfig,onesMqSendDto);
			producer = ONSFactory.createProducer(producerProperties);
			Object existing = onesMqSendProducerMap.putIfAbsent(dataSourceConfig.getConfigId(), producer);
			if(existing != null) {
				producer.shutdown();
				producer = (Producer) existing;
			}
		}else {
			producer = (Producer) obj;
		}
		// Starts the producer when it is new or has been closed.
		if(producer.isClosed()) {
			producer.start();
		}
		//发送消息，只要不抛异常就是成功
		Message message = new Message(onesMqSendDto.getTopic(), onesMqSendDto.getTag(), onesMqSendDto.getMessageContent().getBytes());
        //设置业务关键属性
		message.setKey(onesMqSendDto.getMessageKey());
		OnesMqEnum mqKind = onesMqSendDto.getMqKind();
		//阿里云延时消息发送
		if (OnesMqEnum.DELAY_MQ.equals(mqKind)) {
			// DELAY_MQ treats delayTime as relative: 5000 at now=1,000,000 ms gives delivery at
			// 1,005,000. TIME_MQ below uses delayTime as an absolute epoch-millisecond timestamp.
			long delayTime = System.currentTimeMillis() + onesMqSendDto.getDelayTime();
			//延迟时间戳
			message.setStartDeliverTime(delayTime);
		} else if (OnesMqEnum.TIME_MQ.equals(mqKind)) {
			long delayTime = onesMqSendDto.getDelayTime();
			//延迟时间戳
			message.setStartDeliverTime(delayTime);
		}
		Boolean isMqSync = onesMqSendDto.getIsMqSync();
		// A null sync flag means a synchronous send.
		if(isMqSync == null) { //默认同步发送
			isMqSync = true;
		}
		if(isMqSync) {
			try {
				returnSendResult = producer.send(message);
			} catch (Exception e) {
				ExceptionUtil.log(e);
				LogUtil.info("同步发送普通MQ消息失败：topic:"+onesMqSendDto.getTopic()+" 异常信息："+e.getMessage());
				throw e;
			} 
		}else {
			// Returns without waiting for the broker; the callback only logs failures and ignores
			// success.
			producer.sendAsync(message, new SendCallback() {
	            public void onSuccess(final SendResult sendResult) {
	            	
	            }
	            public void onException(OnExceptionContext context) {
	                LogUtil.info("异步发送普通MQ消息失败：topic:"+onesMqSendDto.getTopic()+", msgId:"+context.getMessageId()+" 异常信息："+context.getException());
	            }
	        });
			// No broker result exists yet, so the result is built from the message's own id and
			// topic. An empty id makes doOnesMqSendMessage report failure.
			returnSendResult.setMessageId(message.getMsgID());
			returnSendResult.setTopic(message.getTopic());
		}
		return returnSendResult;
	}

	/**
	 * 自建RocketMQ发送顺序消息
	 * @param dataSourceConfig
	 * @param onesMqSendDto
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	private static com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult sendSelfOrderMq(P_DataSourceConfig dataSourceConfig, P_OnesMqSendDto onesMqSendDto, Object obj) throws Exception {
		com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult sendResult = new com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult();
		// A new producer is built on each call, using getSchemaUserId as the group and
		// getVirtualHost as the name server. It is shut down before returning.
		DefaultMQProducer producer = new DefaultMQProducer(dataSourceConfig.getSchemaUserId());
		producer.setNamesrvAddr(dataSourceConfig.getVirtualHost());
		if(producer.getDefaultMQProducerImpl().getServiceState() == ServiceState.CREATE_JUST) {
			producer.start();
		}
		com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message message = new com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message(onesMqSendDto.getTopic(), onesMqSendDto.getTag(), onesMqSendDto.getMessageContent().getBytes());
		//设置业务关键属性
		sendResult.setMsgId(onesMqSendDto.getMessageKey());
		onesMqSendDto.getMqKind();
		try {
			sendResult = producer.send(message);
		} catch (Exception e) {
			ExceptionUtil.log(e);
			// After this shutdown the state is no longer RUNNING, so the finally block does not
			// shut it down a second time.
			producer.shutdown();
			LogUtil.info("发送顺序MQ消息失败：topic:"+onesMqSendDto.getTopic()+" 异常信息："+e.getMessage());
			throw e;
		} finally {
			// Runs on success too, so each self-built order send pays for a full producer start
			// and stop.
			if(producer.getDefaultMQProducerImpl().getServiceState() == ServiceState.RUNNING) {
				producer.shutdown();	
			}
		}
		return sendResult;
	}

	/**
	 * 自建RocketMQ发送普通/定时消息
	 * @param dataSourceConfig
	 * @param onesMqSendDto
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	private static com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult sendSelfCommonTimeMq(P_DataSourceConfig dataSourceConfig,P_OnesMqSendDto onesMqSendDto, Object obj) throws Exception{
		DefaultMQProducer producer = null;
		com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult sendResult = new com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult();
		if(obj == null) {
			producer = new DefaultMQProducer(dataSourceConfig.getSchemaUserId());
			producer.setNamesrvAddr(dataSourceConfig.getVirtualHost());
			System.out.println(producer);
			// A producer that loses the putIfAbsent race was never started, so it is dropped
			// without a shutdown.
			Object existing = onesMqSendProducerMap.putIfAbsent(dataSourceConfig.getConfigId(), producer);
			if(existing != null) {
				producer = (DefaultMQProducer) existing;
			}
		}else {
			producer = (DefaultMQProducer) obj;
		}
		// Only a never-started producer is started; one in any other state is used as it is.
		if(producer.getDefaultMQProducerImpl().getServiceState() == ServiceState.CREATE_JUST) {
			producer.start();
		}
		com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message message = new com.aliyun.openservices.shade.com.alibaba.rocketmq.common.message.Message(onesMqSendDto.getTopic(), onesMqSendDto.getTag(), onesMqSendDto.getMessageContent().getBytes());
		// The async branch replaces this id with the unique id assigned to the message before it
		// is sent.
		sendResult.setMsgId(onesMqSendDto.getMessageKey());
		Boolean isMqSync = onesMqSendDto.getIsMqSync();
		if(isMqSync == null) { //默认同步发送
			isMqSync = true;
		}
		if(isMqSync) {
			try {
				// The broker result replaces the result prepared above.
				sendResult = producer.send(message);
			} catch (Exception e) {
				ExceptionUtil.log(e);
				LogUtil.info("同步发送普通MQ消息失败：topic:"+onesMqSendDto.getTopic()+" 异常信息："+e.getMessage());
				throw e;
			}
		}else {
			// The unique id is fixed on the message before the send, so the caller gets an id
			// without waiting for the callback.
			MessageClientIDSetter.setUniqID(message);
			sendResult.setMsgId(MessageClientIDSetter.getUniqID(message));
			producer.send(message,new com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendCallback() {
				public void onSuccess(com.aliyun.openservices.shade.com.alibaba.rocketmq.client.producer.SendResult sendResult) {
				}

				public void onException(Throwable throwable) {
					LogUtil.info("异步发送普通MQ消息失败：topic:"+onesMqSendDto.getTopic()+" 异常信息："+throwable.getMessage());
				}
			});
		}
		return sendResult;
	}

	/**
	 * 检查mq消息正确性
	 * @param onesMqSendDto
	 * @return
	 */
	private static Document checkOnesMqMessage(P_OnesMqSendDto onesMqSendDto) {
		// Checks run in order (null DTO, topic, content, then kind-specific rules), and the first
		// failure is returned.
		if(onesMqSendDto == null) {
			return getErrorObj("请求参数不能为null");
		}
		String topic = onesMqSendDto.getTopic();
		if(StringUtils.isEmpty(topic)) {
			return getErrorObj("消息主题topic不能为空");
		}
		String messageContent = onesMqSendDto.getMessageContent();
		if(StringUtils.isEmpty(messageContent)) {
			return getErrorObj("消息内容不能为空");
		}
		//判断是否是延时消息
		OnesMqEnum mqKind = onesMqSendDto.getMqKind();
		// Delay and timed messages need a business key and a non-negative delayTime; zero passes.
		if(OnesMqEnum.DELAY_MQ.equals(mqKind) || OnesMqEnum.TIME_MQ.equals(mqKind)) {
			String messageKey = onesMqSendDto.getMessageKey();
			if(StringUtils.isEmpty(messageKey)) {
				return getErrorObj("消息的业务标识不能为空");
			}
			Long delayTime = onesMqSendDto.getDelayTime();
			if(delayTime == null || delayTime<0) {
				return getErrorObj("延时时间不能为空");
			}
		}else if(OnesMqEnum.ORDER_MQ.equals(mqKind)) {
			String messageKey = onesMqSendDto.getMessageKey();
			if(StringUtils.isEmpty(messageKey)) {
				return getErrorObj("消息的业务标识不能为空");
			}
			String shardingKey = onesMqSendDto.getShardingKey();
			if(StringUtils.isEmpty(shardingKey)) {
				return getErrorObj("分区标识不能为空");
			}
		}else if(OnesMqEnum.TRANS_MQ.equals(mqKind)){
			return getErrorObj("MQ事务消息功能暂未支持");
		}
		// The success result has no "data" field; only the do* methods add one.
		Document checkOnesMqMessageObj = new Document();
		checkOnesMqMessageObj.put("code",SUCCESS);
		checkOnesMqMessageObj.put("success",true);
		checkOnesMqMessageObj.put("message","验证通过");
		return checkOnesMqMessageObj;
	}
	/**
	 * 返回错误信息
	 * @param message
	 * @return
	 */
	private static Document getErrorObj(String message) {
		// Same shape as the success Documents but without data, so callers can branch on code or
		// success.
		Document doc = new Document();
		doc.put("code",FAIL);
		doc.put("success",false);
		doc.put("message",message);
		return doc;
	}

	private static String orderProducerKey(P_DataSourceConfig dataSourceConfig) {
		// For config id "mq1" this gives "mq1@ORDER".
		return dataSourceConfig.getConfigId() + SPILT_AT + "ORDER";
	}
	
	/**
	 * 获取阿里云 MQ Producer配置
	 * 
	 * @param dataSourceConfig
	 * @param onesMqSendDto
	 * @return
	 */
	private static Properties getProducerProperties(P_DataSourceConfig dataSourceConfig,P_OnesMqSendDto onesMqSendDto){
		String accessKey = dataSourceConfig.getAccessKeyId();
		String secretKey = dataSourceConfig.getAccessKeySecret();
		String  nameSrvAdd = dataSourceConfig.getVirtualHost();
		String groupId = dataSourceConfig.getSchemaUserId();
		Properties producerProperties = new Properties();
	    // The same group id is set under both the ProducerId and GROUP_ID property names.
	    producerProperties.setProperty("ProducerId", groupId);
	    producerProperties.setProperty("GROUP_ID", groupId);
		//鉴权用AccessKey
		producerProperties.setProperty("AccessKey", accessKey);
		//鉴权用SecretKey，阿里云身份验证，在阿里云服务器管理控制台创建。
		producerProperties.setProperty("SecretKey",secretKey);
		//设置NameServer地址
		producerProperties.setProperty("NAMESRV_ADDR",nameSrvAdd);
		//设置发送超时时间，单位毫秒
		producerProperties.setProperty("SendMsgTimeoutMillis", dataSourceConfig.getMaxConnectNum());
		return producerProperties;

    } 
}
