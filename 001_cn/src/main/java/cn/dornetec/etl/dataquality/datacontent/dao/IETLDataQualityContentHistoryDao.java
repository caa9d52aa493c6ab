/*
 * Declares persistence for the run history logs of content quality rules: save, deletion by
 * object, by comma-separated ids or by parent rule id, and a paged listing of one parent rule's
 * history entries.
 */
package cn.dornetec.etl.dataquality.datacontent.dao;

import cn.dornetec.etl.dataquality.datacontent.model.P_ETLDataQualityContentHistoryLog;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import org.bson.Document;

/**
 *  ETL数据表内容质量分析规则历史运行记录管理
 */
public interface IETLDataQualityContentHistoryDao extends IBaseDao<P_ETLDataQualityContentHistoryLog>{
    int delete(P_ETLDataQualityContentHistoryLog obj) throws Exception;

    int deleteByIds(String _ids) throws Exception;

    int deleteByParentId(String parentId) throws Exception;

    Document save(P_ETLDataQualityContentHistoryLog obj) throws Exception;

    IBasePageBean<P_ETLDataQualityContentHistoryLog> listByPage(String parentId) throws Exception;


}
