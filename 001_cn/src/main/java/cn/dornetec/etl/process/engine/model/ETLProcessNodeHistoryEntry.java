package cn.dornetec.etl.process.engine.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 流程节点的运行历史
 */
public class ETLProcessNodeHistoryEntry extends BaseEntry {

}
