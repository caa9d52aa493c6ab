/*
 * Caches one Kafka producer wrapper per data-source config id in a static concurrent map, built on
 * the first getInstance call for that id. The constructor loads the config through the DAO and
 * uses its jdbcUrl as the broker list. It then adds one key=value pair per line of the props text.
 * Each send method flushes after sending, so callers never call flush themselves. removeInstance
 * only drops the cache entry, so a caller that wants the producer closed must call
 * closeKafkaProducer.
 */
package cn.dornetec.mqbus.util.kafka;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaProducerUtils {

	private Producer<String, String> producer = null;

	/**
	 * Keyed by data-source config id. getInstance is synchronized, so two threads cannot both
	 * build a producer for one id.
	 */
	private static ConcurrentHashMap<String,KafkaProducerUtils> KafkaProducerCache = new ConcurrentHashMap<>();

	/**
	 * 获得当前缓存的所有配置Id
	 * @return
	 */
	public static Set<String> getConfigIds(){
		Set<String> keys = new HashSet<>();
		try {
			// Copies the keys into a new set, so callers get a snapshot that later cache changes
			// do not touch.
			keys.addAll(KafkaProducerCache.keySet());
		}catch (Exception e){
			e.printStackTrace();
		}
		return keys;
	}

	/***
	 * 根据数据源ID，从缓存中移除Kafka实例
	 * @param dataSourceId
	 * @throws Exception
	 */
	public static void removeInstance(String dataSourceId) throws Exception {
		KafkaProducerCache.remove(dataSourceId);
	}

	/**
	 * 从缓存中，获取默认Kafka实例
	 * 
	 * @return
	 */
	public static synchronized KafkaProducerUtils getInstance() throws Exception {
		// "kafka" is the config id used when none is given.
		return getInstance("kafka");
	}
	
	/**
	 * 从缓存中，获得Kafka实例
	 * 
	 * @param dataSourceId
	 * @return
	 */
	public static synchronized KafkaProducerUtils getInstance(String dataSourceId) throws Exception{
		KafkaProducerUtils KafkaProducerUtilsInstance = KafkaProducerCache.get(dataSourceId);
		if (KafkaProducerUtilsInstance == null) {
			KafkaProducerUtilsInstance = new KafkaProducerUtils(dataSourceId);
			KafkaProducerCache.put(dataSourceId, KafkaProducerUtilsInstance);
		}
		return KafkaProducerUtilsInstance;
	}


	public KafkaProducerUtils(String dataSourceId)  throws Exception{
		Properties props = new Properties();
		//初始化kafka连接
		IDataSourceConfigDao dataSourceConfigDao = BeanFactory.getBean(IDataSourceConfigDao.class);
		P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
		if(dataSourceConfig == null){
			throw new Exception("数据源("+dataSourceId+")不存在!");
		}
		String configProps = dataSourceConfig.getProps();
		// A bootstrap.servers line in the props text is put later and replaces this value.
		if(StringUtils.isNotBlank(dataSourceConfig.getJdbcUrl())){
			props.put("bootstrap.servers", dataSourceConfig.getJdbcUrl());
		}
		if(StringUtils.isNotBlank(configProps))
		{
			// Each line is split at its first '='; for example "acks=all" gives key acks and value
			// all. Blank lines are dropped by split, but every remaining line must contain '='.
			String[] propsArray = StringUtils.split(configProps,"\n");
			for (String item : propsArray){
				int spos = item.indexOf("=");
				String key = item.substring(0, spos);
				String value = item.substring(spos + 1, item.length());
				if(key.equals("java.security.auth.login.config") && StringUtils.isNotBlank(value))
				{
					// The JAAS login file is set as a JVM-wide system property, so it applies to
					// every producer in the process and the last constructed one wins. A blank
					// value falls through to props instead.
					System.setProperty("java.security.auth.login.config",value);
				}else {
					props.put(key, value);
				}
			}
		}
		producer = new KafkaProducer<>(props);

	}

	/**
	 * 发送单条消息
	 * 
	 * @param topic
	 * @param msg
	 * @return
	 */
	public Future<RecordMetadata> sendOneMessage(String topic, String msg) {

		// 调用record构造消息producerRecord(topic,发送的数据)
		Future<RecordMetadata> future = producer.send(new ProducerRecord<String, String>(topic, msg));
		// flush blocks until every buffered record has completed, so the returned future is
		// already done.
		producer.flush();
		return future;

	}

	/**
	 * 发送单条消息
	 *
	 * @param topic
	 * @param msg
	 * @return
	 */
	public Future<RecordMetadata> sendOneMessage(String topic, String msg,Integer partition) {

		// 调用record构造消息producerRecord(topic,发送的数据)
		Future<RecordMetadata> future = producer.send(new ProducerRecord<String, String>(topic,partition, "",msg));
		producer.flush();
		return future;

	}

	/**
	 * 发送消息集合
	 * 
	 * @param topic
	 * @param msgs
	 */
	public void sendListMessage(String topic, List<String> msgs) {

		// Queues all messages first and flushes once, so they can be batched rather than pushed
		// one by one.
		msgs.forEach(msg -> producer.send(new ProducerRecord<String, String>(topic, msg)));
		producer.flush();

	}

	public void flushKafkaProducer() {
		producer.flush();
	}

	// 关闭KafkaProducerUtils
	public void closeKafkaProducer() {
		// Flushing first pushes any buffered records before the producer is closed.
		producer.flush();
		producer.close();
	}
	
	public Producer<String, String> getProducer() {
		return producer;
	}

	
	/**
	 * Replaces the producer without closing the previous one.
	 */
	public void setProducer(Producer<String, String> producer) {
		this.producer = producer;
	}
	
	
}
