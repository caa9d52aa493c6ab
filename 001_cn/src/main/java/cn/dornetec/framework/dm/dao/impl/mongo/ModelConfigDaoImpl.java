/*
 * Stores and retrieves data-model configuration records in a MongoDB collection, and lists tables
 * from Mongo or relational connections for the model designer. Single-model lookups go through
 * DataModelConfigCacheUtil first and fall back to the collection, while save and delete evict the
 * cached entry. Deleting a model also copies it into the recycle store together with its column
 * configurations, then removes those columns through the column-config Dao before removing the
 * model itself. The list, page and count queries build MongoDB filters from optional parameters,
 * skipping blank ones and joining the rest with a logical AND.
 */
package cn.dornetec.framework.dm.dao.impl.mongo;

import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RecycleDocUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.IModelColumnConfigDao;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.DataModelConfigCacheUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.mongodb.client.model.Filters;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 数据模型配置信息Dao操作实现类
 *
 */
@BeanConfig(appId = "core", beanId = "ModelConfigDao",
        beanName = "数据模型Dao操作类", beanType = "Dao",
        autowired = true, singleton = true, hotMode = true)
public class ModelConfigDaoImpl extends MongoBaseDao<P_ModelConfigEntry>
        implements IModelConfigDao {
    /**
     * Column-configuration Dao used by delete and moveToTrash to read and remove the columns whose
     * parent is a model's id.
     */
    private IModelColumnConfigDao modelColumnConfigDao;
    /**
     * Used only by listAllTables to check that a non-default connection id refers to an existing
     * data source configuration.
     */
    private IDataSourceConfigDao dataSourceConfigDao;

    @Override
    public List<P_ModelConfigEntry> listAllModels() throws Exception {
        return MongoUtil.listAllBeans(getCollection(), P_ModelConfigEntry.class);
    }

    @Override
    public List<P_ModelConfigEntry> listModelsByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_ModelConfigEntry.class);
    }


    /**
     * Checks the cache by modelId first; on a miss it queries the collection for modelId equal to
     * the argument and adds whatever comes back to the cache, so later calls skip the database
     * until save or delete evicts the entry.
     */
    @Override
    public P_ModelConfigEntry getModelByModelId(String modelId) throws Exception {
        P_ModelConfigEntry modelConfigEntry = DataModelConfigCacheUtil.getModelConfigCacheByModelId(modelId);
        if (modelConfigEntry == null) {
            Bson filter = Filters.eq("modelId", modelId);
            modelConfigEntry = MongoUtil.getBean(getCollection(), filter, P_ModelConfigEntry.class);
            DataModelConfigCacheUtil.addModelConfigToCache(modelConfigEntry);
        }
        return modelConfigEntry;
    }

    /**
     * Same cache-then-collection lookup as getModelByModelId, but keyed by the record id.
     */
    @Override
    public P_ModelConfigEntry getModelById(String id) throws Exception {
        P_ModelConfigEntry modelConfigEntry = DataModelConfigCacheUtil.getModelConfigCacheById(id);
        if (modelConfigEntry == null) {
            modelConfigEntry = MongoUtil.getBeanById(getCollection(), id, P_ModelConfigEntry.class);
            DataModelConfigCacheUtil.addModelConfigToCache(modelConfigEntry);
        }
        return modelConfigEntry;
    }


    /**
     * Resolves the model through the cached lookup and then runs the full delete, including trash
     * copy and column removal.
     */
    @Override
    public int deleteByModelId(String modelId) throws Exception {
        return delete(getModelByModelId(modelId));
    }


    @Override
    public int delete(P_ModelConfigEntry obj) throws Exception {
        DataModelConfigCacheUtil.removeModelConfigCache(obj);
        this.moveToTrash(obj);
        modelColumnConfigDao.deleteByParentId(obj.getId());
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    /**
     * Builds one recycle document from the model's fields, adds its columns as a list under
     * "P_ColumnDocs", and tags it with the model trash type so the recycle store can tell it apart
     * from other kinds of deleted records.
     */
    private void moveToTrash(P_ModelConfigEntry obj) throws Exception {
        List<P_ModelColumnConfigEntry> configEntrys = modelColumnConfigDao.listAllColumns(obj.getId());
        Document trashDoc = DocumentUtil.bean2Doc(obj);
        List<Document> subDocs = DocumentUtil.beans2Docs(configEntrys);
        trashDoc.put("P_ColumnDocs", subDocs);
        trashDoc.put(RecycleDocUtil.TRASH_TYPE, RecycleDocUtil.Type_MODEL);
        RecycleDocUtil.add(trashDoc);
    }

    /**
     * The returned count is the number of models found for the ids, increased before each delete,
     * not the sum of the values returned by delete. For example, three ids of which two exist give
     * 2.
     */
    @Override
    public int deleteByIds(String ids) throws Exception {
        List<P_ModelConfigEntry> models = listModelsByIds(ids);
        int r = 0;
        for (P_ModelConfigEntry modelObj : models) {
            r++;
            this.delete(modelObj);
        }
        return r;
    }


    /**
     * Uniqueness check for a field value. With a blank id (a new record) any document whose
     * fieldName equals fieldValue counts. With an id (an edit) the record with that same id is
     * excluded, so a model keeping its own value is not reported as a duplicate.
     */
    @Override
    public boolean isExistTableId(String id, String fieldName, String fieldValue) throws Exception {
        P_ModelConfigEntry obj = null;
        if (StringUtils.isBlank(id)) {
            obj = MongoUtil.getBean(this.getCollection(), Filters.eq(fieldName, fieldValue),
                    P_ModelConfigEntry.class);
        } else {
            Bson filter = Filters.eq(fieldName, fieldValue);
            filter = Filters.and(filter, Filters.ne("id", id));
            obj = MongoUtil.getBean(this.getCollection(), filter,
                    P_ModelConfigEntry.class);
        }
        if (obj == null) {
            return false;
        }
        return true;
    }

    /**
     * After saving, a new entry without an id takes the id from the returned document, so the
     * caller's object can be used in later id-based calls. The cache entry is then evicted so the
     * next lookup reloads the saved state.
     */
    @Override
    public Document save(P_ModelConfigEntry modelConfigEntry) throws Exception {
        Document doc = MongoUtil.save(this.getCollection(), modelConfigEntry);
        if (StringUtils.isBlank(modelConfigEntry.getId())) {
            modelConfigEntry.setId(DocumentUtil.getDocumentId(doc));
        }
        DataModelConfigCacheUtil.removeModelConfigCache(modelConfigEntry);
        return doc;
    }

    @Override
    public List<P_ModelConfigEntry> listModelsByType(String modelType) throws Exception {
        // Only the exact lowercase "all" returns every model; otherwise the comma list becomes an
        // OR of equality tests. For example, "a,b" matches modelType "a" or "b".
        if (modelType.equals("all")) {
            return MongoUtil.listAllBeans(this.getCollection(), P_ModelConfigEntry.class);
        }
        String[] typeArray = modelType.split(",");
        Bson[] bsonArray = new Bson[typeArray.length];
        for (int i = 0; i < typeArray.length; i++) {
            bsonArray[i] = Filters.eq("modelType", typeArray[i]);
        }
        Bson filter = Filters.or(bsonArray);
        return MongoUtil.listBeans(this.getCollection(), filter, P_ModelConfigEntry.class);
    }

    @Override
    public List<P_ModelConfigEntry> listModelsByType(String modelType, String appId) throws Exception {
        // Each non-empty condition group (model types, app ids) is an OR of equality tests, and
        // the groups are ANDed. "all" is matched here ignoring case. With neither group present,
        // every model is returned.
        List<Bson> filters = new ArrayList<>();
        if (!modelType.equalsIgnoreCase("all")) {
            String[] typeArray = modelType.split(",");
            Bson[] bsonArray = new Bson[typeArray.length];
            for (int i = 0; i < typeArray.length; i++) {
                bsonArray[i] = Filters.eq("modelType", typeArray[i]);
            }
            filters.add(Filters.or(bsonArray));
        }
        if (StringUtils.isNotBlank(appId)) {
            String[] appArray = appId.split(",");
            Bson[] bsonArray = new Bson[appArray.length];
            for (int i = 0; i < appArray.length; i++) {
                bsonArray[i] = Filters.eq("appId", appArray[i]);
            }
            filters.add(Filters.or(bsonArray));
        }
        if (filters.size() == 0) {
            return MongoUtil.listAllBeans(this.getCollection(), P_ModelConfigEntry.class);
        }
        Bson bson = MongoFiltersUtil.getAndBsonByBsonArray(filters);
        return MongoUtil.listBeans(this.getCollection(), bson, P_ModelConfigEntry.class);
    }

    @Override
    public List<String> getAllMongoDbName(String clientConfigId) throws Exception {
        return MongoUtil.getAllDBNames(MongoUtil.getMongoClient(clientConfigId));
    }

    @Override
    public IBasePageBean<P_ModelConfigEntry> listByPage() throws Exception {
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public IBasePageBean<P_ModelConfigEntry> listByPage(Bson filters) throws Exception {
        return MongoPageUtil.listByPage(this, filters);
    }

    @Override
    public List<Document> listAllTables(String dbType, String dbName, String dbConnId) throws Exception {
        // The connection id "default" skips the data source existence check. Any other id must
        // have a stored configuration or an exception is thrown before connecting.
        if (!dbConnId.equals("default")) {
            P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dbConnId);
            if (dataSourceConfig == null) {
                throw new Exception("数据库链接不存在dbConnId=" + dbConnId);
            }
        }
        // "M" lists Mongo collections of dbName, "R" lists relational tables with an empty schema,
        // and "temp" lists relational tables in dbName. Any other type is logged and returns null
        // rather than an empty list.
        if (dbType.equals("M")) {
            return MongoUtil.listAllTables(MongoUtil.getMongoClient(dbConnId), dbName);
        } else if (dbType.equals("R")) {
            Connection connection = RdbUtil.getConnection(dbConnId);
            try {
                return ETLRdbMetaDataUtil.listAllTables(connection, "");
            } finally {
                connection.close();
            }
        } else if (dbType.equals("temp")) {
            List<Document> tableList = null;
            Connection connection = RdbUtil.getConnection(dbConnId);
            try {
                // schemaUserId is still blank at the Oracle check, so Oracle always uses dbName as
                // the schema. Other databases switch the connection's catalog to dbName and pass
                // an empty schema instead.
                String schemaUserId = "";
                String type = RdbUtil.getDbType(connection);
                if (StringUtils.equalsIgnoreCase(type, "oracle")) {
                    if (StringUtils.isBlank(schemaUserId)) {
                        schemaUserId = dbName;
                    }
                } else {
                    connection.setCatalog(dbName);
                    schemaUserId = "";
                }
                tableList = ETLRdbMetaDataUtil.listAllTables(connection, schemaUserId);
                return tableList;
            } catch (Exception e) {
                throw e;
            } finally {
                // The finally block closes the connection whether listing succeeds or throws, as
                // it does in the "R" branch.
                connection.close();
            }
        } else {
            LogUtil.info("不支持的数据库类型dbType=" + dbType);
            return null;
        }
    }

    @Override
    public IBasePageBean<P_ModelConfigEntry> listByPage(String appId, String categoryId, String dbType, String modelType,
                                                        String keyword) throws Exception {
        // Page number, page size, sort field and direction come from the current request's page
        // parameters, not from method arguments.
        PageRequestParams urlParams = MongoPageUtil.getPageRequestParams();
        String urlPageNo = urlParams.getPageNo();
        String urlPageSize = urlParams.getPageSize();
        String urlSortField = urlParams.getSort();
        String urlSortDirection = urlParams.getOrder();

        List<Bson> andBson = new ArrayList<>();
        if (StringUtils.isNotBlank(appId)) {
            andBson.add(Filters.eq("appId", appId));
        }
        // "home" and "all" mean no category restriction. Other values are applied as a regex, so a
        // category id also matches ids that contain it, such as a parent id matching child ids
        // that include it.
        if (StringUtils.isNotBlank(categoryId) && !categoryId.equalsIgnoreCase("home")
                && !categoryId.equalsIgnoreCase("all")) {
            andBson.add(Filters.regex("categoryId", categoryId));
        }
        if (StringUtils.isNotBlank(dbType)) {
            andBson.add(Filters.eq("dbType", dbType));
        }
        if (StringUtils.isNotBlank(modelType)) {
            andBson.add(Filters.eq("modelType", modelType));
        }
        if (StringUtils.isNotBlank(keyword)) {
            // The keyword is a regex matched against either modelId or modelName, so a partial
            // text like "ord" finds "order_main".
            andBson.add(Filters.or(
                    Filters.regex("modelId", keyword)
                    , Filters.regex("modelName", keyword)));
        }
        Bson filters = MongoFiltersUtil.getAndBsonByBsonArray(andBson);
        MongoPageParams pageParams = new MongoPageParams();
        pageParams.setCollection(this.getCollection());
        pageParams.setFilters(filters);
        pageParams.setOrderBy(urlSortField);
        // Page number and size are set only when the request supplies them, otherwise
        // MongoPageParams keeps its own values. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if (StringUtils.isNotBlank(urlPageNo)) {
            pageParams.setPageNo(Integer.parseInt(urlPageNo));
        }
        if (StringUtils.isNotBlank(urlPageSize)) {
            pageParams.setPageSize(Integer.parseInt(urlPageSize));
        }
        pageParams.setSortDirection(urlSortDirection);
        return listByPage(pageParams, P_ModelConfigEntry.class);
    }

    @Override
    public long getCountByModeType(String appId, String categoryId, String dbType, String modelType) throws Exception {
        List<Bson> andBson = new ArrayList<>();
        if (StringUtils.isNotBlank(appId)) {
            andBson.add(Filters.eq("appId", appId));
        }
        if (StringUtils.isNotBlank(categoryId) && !categoryId.equalsIgnoreCase("home")
                && !categoryId.equalsIgnoreCase("all")) {
            andBson.add(Filters.regex("categoryId", categoryId));
        }
        if (StringUtils.isNotBlank(dbType)) {
            andBson.add(Filters.eq("dbType", dbType));
        }
        if (StringUtils.isNotBlank(modelType)) {
            andBson.add(Filters.eq("modelType", modelType));
        }
        Bson filters = MongoFiltersUtil.getAndBsonByBsonArray(andBson);
        long count = MongoUtil.getCount(getCollection(), filters);
        return count;
    }

    @Override
    public List<P_ModelConfigEntry> listModelsByCategoryId(
            String applicationId, String categoryId) throws Exception {
        // This query filters on the "applicationId" field rather than "appId", and the category is
        // applied as a regex with no special handling of "home" or "all".
        List<Bson> andBson = new ArrayList<>();
        if (StringUtils.isNotBlank(applicationId)) {
            andBson.add(Filters.eq("applicationId", applicationId));
        }
        if (StringUtils.isNotBlank(categoryId)) {
            andBson.add(Filters.regex("categoryId", categoryId));
        }
        Bson filters = MongoFiltersUtil.getAndBsonByBsonArray(andBson);

        return MongoUtil.listBeans(getCollection(), filters,
                P_ModelConfigEntry.class);
    }

    @Override
    public List<P_ModelConfigEntry> listByFilters(Bson filters) throws Exception {
        return MongoUtil.listBeans(this.getCollection(), filters,
                P_ModelConfigEntry.class);
    }
}
