/*
 * Data access contract for Debezium connector entries, adding nothing to IETLBaseExecDao.
 */
package cn.dornetec.cdc.dao;

import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;
import cn.dornetec.etl.common.dao.IETLBaseExecDao;

public interface IETLCDCDebeziumDao extends IETLBaseExecDao<ETLCDCDebeziumEntry> {

}
