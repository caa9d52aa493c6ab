/*
 * Process-wide map from string key to DebeziumManager, created on first use; instantiate is
 * synchronized, so concurrent first calls share one instance, and the map itself is concurrent.
 */
package cn.dornetec.cdc.debezium.cache;

import cn.dornetec.cdc.debezium.DebeziumManager;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DebeziumCache extends ConcurrentHashMap<String, DebeziumManager> {

    private static final long serialVersionUID = 1L;
    // 单例debeziumCache
    private static DebeziumCache debeziumCache = null;

    private DebeziumCache() {
    }

    public static synchronized DebeziumCache instantiate() {
        if (Objects.isNull(debeziumCache)) {
            debeziumCache = new DebeziumCache();
        }
        return debeziumCache;
    }
}
