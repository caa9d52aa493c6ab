/*
 * Data access contract for Debezium error record entries, inheriting everything from
 * IETLBaseExecDao.
 */
package cn.dornetec.cdc.dao;

import cn.dornetec.cdc.model.ETLCDCDebeziumErrorRecordEntry;
import cn.dornetec.etl.common.dao.IETLBaseExecDao;

public interface IETLCDCDebeziumErrorRecordDao extends IETLBaseExecDao<ETLCDCDebeziumErrorRecordEntry>{

}
