/*
 * Integer status codes for responses: SUCCESS is zero, and the other constants name kinds of
 * failure, all negative except SYSTEM_ERROR, which is 1.
 */
package com.huawei.it.eip.ump.common.protocol;

public interface ResponseCode {
    /** 成功 */
    int SUCCESS = 0;
    /** 失败 */
    int FAILED = -1;

    int SYSTEM_ERROR = 1;


    int SYSTEM_BUSY = -3;

    int REQUEST_CODE_NOT_SUPPORTED = -4;

    /** 身份验证失败 */
    int AUTHENTICATION_FAILED = -5;

    /** 授权失败 */
    int AUTHORIZATION_FAILED = -6;

    /** 未找到 */
    int QUERY_NOT_FOUND = -7;

    /** 路由失败 */
    int ROUTING_FAILED = -8;

    /** 创建消费者失败 */
    int CREATE_CONSUMER_FAILED = -9;

}
