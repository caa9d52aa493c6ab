/*
 * Builds the JSON structures behind the data source screens from two collections, category entries
 * and data source configs. listCreateCategory groups every category by its numeric type.
 * dynamicCategoryList lists only categories that hold at least one visible data source.
 * listTypeAndDataSource first decides whose data sources to show, then hands off to a recursive
 * walk of the category tree. The tree walk and the menu list both call isLeafNode for every node
 * they emit, so each node costs an extra query.
 */
package cn.dornetec.datasource.service.impl;

import cn.dornetec.datasource.dao.IDataSourceCategoryDao;
import cn.dornetec.datasource.model.DataSourceCategoryEntry;
import cn.dornetec.datasource.service.IDataSourceConfigExtendService;
import cn.dornetec.etl.application.dao.IETLApplicationConfigDao;
import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;
import cn.dornetec.springboot.init.SpringbootUtil;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "DataSourceConfigExtendService", beanName = "平台数据源管理拓展业务类", beanType = "Service", autowired = true)
public class DataSourceConfigExtendServiceImpl implements IDataSourceConfigExtendService {


    private IDataSourceCategoryDao categoryDao;

    /**
     * Holds the data source configs; it is aggregated for the menu and queried once per leaf
     * category in the tree.
     */
    private IDataSourceConfigDao dataSourceDao;

    /**
     * Used only to resolve whose data sources an ETL application may show.
     */
    private IETLApplicationConfigDao applicationConfigDao;

    @Override
    public Document listCreateCategory() throws Exception {
        // Entries arrive in ascending sort order, and each group keeps that order.
        List<Document> categoryList = categoryDao.listAllCategory();
        List<Document> relationDatabaseList = new ArrayList<>();
        List<Document> nonRelationDatabaseList = new ArrayList<>();
        List<Document> messageMiddlewareList = new ArrayList<>();
        Document dataSourceDoc = null;
        for (Document categoryDoc : categoryList) {
            dataSourceDoc = new Document();
            // id is the lower-cased nodeText, so MySql becomes mysql, while title keeps the
            // original text.
            dataSourceDoc.put("id", StringUtils.lowerCase(categoryDoc.getString("nodeText")));
            dataSourceDoc.put("categoryId", categoryDoc.getString("nodeId"));
            dataSourceDoc.put("title", categoryDoc.getString("nodeText"));
            dataSourceDoc.put("description", categoryDoc.getString("description"));
            // src is stored relative, and the web application project name is prefixed here.
            dataSourceDoc.put("src", SpringbootUtil.getWebappsProjectName() + categoryDoc.getString("src"));
            dataSourceDoc.put("driverClass", categoryDoc.getList("driverClass", String.class));
            dataSourceDoc.put("jdbcUrl", categoryDoc.getList("jdbcUrl", String.class));
            // Only types 1, 2 and 3 are placed in a group; an entry of any other type is built and
            // then dropped.
            Integer type = categoryDoc.getInteger("type");
            if (type == 1) {
                relationDatabaseList.add(dataSourceDoc);
            }
            if (type == 2) {
                nonRelationDatabaseList.add(dataSourceDoc);
            }
            if (type == 3) {
                messageMiddlewareList.add(dataSourceDoc);
            }
        }
        Document resDoc = new Document();
        resDoc.put("relationalDatabase", relationDatabaseList);
        resDoc.put("messageMiddleware", messageMiddlewareList);
        resDoc.put("nonRelationalDatabase", nonRelationDatabaseList);
        return resDoc;
    }


    @Override
    public List<Document> dynamicCategoryList() throws Exception {
        // Category tree id passed to every leaf test below.
        String categoryId = "core.dataSourceCategory";
        List<Document> categoryList = new ArrayList<>();
        Document category = new Document();
        // The first item is always a fixed all-sources node marked as leaf, whatever the user can
        // see.
        category.put("label", "所有数据源");
        category.put("nodeId", "all" + "#" + "所有数据源");
        category.put("isLeaf", true);
        category.put("id", "all");
        categoryList.add(category);
        List<Bson> filters = new ArrayList<>();
        // Users other than the system super admin see only categories holding data sources they
        // created; the user id is compared as a string.
        if(!AppContext.getUserContext().isSystemSuperAdmin()){
            filters.add(new Document("$match", new Document("creator", String.valueOf(AppContext.getUserId()))));
        }
        // Projecting to categoryId and then grouping on it yields one document per distinct
        // categoryId, held in _id.
        filters.add(BsonDocument.parse("{'$project' : { categoryId : \"$categoryId\" }}"));
        filters.add(BsonDocument.parse("{'$group' : { _id : \"$categoryId\" }}"));
        Set<String> categoryIds = new HashSet<>();
        AggregateIterable<Document> dataSourceDocs = dataSourceDao.getCollection().aggregate(filters);
        MongoCursor<Document> iterator = dataSourceDocs.iterator();
        while (iterator.hasNext()) {
            Document next = iterator.next();
            // Data sources without a categoryId group under a null _id, which is skipped.
            if (Objects.isNull(next.get("_id"))) {
                continue;
            }
            categoryIds.add(next.get("_id").toString());
        }
        // With no category ids the $in query is skipped, and the list holds only the all node.
        if (!categoryIds.isEmpty()) {
            MongoCursor<Document> mongoCursor = categoryDao.getCollection().find(Filters.in("nodeId", categoryIds)).iterator();
            while (mongoCursor.hasNext()) {
                Document next = mongoCursor.next();
                category = new Document();
                String nodeItemId = next.getString("nodeId");
                String nodeText = next.getString("nodeText");
                boolean isLeaf = categoryDao.isLeafNode(categoryId, nodeItemId);
                category.put("label", nodeText);
                // nodeId joins the id and the lower-cased text with #, so nodeId c1 with nodeText
                // MySql gives c1#mysql.
                category.put("nodeId", nodeItemId + "#" + StringUtils.lowerCase(nodeText));
                category.put("isLeaf", isLeaf);
                category.put("id", next.getString("id"));
                category.put("driverClass", next.get("driverClass"));
                category.put("jdbcUrl", next.get("jdbcUrl"));
                categoryList.add(category);
            }
        }
        return categoryList;
    }

