/*
 * Engine lifecycle callbacks that publish a running manager in the shared cache, keyed by its
 * configuration id, and withdraw it on stop, releasing the manager's start or stop latch.
 */
package cn.dornetec.cdc.debezium.impl;

import cn.dornetec.cdc.debezium.DebeziumManager;
import cn.dornetec.cdc.debezium.cache.DebeziumCache;

import io.debezium.engine.DebeziumEngine;

public class ConnectorCallbackImpl implements DebeziumEngine.ConnectorCallback {

    DebeziumManager debeziumManager;

    public ConnectorCallbackImpl(DebeziumManager debeziumManager) {
        this.debeziumManager = debeziumManager;
    }

    @Override
    public void taskStarted() {
        // Registered before the latch opens, so a thread woken by it finds the entry.
        DebeziumCache.instantiate().put(debeziumManager.getCdcDebezium().getId(), debeziumManager);
        debeziumManager.getStartLock().countDown();
    }

    @Override
    public void taskStopped() {
        DebeziumCache.instantiate().remove(debeziumManager.getCdcDebezium().getId());
        debeziumManager.getStopLock().countDown();
    }
}
