/*
 * Plain carrier of the fields for sending one message. It holds the target data source, topic and
 * tag, body, business and sharding keys, message kind, delay or delivery time, and sync flag. The
 * boxed Long and Boolean and the enum can be null, and the field comments give null its meaning.
 * The class itself checks nothing.
 */
package cn.dornetec.mqbus.util.rocketmq.model;

import cn.dornetec.mqbus.util.rocketmq.Enum.OnesMqEnum;

/**
 * 发送一条阿里云MQ/自建RocketMQ消息的请求
 */
public class P_OnesMqSendDto {

	private String dataSourceId;
	private String topic;
	private String tag;
	private String messageContent;
	/** 消息的业务标识 */
	private String messageKey;
	/** 顺序消息的分区标识 */
	private String shardingKey;
	/** 为空时阿里云MQ发送普通消息,自建RocketMQ发送顺序消息 */
	private OnesMqEnum mqKind;
	/** 延时消息为延时的毫秒数,定时消息为投递时间的毫秒时间戳 */
	private Long delayTime;
	/** 为空时同步发送 */
	private Boolean isMqSync;

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getShardingKey() {
		return shardingKey;
	}

	public void setShardingKey(String shardingKey) {
		this.shardingKey = shardingKey;
	}

	public OnesMqEnum getMqKind() {
		return mqKind;
	}

	public void setMqKind(OnesMqEnum mqKind) {
		this.mqKind = mqKind;
	}

	public Long getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(Long delayTime) {
		this.delayTime = delayTime;
	}

	/**
	 * Named getIsMqSync, so JavaBean tools see the property as isMqSync.
	 */
	public Boolean getIsMqSync() {
		return isMqSync;
	}

	public void setIsMqSync(Boolean isMqSync) {
		this.isMqSync = isMqSync;
	}
}
