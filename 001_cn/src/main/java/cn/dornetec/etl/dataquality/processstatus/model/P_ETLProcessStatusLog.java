package cn.dornetec.etl.dataquality.processstatus.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 流程状态检测规则的一次运行记录,parentId为规则的id
 */
public class P_ETLProcessStatusLog extends BaseEntry {

}
