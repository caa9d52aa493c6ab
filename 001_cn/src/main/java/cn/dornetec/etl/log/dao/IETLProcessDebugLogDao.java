/*
 * Declares the data-access contract for process debug log records: lookup by id or by a process id
 * and transaction id pair, counting, deletion, clearing, saving and paged listing.
 */
package cn.dornetec.etl.log.dao;

import cn.dornetec.etl.log.model.P_ETLProcessDebugLog;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import org.bson.Document;

public interface IETLProcessDebugLogDao extends IBaseDao<P_ETLProcessDebugLog> {
    public int getTotalCount() throws Exception;
    public P_ETLProcessDebugLog getById(String id) throws Exception ;
    public P_ETLProcessDebugLog getByTransactionId(String processId, String transactionId) throws Exception;
    public int deleteByIds(String ids) throws Exception ;
    public int delete(P_ETLProcessDebugLog obj) throws Exception ;
    public int clear() throws Exception;
    /**
     * Returns a BSON Document rather than the bean, so callers receive the document form of what
     * was written.
     */
    public Document save(P_ETLProcessDebugLog obj) throws Exception;
    public IBasePageBean<P_ETLProcessDebugLog> listByPage() throws Exception;
}
