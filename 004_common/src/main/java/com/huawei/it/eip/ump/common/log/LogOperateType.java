/*
 * Labels the operation a message log record describes, such as authentication, client start, send,
 * receive, store, pull, timeout, commit, rollback and check outcomes.
 */
package com.huawei.it.eip.ump.common.log;

public enum LogOperateType {
    AUTHENTICATE_FAILED,
    AUTHENTICATE_APPID_FAILED,
    START_CONSUMER,
    START_PRODUCER,
    SEND_SUCCESS,
    SEND_ERROR,
    FORWARDING,
    RECEIVE_SUCCESS,
    RECEIVE_ERROR,
    STORE_SUCCESS,
    STORE_ERROR,
    PULL_SUCCESS,
    CONSUME_TIMEOUT,
    COMMIT_MESSAGE,
    ROLLBACK_MESSAGE,
    TS_UNKNOW,

    CHECK_COMMIT_MESSAGE,
    CHECK_ROLLBACK_MESSAGE,
    CHECK_TS_UNKNOW,
}
