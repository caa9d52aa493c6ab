package com.huawei.it.eip.ump.client.consumer;

/**
 * The steps of a consumer's retry ladder: the broker's delay levels 1 to 18 (1s to 2h). The
 * constants are declared in ascending level, which Consumer's sorting relies on.
 */
public enum DelayTime {
    SECOND_1(1), SECOND_5(2), SECOND_10(3), SECOND_30(4),
    MINUTE_1(5), MINUTE_2(6), MINUTE_3(7), MINUTE_4(8), MINUTE_5(9), MINUTE_6(10), MINUTE_7(11),
    MINUTE_8(12), MINUTE_9(13), MINUTE_10(14), MINUTE_20(15), MINUTE_30(16),
    HOUR_1(17), HOUR_2(18);

    private final int level;

    DelayTime(int level) {
        this.level = level;
    }

    public int level() {
        return level;
    }
}
