/*
 * Declares storage operations for process version records. They are held as raw Documents and
 * looked up by id, id list or processId.
 */
package cn.dornetec.etl.process.pmodel.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface IETLProcessModelVersionDao extends IBaseDao<Document> {

    Document getById(String id) throws Exception;
    /**
     * The result is paged rather than a plain list.
     */
    IBasePageBean<Document> listByProcessId(String processId) throws Exception;
    List<Document> listByIds(String ids) throws Exception;
    int deleteByIds(String ids) throws Exception;
    int deleteByProcessId(String processId) throws Exception;

    Document save(Document doc) throws Exception;
}
