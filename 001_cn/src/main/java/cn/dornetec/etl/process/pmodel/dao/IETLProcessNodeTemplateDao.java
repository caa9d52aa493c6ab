/*
 * Declares storage operations for node templates. Templates are fetched by id, template name,
 * category or id list, and are exchanged as raw Documents.
 */
package cn.dornetec.etl.process.pmodel.dao;

import cn.dornetec.etl.process.pmodel.model.P_ETLProcessNodeTemplateEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

import org.bson.Document;

public interface IETLProcessNodeTemplateDao  extends IBaseDao<P_ETLProcessNodeTemplateEntry> {
    Document getById(String id) throws Exception;
    Document getByTemplateName(String templateName) throws Exception;
    List<Document> listByCatetoryId(String categoryId) throws Exception;
    List<Document> listByIds(String ids) throws Exception;
    int deleteByIds(String ids) throws Exception;
    Document save(Document doc) throws Exception;
    /**
     * Names the collection that holds the templates.
     */
    String getTableName();
}
