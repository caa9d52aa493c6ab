/*
 * Answers whether a given Netty channel counts as logged in.
 */
package com.huawei.it.eip.ump.common.netty;

import io.netty.channel.Channel;

public interface AuthHook {
    boolean isLogin(Channel channel);
}
