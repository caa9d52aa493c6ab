/*
 * Declares the three lookups behind the data source REST endpoints: grouped create types, the left
 * menu list and the selectable tree.
 */
package cn.dornetec.datasource.service;

import java.util.List;

import org.bson.Document;

public interface IDataSourceConfigExtendService {
    public Document listCreateCategory() throws Exception;
    public List<Document> dynamicCategoryList() throws Exception;
    public List<Document> listTypeAndDataSource(String categoryId, String nodeId, String configType,String applicationId,String nodeText) throws Exception;
}
