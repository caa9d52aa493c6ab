/*
 * Plain mutable record of one request code's statistics: total, failed and successful counts, a
 * per-second rate and an average time. No value is computed here; callers fill each one through
 * its setter. Nothing enforces that sum equals success plus failed.
 */
package com.huawei.it.eip.ump.common.protocol.body;

public class StatsData {
    /** 指令信号 */
    private int requestCode;
    /** 总数 */
    private long sum;
    /** 失败数 */
    private long failed;
    /** 成功数 */
    private long success;
    /** 数量/s */
    private double tps;
    /** 平均耗时 */
    private double avgRT;

    /**
     * Leaves requestCode, every count, the rate and the average at zero.
     */
    public StatsData() {
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public long getSum() {
        return sum;
    }

    public void setSum(long sum) {
        this.sum = sum;
    }

    public long getFailed() {
        return failed;
    }

    public void setFailed(long failed) {
        this.failed = failed;
    }

    public long getSuccess() {
        return success;
    }

    public void setSuccess(long success) {
        this.success = success;
    }

    public double getTps() {
        return tps;
    }

    public void setTps(double tps) {
        this.tps = tps;
    }

    public double getAvgRT() {
        return avgRT;
    }

    public void setAvgRT(double avgRT) {
        this.avgRT = avgRT;
    }

    @Override
    public String toString() {
        return "StatsData{" +
                "requestCode=" + requestCode +
                ", sum=" + sum +
                ", failed=" + failed +
                ", success=" + success +
                ", tps=" + tps +
                ", avgRT=" + avgRT +
                '}';
    }
}
