/*
 * Persistent record, mapped to table P_MqSubscribeConfig, of one message subscription.
 * JmsMonitorThread reads its topic, beanId and defaultParams, and keeps its loop running while the
 * inherited id stays in JmsUtil's status map.
 */
package cn.dornetec.mqbus.model;

import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 消息订阅(数据监听器): 数据源dataSourceId的主题topic收到的消息交给beanId(IMessageReceived)处理,defaultParams为其缺省参数
 */
@Table(name = "P_MqSubscribeConfig")
public class P_MqSubscribeConfig extends BaseEntry {

	private String dataSourceId;
	private String topic;
	private String beanId;
	/**
	 * Passed unchanged as the second argument to IMessageReceived.receive with every message text.
	 */
	private String defaultParams;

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

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

	public String getDefaultParams() {
		return defaultParams;
	}

	public void setDefaultParams(String defaultParams) {
		this.defaultParams = defaultParams;
	}
}
