/*
 * Lists the three trend-chart kinds as bare constants, with no codes or labels attached.
 */
package cn.dornetec.etl.process.monitor.enums;

/**
 * 趋势图的类型(请求参数trendType): 流程运行趋势,数据传输趋势,服务器状态趋势
 */
public enum TrendEnum {

	RUNPROCESSTREND,
	DATASEBDTREND,
	SERVERTREND
}
