package cn.dornetec.cdc.debezium.impl;

import cn.dornetec.cdc.debezium.DebeziumManager;

import io.debezium.engine.DebeziumEngine;

import java.util.Objects;

public class CompletionCallbackImpl implements DebeziumEngine.CompletionCallback{

    DebeziumManager debeziumManager;

    public CompletionCallbackImpl(DebeziumManager debeziumManager) {
        this.debeziumManager = debeziumManager;
    }

    /**
     * Handle the completion of the embedded connector engine.
     *
     * @param success {@code true} if the connector completed normally, or {@code false} if the connector produced an error
     *                that prevented startup or premature termination.
     * @param message the completion message; never null
     * @param error   the error, or null if there was no exception
     */
    @Override
    public void handle(boolean success, String message, Throwable error) {
        // A normal completion changes nothing here. Stopping is signalled through the connector
        // callback.
        if (!success) {
            debeziumManager.setSuccess(false);
            if (Objects.nonNull(error) && Objects.nonNull(error.getCause())) {
                // Prefers the text of the error's cause, then the error itself, then the message,
                // which is never null.
                debeziumManager.setErrorMsg(error.getCause().toString());
            } else {
                debeziumManager.setErrorMsg(Objects.nonNull(error) ? error.toString() : message);
            }
            // Releases anyone waiting on startup, since taskStarted will not count the latch down
            // after a failure.
            debeziumManager.getStartLock().countDown();
        }
    }
}
