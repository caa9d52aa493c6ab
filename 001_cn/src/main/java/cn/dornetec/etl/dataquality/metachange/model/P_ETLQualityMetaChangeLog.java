package cn.dornetec.etl.dataquality.metachange.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 元数据变化检测的一次运行记录
 */
public class P_ETLQualityMetaChangeLog extends BaseEntry {

}
