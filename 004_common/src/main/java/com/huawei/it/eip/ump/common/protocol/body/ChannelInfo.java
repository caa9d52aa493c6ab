/*
 * Identifies a network connection by its local and remote address strings, built either directly
 * or from a Netty channel. Equality and hashing rest on both addresses, so instances can act as
 * map keys or set members. Fastjson writes the two fields under short keys.
 */
package com.huawei.it.eip.ump.common.protocol.body;

import com.alibaba.fastjson.annotation.JSONField;

import io.netty.channel.Channel;

import org.apache.rocketmq.remoting.common.RemotingHelper;

public class ChannelInfo {

    /**
     * Fastjson serializes this field under the key "l" instead of its name, and the remote address
     * below under "r".
     */
    @JSONField(name = "l")
    private String localAddress;

    @JSONField(name = "r")
    private String remoteAddress;

    public ChannelInfo(String localAddress, String remoteAddress) {
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
    }
    /**
     * Both addresses are turned into strings once, here, through RocketMQ's RemotingHelper, so
     * later changes to the channel are not reflected.
     */
    public ChannelInfo(Channel channel) {
        this(RemotingHelper.parseSocketAddressAddr(channel.localAddress()),
            RemotingHelper.parseSocketAddressAddr(channel.remoteAddress()));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelInfo)) {
            return false;
        }
        // Equality needs both addresses to be non-null here and equal to the other object's, so a
        // null address makes the object unequal to everything, itself included.
        if (localAddress == null || !localAddress.equals(((ChannelInfo)o).localAddress)) {
            return false;
        }
        if (remoteAddress == null || !remoteAddress.equals(((ChannelInfo)o).remoteAddress)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the two strings joined together: "a:1" and "b:2" hash as "a:1b:2". A null address
        // becomes the text "null".
        return (localAddress + remoteAddress).hashCode();
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    @Override
    public String toString() {
        return "ChannelInfo{" +
                "localAddress='" + localAddress + '\'' +
                ", remoteAddress='" + remoteAddress + '\'' +
                '}';
    }
}
