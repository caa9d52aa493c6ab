/*
 * Keeps one Kafka consumer per data source id in a static map, built from the data source's
 * settings on first request. getInstance creates the consumer if needed and resubscribes only when
 * the requested topic set differs. getKafkaData then polls one batch and commits its offsets
 * synchronously. getInstance is synchronized on the class and getKafkaData on the instance.
 */
package cn.dornetec.mqbus.util.kafka;

import cn.dornetec.framework.core.datasource.RdbDataSource;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Kafka消费者,按数据源id缓存
 */
public class KafkaConsumerUtils {

	/**
	 * Shared by all threads; entries are added in getInstance.
	 */
	private static ConcurrentHashMap<String, KafkaConsumerUtils> kafkaConsumerCache = new ConcurrentHashMap<String, KafkaConsumerUtils>();

	private final KafkaConsumer<String, String> consumer;
	/** 每次读取等待消息的毫秒数,数据源属性poll.timeout,缺省5000 */
	private final long pollTimeout;

	/**
	 * 当前缓存了消费者的数据源id
	 */
	public static Set<String> getConfigIds() {
		// Returns a copy, so callers can iterate it while consumers are being added.
		return new HashSet<String>(kafkaConsumerCache.keySet());
	}

	/**
	 * 数据源的消费者,还没有时创建,并订阅topics
	 */
	public static synchronized KafkaConsumerUtils getInstance(String dataSourceId, List<String> topics, String clientId) throws Exception {
		KafkaConsumerUtils instance = kafkaConsumerCache.get(dataSourceId);
		if (instance == null) {
			instance = new KafkaConsumerUtils(RdbDataSource.getDataSourceConfig(dataSourceId), clientId);
			kafkaConsumerCache.put(dataSourceId, instance);
		}
		// Comparing as sets ignores order and duplicates, so [a,b] against a subscription {b,a}
		// does not resubscribe. clientId takes effect only when the consumer is first created;
		// later calls with another clientId keep the first one.
		if (!instance.consumer.subscription().equals(new HashSet<String>(topics))) {
			instance.consumer.subscribe(topics);
		}
		return instance;
	}

	/**
	 * 数据源的jdbcUrl为broker列表,props每行一个消费者属性;group.id缺省为数据源id
	 */
	private KafkaConsumerUtils(P_DataSourceConfig config, String clientId) {
		Properties props = new Properties();
		props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, config.getJdbcUrl());
		// The group id is the data source's configId; props lines are applied afterwards and can
		// override this and the settings above.
		props.put(ConsumerConfig.GROUP_ID_CONFIG, config.getConfigId());
		props.put(ConsumerConfig.CLIENT_ID_CONFIG, clientId);
		// Auto-commit is off so that getKafkaData commits after each poll; a props line can still
		// turn it back on.
		props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
		for (String item : StringUtils.split(StringUtils.defaultString(config.getProps()), "\n")) {
			// Each line is split at its first =, so a value may itself contain =. Lines with no =
			// or starting with = are skipped. For example "max.poll.records = 100" sets
			// max.poll.records to 100.
			int spos = item.indexOf("=");
			if (spos > 0) {
				props.put(item.substring(0, spos).trim(), item.substring(spos + 1).trim());
			}
		}
		// poll.timeout is this class's own setting, so it is removed before the properties reach
		// Kafka; a missing or non-numeric value gives 5000 ms.
		pollTimeout = NumberUtils.toLong((String) props.remove("poll.timeout"), 5000);
		consumer = new KafkaConsumer<String, String>(props, new StringDeserializer(), new StringDeserializer());
	}

	/**
	 * 读取一批消息并提交其位移
	 */
	public synchronized List<String> getKafkaData() {
		List<String> datas = new ArrayList<String>();
		// Only record values are kept and keys are dropped; an empty poll returns an empty list
		// after committing.
		for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(pollTimeout))) {
			datas.add(record.value());
		}
		// commitSync runs before the list is returned, so the whole batch is marked consumed
		// before the caller processes it.
		consumer.commitSync();
		return datas;
	}
}
