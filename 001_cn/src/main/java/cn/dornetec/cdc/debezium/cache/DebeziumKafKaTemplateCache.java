/*
 * Process-wide concurrent map from string key to KafkaTemplate, created once by the synchronized
 * instantiate; with the constructor private, every caller gets the same map through instantiate.
 */
package cn.dornetec.cdc.debezium.cache;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.kafka.core.KafkaTemplate;

public class DebeziumKafKaTemplateCache extends ConcurrentHashMap<String, KafkaTemplate> {

    private static final long serialVersionUID = 1L;
    // 单例debeziumKafKaCache
    private volatile static DebeziumKafKaTemplateCache debeziumKafKaCache = null;

    private DebeziumKafKaTemplateCache() {
    }

    public synchronized static DebeziumKafKaTemplateCache instantiate() {
        if (Objects.isNull(debeziumKafKaCache)) {
            debeziumKafKaCache = new DebeziumKafKaTemplateCache();
        }
        return debeziumKafKaCache;
    }
}
