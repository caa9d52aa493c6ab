/*
 * Describes one relay entry: an id, a topic, a publishing Region and a set of subscribing Regions,
 * plus a deleted flag and a last-modified time. It only holds values. Nothing here sets the
 * timestamp or acts on the flag.
 */
package com.huawei.it.eip.ump.common.protocol.body;

import java.util.HashSet;
import java.util.Set;

public class RelayInfo {
    private String id;
    private Region pub;
    private String topic;
    /**
     * The HashSet removes duplicates through Region.equals. Regions with an empty dc or zone are
     * therefore never merged and can appear more than once.
     */
    private Set<Region> subs = new HashSet<>();
    private boolean deleted;

    // 最后修改时间戳
    private long lastModifiedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Region getPub() {
        return pub;
    }

    public void setPub(Region pub) {
        this.pub = pub;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Set<Region> getSubs() {
        return subs;
    }

    /**
     * Replaces the set outright, and null is accepted. The default empty set is discarded.
     */
    public void setSubs(Set<Region> subs) {
        this.subs = subs;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    @Override
    public String toString() {
        return "RelayInfo{" +
                "id='" + id + '\'' +
                ", pub=" + pub +
                ", topic='" + topic + '\'' +
                ", subs=" + subs +
                ", deleted=" + deleted +
                ", lastModifiedTime=" + lastModifiedTime +
                '}';
    }
}
