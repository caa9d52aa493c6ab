/*
 * Process-wide concurrent map from string key to CDCDebeziumKafkaListener; the synchronized
 * instantiate creates the single instance on the first call, and the volatile field publishes it
 * to other threads.
 */
package cn.dornetec.cdc.debezium.cache;

import cn.dornetec.cdc.debezium.listener.CDCDebeziumKafkaListener;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DebeziumKafKaCache extends ConcurrentHashMap<String, CDCDebeziumKafkaListener> {

    private static final long serialVersionUID = 1L;
    // 单例debeziumKafKaCache
    private volatile static DebeziumKafKaCache debeziumKafKaCache = null;

    private DebeziumKafKaCache() {
    }

    public synchronized static DebeziumKafKaCache instantiate() {
        if (Objects.isNull(debeziumKafKaCache)) {
            debeziumKafKaCache = new DebeziumKafKaCache();
        }
        return debeziumKafKaCache;
    }
}
