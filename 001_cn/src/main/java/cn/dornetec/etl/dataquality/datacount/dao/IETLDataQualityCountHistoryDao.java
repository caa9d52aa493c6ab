/*
 * Declares persistence for count-comparison history records: saving one, deleting by bean, by
 * comma-separated ids or by owning rule id, and paging the records that belong to one parent rule.
 */
package cn.dornetec.etl.dataquality.datacount.dao;

import cn.dornetec.etl.dataquality.datacount.model.P_ETLDataQualityCountHistoryLog;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import org.bson.Document;

/**
 * 数量对比历史记录Dao接口
 */
public interface IETLDataQualityCountHistoryDao extends IBaseDao<P_ETLDataQualityCountHistoryLog> {

    int delete(P_ETLDataQualityCountHistoryLog obj) throws Exception;

    int deleteByIds(String _ids) throws Exception;

    int deleteByParentId(String ruleId) throws Exception;

    Document save(P_ETLDataQualityCountHistoryLog obj) throws Exception;

    IBasePageBean<P_ETLDataQualityCountHistoryLog> listByPage(String parentId) throws Exception;
}
