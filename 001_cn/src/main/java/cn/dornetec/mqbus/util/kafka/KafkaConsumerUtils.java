package cn.dornetec.mqbus.util.kafka;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Kafka消费者,按数据源id缓存
 */
public class KafkaConsumerUtils {

	private static ConcurrentHashMap<String, KafkaConsumerUtils> kafkaConsumerCache = new ConcurrentHashMap<String, KafkaConsumerUtils>();

	/**
	 * 当前缓存了消费者的数据源id
	 */
	public static Set<String> getConfigIds() {
		return new HashSet<String>(kafkaConsumerCache.keySet());
	}
}
