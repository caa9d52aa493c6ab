/*
 * Runnable that waits on one JMS topic and hands each text message to the subscription's
 * IMessageReceived bean. The loop runs while JmsUtil's monitor status map holds the subscription
 * id. Removing the id stops it, but only once the current receive returns. Errors in receiving or
 * handling are logged and retried after a one-second pause; an error outside the loop ends the
 * thread.
 */
package cn.dornetec.mqbus.util.jms;

import cn.dornetec.framework.core.base.IMessageReceived;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;

import com.ibm.mq.jms.MQTopic;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQTopic;
import org.springframework.jms.core.JmsTemplate;

/**
 * 监听一个JMS主题: 收到的消息交给订阅配置的IMessageReceived处理,直到订阅从JmsUtil的监听状态中移除
 */
public class JmsMonitorThread implements Runnable {

	private final JmsTemplate jmsTemplate;
	private final P_MqSubscribeConfig subscribeConfig;
	private final P_DataSourceConfig dataSourceConfig;

	public JmsMonitorThread(JmsTemplate jmsTemplate, P_MqSubscribeConfig subscribeConfig, P_DataSourceConfig dataSourceConfig) {
		this.jmsTemplate = jmsTemplate;
		this.subscribeConfig = subscribeConfig;
		this.dataSourceConfig = dataSourceConfig;
	}

	@Override
	public void run() {
		try {
			String topic = subscribeConfig.getTopic();
			// The data source's JMS type picks the provider's topic class: IBMMQ in any letter
			// case builds an IBM MQ topic, and any other value an ActiveMQ one.
			Destination destination = dataSourceConfig.getJmsType().equalsIgnoreCase("IBMMQ") ? new MQTopic(topic) : new ActiveMQTopic(topic);
			while (JmsUtil.getMonitorStatusMap().containsKey(subscribeConfig.getId())) {
				try {
					// JmsTemplate.receive returns null when its receive timeout passes; null is
					// not a TextMessage, so the loop goes round and rechecks the status map.
					Message message = jmsTemplate.receive(destination);
					// Messages that are not text messages are dropped without a handler call.
					if (message instanceof TextMessage) {
						// The handler bean is looked up again for each message.
						IMessageReceived received = BeanFactory.getBean(subscribeConfig.getBeanId());
						received.receive(((TextMessage) message).getText(), subscribeConfig.getDefaultParams());
					}
				} catch (Exception e) {
					ExceptionUtil.log(e);
					// a broker that stays down fails each receive at once: wait before the next one
					Thread.sleep(1000);
				}
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
		}
	}
}
