package cn.dornetec.etl.dataquality.datacontent.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 数据内容检测的一次运行记录
 */
public class P_ETLDataQualityContentHistoryLog extends BaseEntry {

}
