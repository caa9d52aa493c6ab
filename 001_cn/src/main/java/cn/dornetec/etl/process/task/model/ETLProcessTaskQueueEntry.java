package cn.dornetec.etl.process.task.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 流程任务队列中的一个任务
 */
public class ETLProcessTaskQueueEntry extends BaseEntry {

}
