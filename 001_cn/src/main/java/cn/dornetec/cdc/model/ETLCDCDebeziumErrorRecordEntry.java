package cn.dornetec.cdc.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * An error record of a CDC task, kept by IETLCDCDebeziumErrorRecordDao. No file reads or writes
 * fields of it beyond those of BaseEntry.
 * Code：P_ETLCDCDebeziumErrorRecord
 */
@DBName(name = "SYSDB")
@Table(name = "P_ETLCDCDebeziumErrorRecord")
public class ETLCDCDebeziumErrorRecordEntry extends BaseEntry {
}
