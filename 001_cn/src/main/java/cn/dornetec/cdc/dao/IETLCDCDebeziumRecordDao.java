/*
 * Data access contract for Debezium record entries; every method comes from IETLBaseExecDao.
 */
package cn.dornetec.cdc.dao;

import cn.dornetec.cdc.model.ETLCDCDebeziumRecordEntry;
import cn.dornetec.etl.common.dao.IETLBaseExecDao;

public interface IETLCDCDebeziumRecordDao extends IETLBaseExecDao<ETLCDCDebeziumRecordEntry> {

}
