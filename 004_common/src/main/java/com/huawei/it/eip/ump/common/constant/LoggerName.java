/*
 * Holds the fixed logger names used across the program, one per area, so every caller that passes
 * the same constant gets the same logger.
 */
package com.huawei.it.eip.ump.common.constant;

/**
 * Interface fields are implicitly public, static and final, so these names cannot be reassigned.
 */
public interface LoggerName {
    String CLIENT_LOG_NAME = "UmpClient";
    String MESSAGE_LOG_NAME = "UmpMessage";
    String CONNECTOR_LOG_NAME = "UmpConnector";
    String ROUTER_LOG_NAME = "UmpRouter";
    String COMMON_LOG_NAME = "UmpCommon";
    String EXAMPLE_LOG_NAME = "UmpExample";
    String MANESRV_LOG_NAME = "UmpNamesrv";
    String SERVICE_LOG_NAME = "UmpService";
    String AUDITOR_LOG_NAME = "UmpAuditor";
    String AUDITOR_ERROR_LOG_NAME = "UmpAuditorError";
    String TEST_LOG_NAME = "UmpTest";
    String HTTPCONNECTOR_LOG_NAME = "UmpHttpConnector";
    String HTTP_ACCESS_LOG_NAME = "UmpHttpAccessLog";
}
