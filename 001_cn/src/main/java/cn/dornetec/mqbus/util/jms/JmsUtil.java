/*
 * Builds, caches and uses Spring JmsTemplate instances for ActiveMQ or IBM MQ data sources,
 * described by P_DataSourceConfig records that are loaded through IDataSourceConfigDao.
 * getJmsTemplate is synchronized and builds a template once per config id, then keeps it in a
 * static map, so the send methods and startJmsMonitor reuse the same caching connection factory.
 * The send methods choose the ActiveMQ or IBM MQ destination class from the config's jmsType.
 * startJmsMonitor records a subscription's topic under its id and passes the template to a daemon
 * JmsMonitorThread, and stopJmsMonitor removes that record.
 */
package cn.dornetec.mqbus.util.jms;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.mqbus.model.P_MqSubscribeConfig;

import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.ibm.mq.jms.MQTopic;

import java.util.HashMap;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.connection.UserCredentialsConnectionFactoryAdapter;
import org.springframework.jms.core.JmsTemplate;

/**
 * JMS通用接口调用类
 *
 */
public class JmsUtil {
    /**
     * Cache keyed by data source config id. Once an entry exists, later edits to that config have
     * no effect until the entry is removed or the map is replaced.
     */
    private static HashMap<String, JmsTemplate> jmsTemplateMap = new HashMap<String, JmsTemplate>();

    /**
     * Maps each subscription id to its topic while its monitor counts as started.
     */
    private static HashMap<String,String> monitorStatusMap = new HashMap<String,String>();

    /**
     * 根据数据源ID获取JmsTemplate
     * @param dataSourceId
     * @return
     * @throws Exception
     */
    public static JmsTemplate getJmsTemplate(String dataSourceId) throws Exception{
        // The config is looked up on every call, even when a template for this id is already
        // cached.
        IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
        return getJmsTemplate(dataSourceConfig);
    }

    /**
     * 根据用户数据源信息获取对应的JmsTemplate
     * @param dataSourceConfig
     * @return
     * @throws Exception
     */
    public static synchronized JmsTemplate getJmsTemplate(P_DataSourceConfig dataSourceConfig) throws Exception{

        // A null dataSourceConfig throws NullPointerException here, and a null jmsType throws at
        // the first equalsIgnoreCase below.
        JmsTemplate jmsTemplate = jmsTemplateMap.get(dataSourceConfig.getConfigId());
        if(jmsTemplate ==null){

            String userId =dataSourceConfig.getUserId();
            String password = dataSourceConfig.getPassword();
            String url = dataSourceConfig.getJdbcUrl();
            String jmsType = dataSourceConfig.getJmsType();
            String props = dataSourceConfig.getProps();
            // StringUtils.split returns null for null props and drops empty lines, which is why
            // propsArray is checked for null further down.
            String[] propsArray = StringUtils.split(props,"\n");

            CachingConnectionFactory cachingConnectionFactory = new CachingConnectionFactory();

            ConnectionFactory connectionFactory = null;
            // jmsType is compared case-insensitively here. Only "ActiveMQ" or "IBMMQ" gives the
            // caching factory a target connection factory.
            if(jmsType.equalsIgnoreCase("ActiveMQ")){
                //使用传统的最简连接创建方法。
                connectionFactory = new ActiveMQConnectionFactory(userId, password, url);
                cachingConnectionFactory.setTargetConnectionFactory(connectionFactory);
                cachingConnectionFactory.setSessionCacheSize(500);
                cachingConnectionFactory.setReconnectOnException(true);
            }else if(jmsType.equalsIgnoreCase("IBMMQ")){
                //使用传统的最简连接创建方法。
                String[] urlArray = url.split(":");

                //IBM的连接格式为:ip:port:channel:queueManager:ccsid。其中，queueManager (队列经理)是IBM MQ软件中的一个核心概念。每个队列都属于一个队列管理器。而ccsid (字符集ID)则是代码页的一种。
                if(urlArray.length !=5){
                    throw new Exception("IBM MQ格式配置错误正确格式为:ip:port:channel:queueManager:ccsid");
                }
                String host = urlArray[0];
                String port = urlArray[1];
                String channel = urlArray[2];
                String queueManager = urlArray[3];
                String ccsid = urlArray[4];
                MQQueueConnectionFactory mqQueueConnectionFactory = new MQQueueConnectionFactory();
                mqQueueConnectionFactory.setHostName(host);
                mqQueueConnectionFactory.setTransportType(1);
                // Integer.parseInt throws NumberFormatException when ccsid or port is not numeric,
                // so nothing is cached for this config.
                mqQueueConnectionFactory.setCCSID(Integer.parseInt(ccsid));
                mqQueueConnectionFactory.setChannel(channel);
                mqQueueConnectionFactory.setPort(Integer.parseInt(port));
                mqQueueConnectionFactory.setQueueManager(queueManager);

                // The adapter applies userId and password to each connection it opens on the IBM
                // factory. The ActiveMQ branch instead passes them straight to its constructor.
                UserCredentialsConnectionFactoryAdapter userCredentialsConnectionFactoryAdapter = new UserCredentialsConnectionFactoryAdapter();
                userCredentialsConnectionFactoryAdapter.setUsername(userId);
                userCredentialsConnectionFactoryAdapter.setPassword(password);

                userCredentialsConnectionFactoryAdapter.setTargetConnectionFactory(mqQueueConnectionFactory);

                cachingConnectionFactory.setTargetConnectionFactory(userCredentialsConnectionFactoryAdapter);
                cachingConnectionFactory.setSessionCacheSize(500);
                cachingConnectionFactory.setReconnectOnException(true);
            }

            jmsTemplate = new JmsTemplate(cachingConnectionFactory);

            // Each props line has the form key=value. Keys must match exactly, including case and
            // surrounding spaces, and unknown keys are ignored.
            if (propsArray != null) {
                for(String item : propsArray){
                    // Only the first "=" splits the line, so "a=b=c" gives key "a" and value
                    // "b=c".
                    int spos = item.indexOf("=");
                    //跳过不含"="的行
                    if (spos < 0) {
                        continue;
                    }
                    String key = item.substring(0, spos);
                    String value = item.substring(spos+1,item.length());

                    if (key.equals("pubSubDomain")){
                        // Any value other than "true" in any case, "TRUE" for example, sets false.
                        // The same holds for the other boolean keys below.
                        jmsTemplate.setPubSubDomain(value.equalsIgnoreCase("true")? true : false);
                    }
                    if (key.equals("deliveryMode")){
                        // Numeric values such as "receiveTimeout=5000" go through
                        // Integer.parseInt; a non-numeric value throws and leaves the template
                        // uncached.
                        jmsTemplate.setDeliveryMode(Integer.parseInt(value));
                    }
                    if (key.equals("receiveTimeout")){
                        jmsTemplate.setReceiveTimeout(Integer.parseInt(value));
                    }
                    if (key.equals("sessionTransacted")){
                        jmsTemplate.setSessionTransacted(value.equalsIgnoreCase("true")? true : false);
                    }
                    if (key.equals("sessionAcknowledgeMode")){
                        jmsTemplate.setSessionAcknowledgeMode(Integer.parseInt(value));
                    }
                    if (key.equals("explicitQosEnabled")){
                        jmsTemplate.setExplicitQosEnabled(value.equalsIgnoreCase("true")? true : false);
                    }
                }
            }

            // The template is stored only after every step above succeeds, so a failed build is
            // retried on the next call.
            jmsTemplateMap.put(dataSourceConfig.getConfigId(),jmsTemplate);
        }
        return jmsTemplate;
    }

