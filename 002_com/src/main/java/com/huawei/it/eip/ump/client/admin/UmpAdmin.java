package com.huawei.it.eip.ump.client.admin;

/**
 * Life cycle state that the clients and the name server service report.
 */
public interface UmpAdmin {
    boolean isStarted();

    boolean isClosed();
}
