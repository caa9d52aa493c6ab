/*
 * Groups StatsData under Integer keys at three granularities, minute, hour and day, each in its
 * own ConcurrentHashMap. It extends RemotingSerializable for JSON encoding.
 */
package com.huawei.it.eip.ump.common.protocol.body;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.remoting.protocol.RemotingSerializable;

/**
 * The three default maps allow concurrent reads and writes but reject null keys and values, as
 * ConcurrentHashMap does.
 */
public class StatsDataWrapper extends RemotingSerializable {
    /**
     * stats in minute
     */
    private Map<Integer, StatsData> statsInMinute = new ConcurrentHashMap<>();
    /**
     * stats in hour
     */
    private Map<Integer, StatsData> statsInHour = new ConcurrentHashMap<>();
    /**
     * stats in day
     */
    private Map<Integer, StatsData> statsInDay = new ConcurrentHashMap<>();

    /**
     * Starts with three empty maps.
     */
    public StatsDataWrapper() {
    }

    public Map<Integer, StatsData> getStatsInMinute() {
        return statsInMinute;
    }

    /**
     * Setters replace a map outright. The replacement follows its own type's rules, not those of
     * ConcurrentHashMap.
     */
    public void setStatsInMinute(Map<Integer, StatsData> statsInMinute) {
        this.statsInMinute = statsInMinute;
    }

    public Map<Integer, StatsData> getStatsInHour() {
        return statsInHour;
    }

    public void setStatsInHour(Map<Integer, StatsData> statsInHour) {
        this.statsInHour = statsInHour;
    }

    public Map<Integer, StatsData> getStatsInDay() {
        return statsInDay;
    }

    public void setStatsInDay(Map<Integer, StatsData> statsInDay) {
        this.statsInDay = statsInDay;
    }

    @Override
    public String toString() {
        return "StatsDataWrapper{" +
                "statsInMinute=" + statsInMinute +
                ", statsInHour=" + statsInHour +
                ", statsInDay=" + statsInDay +
                '}';
    }
}