    /**
     * 启动监控
     * @param dataSourceMonitorEntry
     * @throws Exception
     */
    public static void startJmsMonitor(P_MqSubscribeConfig dataSourceMonitorEntry) throws Exception{

        // Loading the template first means a bad config fails here, before the monitor is recorded
        // in monitorStatusMap.
        JmsTemplate jmsTemplate = getJmsTemplate(dataSourceMonitorEntry.getDataSourceId());
        monitorStatusMap.put(dataSourceMonitorEntry.getId(),dataSourceMonitorEntry.getTopic());
        IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceMonitorEntry.getDataSourceId());

        JmsMonitorThread monitorThread = new JmsMonitorThread(jmsTemplate,dataSourceMonitorEntry,dataSourceConfig);
        Thread t1 = new Thread(monitorThread);
        t1.setDaemon(true);
        // Daemon threads do not keep the JVM alive, so the monitor stops when the application's
        // other threads end.
        t1.start();
    }


    /**
     * 发送JMS主题消息
     * @param dataSourceId 数据源ID
     * @param topic 主题
     * @param msg
     */
    public static void sendTopicMessage(String dataSourceId,String topic,String msg) throws Exception{
        IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
        JmsTemplate jmsTemplate = getJmsTemplate(dataSourceConfig);
        // When jmsType is neither value, no branch runs and the message is dropped without an
        // error. The same holds in sendQueueMessage.
        if(dataSourceConfig.getJmsType().equalsIgnoreCase("ActiveMQ")) {
            jmsTemplate.convertAndSend(new ActiveMQTopic(topic), msg);
        }else if (dataSourceConfig.getJmsType().equalsIgnoreCase("IBMMQ")){
            jmsTemplate.convertAndSend(new MQTopic(topic),msg);
        }
    }

    /**
     * 发送JMS队列消息
     * @param dataSourceId 数据源ID
     * @param queue 队列名称
     * @param msg
     */
    public static void sendQueueMessage(String dataSourceId,String queue,String msg) throws Exception{
        IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
        JmsTemplate jmsTemplate = getJmsTemplate(dataSourceConfig);
        if(dataSourceConfig.getJmsType().equalsIgnoreCase("ActiveMQ")) {
            jmsTemplate.convertAndSend(new ActiveMQQueue(queue), msg);
        }else if (dataSourceConfig.getJmsType().equalsIgnoreCase("IBMMQ")){
            jmsTemplate.convertAndSend(new MQQueue(queue),msg);
        }
    }

    /**
     * 停止监控
     * @param dataSourceMonitorEntry
     * @throws Exception
     */
    public static void stopJmsMonitor(P_MqSubscribeConfig dataSourceMonitorEntry) throws Exception{
        // Only the status entry is removed; this method keeps no reference to the thread that
        // startJmsMonitor launched.
        monitorStatusMap.remove(dataSourceMonitorEntry.getId());
    }

    public static HashMap<String, JmsTemplate> getJmsTemplateMap() {
        // Returns the live cache map, so changes made through it take effect for getJmsTemplate.
        return jmsTemplateMap;
    }

    public static void setJmsTemplateMap(HashMap<String, JmsTemplate> jmsTemplateMap) {
        // Replaces the whole cache; templates held in the old map are no longer found by config
        // id.
        JmsUtil.jmsTemplateMap = jmsTemplateMap;
    }

    public static HashMap<String, String> getMonitorStatusMap() {
        // Returns the live status map that startJmsMonitor and stopJmsMonitor modify.
        return monitorStatusMap;
    }

    public static void setMonitorStatusMap(HashMap<String, String> monitorStatusMap) {
        JmsUtil.monitorStatusMap = monitorStatusMap;
    }
}
