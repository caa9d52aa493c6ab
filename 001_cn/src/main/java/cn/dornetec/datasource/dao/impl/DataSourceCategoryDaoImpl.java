/*
 * Mongo-backed category queries, all run against the collection that MongoBaseDao supplies.
 * Entries form a tree within a categoryId through their parentNodeId field. Child listing and the
 * leaf test both query on that categoryId and parentNodeId pair, and listings come back in
 * ascending sort order.
 */
package cn.dornetec.datasource.dao.impl;

import cn.dornetec.datasource.dao.IDataSourceCategoryDao;
import cn.dornetec.datasource.model.DataSourceCategoryEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "DataSourceCategoryDao", beanName = "数据源分类管理Dao", beanType = "Dao",autowired = false,singleton = true,hotMode = true)
public class DataSourceCategoryDaoImpl extends MongoBaseDao<DataSourceCategoryEntry> implements IDataSourceCategoryDao {


    @Override
    public List<Document> listAllCategory() throws Exception {
        // Returns raw documents rather than entries, ordered by the sort field ascending.
        return MongoUtil.listAllDocs(this.getCollection(),"sort",1);
    }

    @Override
    public List<DataSourceCategoryEntry> listSubNodesByNodeId(String categoryId,String nodeId,String nodeText) throws Exception {
        List<Bson> filtersArray = new ArrayList<>();
        filtersArray.add(Filters.eq("categoryId", categoryId));
        filtersArray.add(Filters.eq("parentNodeId", nodeId));
        // nodeText narrows the result to an exact match only when it is non-blank; null or
        // whitespace keeps every child of the node.
        if (StringUtils.isNotBlank(nodeText)) {
            filtersArray.add(Filters.eq("nodeText", nodeText));
        }
        Bson filters = MongoFiltersUtil.getAndBsonByBsonArray(filtersArray);
        return MongoUtil.listBeans(this.getCollection(),filters,"sort",1,DataSourceCategoryEntry.class);
    }

    @Override
    public boolean isLeafNode(String categoryId,String nodeId) throws Exception {
        // A node counts as a leaf when the lookup for an entry in the same category naming it as
        // parent yields null, so each test costs one query.
        Bson filters= Filters.and(new Bson[]{Filters.eq("categoryId",categoryId),Filters.eq("parentNodeId",nodeId)});
        DataSourceCategoryEntry dataSourceCategory= MongoUtil.getBean(this.getCollection(),filters,DataSourceCategoryEntry.class);
        return Objects.isNull(dataSourceCategory);

    }

    @Override
    public Document save(DataSourceCategoryEntry dataSourceCategoryEntry) throws Exception {
        return MongoUtil.save(this.getCollection(),dataSourceCategoryEntry);
    }
}
