/*
 * String keys and short values shared across the client, such as invoke-type codes and client-type
 * markers.
 */
package org.apache.rocketmq.client.ext.mqs;

public class MqsConstants {
    public static final String ORG_REQUEST_CODE = "org_rq_code";
    public static final String ORG_SERVER_ADDR = "org_srv_addr";
    public static final String INVOKE_TYPE_KEY = "invoke_type";
    public static final String ORG_CLIENT_TYPE_KEY = "org_client_type";
    public static final String ORG_CLIENT_TYPE_PUB = "pub";

    public static final String EMPTY = "";

    /**
     * Single-letter codes, one each for sync, async and one-way invocation.
     */
    public static final String INVOKE_TYPE_SYNC = "s";
    public static final String INVOKE_TYPE_ASYNC = "a";
    public static final String INVOKE_TYPE_ONEWAY = "o";

    public static final String CHANNEL_NEED_AUTH = "channel_need_auth";

}
