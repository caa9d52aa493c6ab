package org.apache.rocketmq.client.ext.latency;

//容错策略
public interface LatencyFaultTolerance<T> {

    /**
     * 更新失败条目，主要是更新对应 Broker 的一个 ”什么时候才算熔断结束“ 的时间，
     * 这个时间根据这里的传参 notAvailableDuration 去确定
     *
     * @param name                the name of the middleware item that need to be updated
     * @param currentLatency      current fault latency
     * @param notAvailableDuration duration for which the item stays unavailable
     */
    void updateFaultItem(final T name, final long currentLatency, final long notAvailableDuration);

    /**
     * 判断 Broker 是否可用 （还在熔断时间，则不可用）
     *
     * @param name the item to check
     * @return true if the item is available
     */
    boolean isAvailable(final T name);

    /**
     *  根据broker id 获取容错条目 remove掉
     * @param name the item to remove
     */
    void remove(final T name);

    /**
     * 选一个至少是可用的
     * @return the picked item
     */
    T pickOneAtLeast();
}
