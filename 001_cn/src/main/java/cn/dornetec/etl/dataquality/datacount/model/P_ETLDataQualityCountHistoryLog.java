package cn.dornetec.etl.dataquality.datacount.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 数据量检测的一次运行记录
 */
public class P_ETLDataQualityCountHistoryLog extends BaseEntry {

}
