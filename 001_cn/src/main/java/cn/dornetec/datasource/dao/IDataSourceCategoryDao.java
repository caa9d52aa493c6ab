/*
 * Declares the category lookups the data source service needs: the full listing, child queries for
 * building a tree, the leaf test and saving one entry.
 */
package cn.dornetec.datasource.dao;

import cn.dornetec.datasource.model.DataSourceCategoryEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

import org.bson.Document;

public interface IDataSourceCategoryDao extends IBaseDao<DataSourceCategoryEntry> {

    List<DataSourceCategoryEntry> listSubNodesByNodeId(String categoryId,String nodeId,String nodeText) throws Exception;
    boolean isLeafNode(String categoryId, String nodeId) throws Exception;
    List<Document> listAllCategory() throws Exception;
    Document save(DataSourceCategoryEntry dataSourceCategoryEntry) throws Exception;
}
