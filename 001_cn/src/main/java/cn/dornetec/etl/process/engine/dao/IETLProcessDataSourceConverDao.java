/*
 * Declares the data-access contract for data source conversion entries, taking every operation
 * from the shared execution DAO base.
 */
package cn.dornetec.etl.process.engine.dao;

import cn.dornetec.etl.common.dao.IETLBaseExecDao;
import cn.dornetec.etl.process.engine.model.ETLProcessDataSourceConverEntry;

public interface IETLProcessDataSourceConverDao extends IETLBaseExecDao<ETLProcessDataSourceConverEntry> {
}
