/*
 * Declares storage operations for rule comparison log records: save, delete by bean or by
 * comma-separated ids, bulk delete by parent rule id, and paging by parent id.
 */
package cn.dornetec.etl.dataquality.metachange.dao;

import cn.dornetec.etl.dataquality.metachange.model.P_ETLQualityMetaChangeLog;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import org.bson.Document;

public interface IETLQualityMetaChangeLogDao extends IBaseDao<P_ETLQualityMetaChangeLog> {
    public int delete(P_ETLQualityMetaChangeLog obj) throws Exception;

    public int deleteByIds(String _id) throws Exception;

    /**
     * Removes every log of one rule; deleting a rule calls this first.
     */
    public int deleteByParentId(String parentId) throws Exception;

    public Document save(P_ETLQualityMetaChangeLog obj) throws Exception;

    public IBasePageBean<P_ETLQualityMetaChangeLog> listByPage(String parentId) throws Exception;
}