    @Override
    public List<Document> listTypeAndDataSource(String categoryId, String nodeId, String configType, String applicationId,String nodeText) throws Exception {
        // creators is the application's creator when isDesignerUser holds for that application,
        // and the current user otherwise. If an applicationId is given but no application matches,
        // it stays empty.
        String creators = "";
        if (StringUtils.isNotBlank(applicationId)) {
            P_ETLApplicationConfigEntry application = applicationConfigDao.getAppByApplicationId(applicationId);
            if (Objects.nonNull(application)) {
                if (applicationConfigDao.isDesignerUser(application)) {
                    creators = application.getCreator();
                } else {
                    creators = AppContext.getUserContext().getUserId();
                }
            }
        } else {
            creators = AppContext.getUserContext().getUserId();
        }
        return getChildrenNodeJson(categoryId, nodeId, configType, creators,nodeText);

    }

    /**
     * Returns the children of nodeId as tree nodes and recurses into every non-leaf child;
     * nodeText filters only the first level, because recursive calls pass null. Leaf categories
     * get, as children, the data sources that listByCategoryIdAndUser returns for them with
     * configType and creators. Any node left with no children is dropped, so a branch appears only
     * if some leaf below it holds a matching data source.
     */
    private List<Document> getChildrenNodeJson(String categoryId, String nodeId, String configType, String creators,String nodeText) throws Exception {
        List<Document> docColl = new ArrayList<>();
        List<DataSourceCategoryEntry> dataSourceCategoryList = categoryDao.listSubNodesByNodeId(categoryId, nodeId,nodeText);
        // When dataSourceCategoryIds is sent, only children whose nodeId is in that set are kept,
        // at every level, since each recursive call reads the request again; a blank value keeps
        // them all.
        String dataSourceCategoryIds = RequestUtil.getString("dataSourceCategoryIds");
        Set<String> dataSourceCategorySet = Collections.EMPTY_SET;
        if (StringUtils.isNotBlank(dataSourceCategoryIds)) {
            dataSourceCategorySet = CommonUtil.splitAsSet(dataSourceCategoryIds);
        }
        for (DataSourceCategoryEntry categoryEntry : dataSourceCategoryList) {
            if (!dataSourceCategorySet.isEmpty()) {
                if (!dataSourceCategorySet.contains(categoryEntry.getNodeId())) {
                    continue;
                }
            }
            String nodeName = categoryEntry.getNodeText();
            String nodeItemId = categoryEntry.getNodeId();
            boolean isLeaf = categoryDao.isLeafNode(categoryId, nodeItemId);
            Document doc = new Document();
            doc.put("label", nodeName);
            doc.put("text", nodeName);
            doc.put("value", nodeItemId);
            doc.put("key", nodeItemId);
            // A non-leaf node becomes a branch whose children come from recursing one level down.
            if (!isLeaf) {
                doc.put("children", getChildrenNodeJson(categoryId, nodeItemId, configType, creators,null));
            } else {
                List<P_DataSourceConfig> dataSourceObjs = dataSourceDao.listByCategoryIdAndUser(nodeItemId, configType, creators);
                List<Document> docs = DocumentUtil.beans2Docs(dataSourceObjs);
                Iterator<Document> it = docs.iterator();
                while (it.hasNext()) {
                    Document docItem = it.next();
                    // Each data source shows as configName(configId), for example Orders(ord01),
                    // and is selected by its configId.
                    docItem.put("label", docItem.getString("configName") + "(" + docItem.getString("configId") + ")");
                    docItem.put("value", docItem.getString("configId"));
                    // These fields are removed from every item, so the tree carries only the
                    // remaining config fields.
                    docItem.remove("props");
                    docItem.remove("jdbcUrl");
                    docItem.remove("password");
                    docItem.remove("userId");
                    docItem.remove("driverClass");
                    docItem.remove("dataSource");
                    docItem.remove("editTime");
                    docItem.remove("createTime");
                    docItem.remove("changePassword");
                    docItem.remove("creatorName");
                    docItem.remove("editorName");
                }

                doc.put("children", docs);
                // A category holding data sources is marked non-leaf because its data sources sit
                // beneath it as children.
                doc.put("isLeaf", false);
            }
            // Keeps only nodes with at least one child, which leaves out an empty leaf category
            // and any branch whose whole subtree was filtered out.
            if (doc.containsKey("children")) {
                if (doc.getList("children", Document.class).size() > 0) {
                    docColl.add(doc);
                }
            }
        }
        return docColl;
    }
}
