/*
 * Declares operations on a rule's error data rows, kept as raw documents, where every method takes
 * the parent rule id that selects and scopes the rows.
 */
package cn.dornetec.etl.dataquality.datacontent.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 *  ETL数据表内容质量错误数据
 */
public interface IETLDataQualityContentErrorData extends IBaseDao<Document> {
    int deleteByIds(String parentId, String _ids) throws Exception;

    int deleteByParentId(String parentId) throws Exception;

    List<Document> listAll(String parentId) throws Exception;

    IBasePageBean<Document> listByPage(String parentId) throws Exception;
}
