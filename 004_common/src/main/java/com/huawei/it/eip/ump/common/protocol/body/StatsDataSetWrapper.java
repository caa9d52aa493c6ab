/*
 * Bundles a string-keyed table of StatsDataWrapper entries with a RocketMQ DataVersion. Through
 * RemotingSerializable it can be encoded as a JSON body.
 */
package com.huawei.it.eip.ump.common.protocol.body;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.common.DataVersion;
import org.apache.rocketmq.remoting.protocol.RemotingSerializable;

public class StatsDataSetWrapper extends RemotingSerializable {

    /**
     * Each instance starts with its own fresh DataVersion. Nothing here advances it when the table
     * changes.
     */
    private DataVersion dataVersion = new DataVersion();
    /** 统计表 */
    private Map<String, StatsDataWrapper> statsTable = new ConcurrentHashMap<>();

    public DataVersion getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(DataVersion dataVersion) {
        this.dataVersion = dataVersion;
    }

    public Map<String, StatsDataWrapper> getStatsTable() {
        return statsTable;
    }

    /**
     * The replacement map is used as given, so it keeps its own type's thread-safety and null
     * rules.
     */
    public void setStatsTable(Map<String, StatsDataWrapper> statsTable) {
        this.statsTable = statsTable;
    }

    @Override
    public String toString() {
        return "StatsDataSetWrapper{" +
                "dataVersion=" + dataVersion +
                ", statsTable=" + statsTable +
                '}';
    }
}
