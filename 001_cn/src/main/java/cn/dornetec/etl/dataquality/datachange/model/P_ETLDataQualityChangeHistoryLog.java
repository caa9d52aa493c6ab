package cn.dornetec.etl.dataquality.datachange.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 数据量变化检测的一次运行记录
 */
public class P_ETLDataQualityChangeHistoryLog extends BaseEntry {

}
