/*
 * Declares the storage operations for process-status check records on top of IBaseDao. The
 * operations are saving, deleting by object, by id string or by parent rule id, and paging the
 * records of one rule.
 */
package cn.dornetec.etl.dataquality.processstatus.dao;

import cn.dornetec.etl.dataquality.processstatus.model.P_ETLProcessStatusLog;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import org.bson.Document;

public interface IETLProcessStatusDaoLog extends IBaseDao<P_ETLProcessStatusLog> {

    int delete(P_ETLProcessStatusLog obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    /**
     * parentId is the id of the rule the records belong to, the same value the log controller
     * passes to listByPage.
     */
    int deleteByParentId(String parentId) throws Exception;

    Document save(P_ETLProcessStatusLog obj) throws Exception;

    IBasePageBean<P_ETLProcessStatusLog> listByPage(String parentId) throws Exception;
}
