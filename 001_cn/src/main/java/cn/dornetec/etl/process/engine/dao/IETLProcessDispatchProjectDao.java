/*
 * Declares the data-access contract for dispatch project records, inheriting all operations from
 * the shared execution DAO base.
 */
package cn.dornetec.etl.process.engine.dao;

import cn.dornetec.etl.common.dao.IETLBaseExecDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessDispatchProject;

public interface IETLProcessDispatchProjectDao extends IETLBaseExecDao<P_ETLProcessDispatchProject> {
}
