/*
 * Lists five message kinds, from common to transactional, each carrying a Chinese label that
 * getMsg returns.
 */
package cn.dornetec.mqbus.util.rocketmq.Enum;

/**
 * MQ消息的类型,msg为其名称
 */
public enum OnesMqEnum {

	COMMON_MQ("普通"), TIME_MQ("定时"), DELAY_MQ("延时"), ORDER_MQ("顺序"), TRANS_MQ("事务");

	private final String msg;

	OnesMqEnum(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
