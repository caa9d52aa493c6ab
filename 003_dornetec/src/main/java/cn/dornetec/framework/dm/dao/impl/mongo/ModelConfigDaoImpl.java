/*
 * Keeps data model configuration entries in a MongoDB collection, with a cache in front of
 * single-entry lookups by record id or by modelId. Deleting a model evicts it from the cache,
 * archives it together with its column configurations as one recycle document, removes those
 * column configurations and then removes the model document itself. Most list, count and page
 * queries build `Filters` conditions from optional parameters and skip any that are blank.
 * `listAllTables` reads table metadata from a relational data source rather than from MongoDB.
 */
package cn.dornetec.framework.dm.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RecycleDocUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMetaDataUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.IModelColumnConfigDao;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.DataModelConfigCacheUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "ModelConfigDao", beanName = "数据模型Dao操作类", beanType = "Dao", autowired = true, singleton = true,hotMode = true)
public class ModelConfigDaoImpl extends MongoBaseDao<P_ModelConfigEntry> implements IModelConfigDao {

    /**
     * Column configuration DAO, keyed by the model's record id; `delete` and `moveToTrash` depend
     * on it being set.
     */
    private IModelColumnConfigDao modelColumnConfigDao;

    /**
     * Data source configuration DAO; `listAllTables` uses it only to confirm that the connection
     * id exists.
     */
    private IDataSourceConfigDao dataSourceConfigDao;

    @Override
    public List<P_ModelConfigEntry> listAllModels() throws Exception {
        return MongoUtil.listAllBeans(getCollection(),P_ModelConfigEntry.class);
    }

    @Override
    public List<P_ModelConfigEntry> listModelsByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(),ids,P_ModelConfigEntry.class);
    }

    @Override
    public P_ModelConfigEntry getModelByModelId(String modelId) throws Exception {
        // Cache first; only on a miss is the collection queried by `modelId`, and the result is
        // then placed in the cache for later calls.
        P_ModelConfigEntry modelConfigEntry=DataModelConfigCacheUtil.getModelConfigCacheByModelId(modelId);
        if (modelConfigEntry==null) {
            Bson filter=Filters.eq("modelId",modelId);
            modelConfigEntry=MongoUtil.getBean(getCollection(), filter, P_ModelConfigEntry.class);
            DataModelConfigCacheUtil.addModelConfigToCache(modelConfigEntry);
        }
        return modelConfigEntry;
    }

    @Override
    public P_ModelConfigEntry getModelById(String id) throws Exception {
        // Same cache-then-collection lookup as `getModelByModelId`, keyed by the record id instead
        // of `modelId`.
        P_ModelConfigEntry modelConfigEntry=DataModelConfigCacheUtil.getModelConfigCacheById(id);
        if (modelConfigEntry==null) {
            modelConfigEntry=MongoUtil.getBeanById(getCollection(),id,P_ModelConfigEntry.class);
            DataModelConfigCacheUtil.addModelConfigToCache(modelConfigEntry);
        }
        return modelConfigEntry;
    }

    @Override
    public int deleteByModelId(String modelId) throws Exception {
        // Goes through the cached lookup, so an unknown `modelId` returns 0 without touching the
        // collection.
        P_ModelConfigEntry modelConfigEntry=getModelByModelId(modelId);
        if (modelConfigEntry==null)
            return 0;
        return delete(modelConfigEntry);
    }

    @Override
    public int delete(P_ModelConfigEntry obj) throws Exception {
        // Order matters: `moveToTrash` reads the column configurations, so it must run before
        // `deleteByParentId` removes them, or the recycle copy would hold no columns.
        DataModelConfigCacheUtil.removeModelConfigCache(obj);
        moveToTrash(obj);//移入到回收站中
        modelColumnConfigDao.deleteByParentId(obj.getId());
        return MongoUtil.deleteByBean(getCollection(),obj);
    }

    private void moveToTrash(P_ModelConfigEntry obj) throws Exception {
        // Builds one recycle document: the model's fields plus a `P_ColumnDocs` array holding
        // every column entry, tagged with the model trash type.
        List<P_ModelColumnConfigEntry> configEntrys=modelColumnConfigDao.listAllColumns(obj.getId());
        Document trashDoc= DocumentUtil.bean2Doc(obj);
        List<Document> subDocs=DocumentUtil.beans2Docs(configEntrys);
        trashDoc.put("P_ColumnDocs",subDocs);
        trashDoc.put(RecycleDocUtil.TRASH_TYPE,RecycleDocUtil.Type_MODEL);
        RecycleDocUtil.add(trashDoc);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        List<P_ModelConfigEntry> models=listModelsByIds(ids);
        int r=0;
        // `r` counts the models found, not the value each `delete` returns, so ids matching three
        // stored models give 3.
        for(P_ModelConfigEntry modelObj:models){
            r++;
            delete(modelObj);
        }
        return r;
    }

    @Override
    public boolean isExistTableId(String id, String fieldName, String fieldValue) throws Exception {
        P_ModelConfigEntry obj=null;
        // With a blank id any match means the value is taken; otherwise the record with that id is
        // excluded, so editing record `a1` with modelId `m` returns true only when another record
        // also has `m`.
        if (StringUtils.isBlank(id)) {
            obj=MongoUtil.getBean(getCollection(), Filters.eq(fieldName,fieldValue), P_ModelConfigEntry.class);
        }else {
            Bson filter=Filters.eq(fieldName, fieldValue);
            filter=Filters.and(filter, Filters.ne("id",id));
            obj=MongoUtil.getBean(getCollection(), filter,P_ModelConfigEntry.class);
        }
        if (obj==null)
            return false;
        return true;
    }

    @Override
    public Document save(P_ModelConfigEntry modelConfigEntry) throws Exception {
        // When the bean has no id, the id generated by the save is copied back into it; the cache
        // entry is then evicted, so the next lookup reloads the saved state.
        Document doc=MongoUtil.save(getCollection(),modelConfigEntry);
        if (StringUtils.isBlank(modelConfigEntry.getId()))
            modelConfigEntry.setId(DocumentUtil.getDocumentId(doc));
        DataModelConfigCacheUtil.removeModelConfigCache(modelConfigEntry);
        return doc;
    }

    @Override
    public List<P_ModelConfigEntry> listModelsByType(String modelType) throws Exception {
        // `all` is matched case-sensitively here; any other value is split on commas into an OR of
        // equality tests, so `A,B` matches `modelType` A or B.
        if (modelType.equals("all")) {//表示查询所有
            return MongoUtil.listAllBeans(getCollection(),P_ModelConfigEntry.class);
        }
        String[] typeArray=modelType.split(",");
        Bson[] bsonArray=new Bson[typeArray.length];
        for(int i=0;i<typeArray.length;i++){
           bsonArray[i]=Filters.eq("modelType",typeArray[i]);
        }
        Bson filter= Filters.or(bsonArray);
        return MongoUtil.listBeans(getCollection(),filter,P_ModelConfigEntry.class);
    }

    @Override
    public List<P_ModelConfigEntry> listModelsByType(String modelType,String appId) throws Exception {
        // Each non-blank selector adds one OR group and the groups are ANDed, so modelType `A,B`
        // with appId `x` means (A or B) and appId `x`. A case-insensitive `all` with a blank appId
        // adds no group and lists everything.
        List<Bson> filters=new ArrayList<Bson>();
        if (!modelType.equalsIgnoreCase("all")) {//表示不是查询所有
            String[] typeArray=modelType.split(",");
            Bson[] bsonArray=new Bson[typeArray.length];
            for(int i=0;i<typeArray.length;i++){
                bsonArray[i]=Filters.eq("modelType",typeArray[i]);
            }
            filters.add(Filters.or(bsonArray));
        }
        if(StringUtils.isNotBlank(appId)){
            String[] appArray=appId.split(",");
            Bson[] bsonArray=new Bson[appArray.length];
            for(int i=0;i<appArray.length;i++){
                bsonArray[i]=Filters.eq("appId",appArray[i]);
            }
            filters.add(Filters.or(bsonArray));
        }
        if (filters.size()==0){
            return MongoUtil.listAllBeans(getCollection(),P_ModelConfigEntry.class);
        }
        Bson bson= MongoFiltersUtil.getAndBsonByBsonArray(filters);
        return MongoUtil.listBeans(getCollection(),bson,P_ModelConfigEntry.class);
    }

    /**
     * Lists the database names visible to the Mongo client built from the given client
     * configuration id.
     */
    @Override
    public List<String> getAllMongoDbName(String clientConfigId) throws Exception {
        return MongoUtil.getAllDBNames(MongoUtil.getMongoClient(clientConfigId));
    }

    @Override
    public IBasePageBean<P_ModelConfigEntry> listByPage() throws Exception {
        // Pages over this DAO's collection, leaving the paging details to `MongoPageUtil`.
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public IBasePageBean<P_ModelConfigEntry> listByPage(Bson filters) throws Exception {
        return MongoPageUtil.listByPage(this,filters);
    }

    @Override
    public List<Document> listAllTables(String dbType, String dbName,String dbConnId) throws Exception {
        // Fails fast with an exception naming `dbConnId` when no data source configuration has
        // that id.
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dbConnId);
        if (dataSourceConfig == null) {
            throw new Exception("数据库链接不存在dbConnId=" + dbConnId);
        }

        List<Document> tableList = RdbMetaDataUtil.listAllTables(RdbUtil.getConnection(dbConnId), "");

        return tableList;
    }

    @Override
    public IBasePageBean<P_ModelConfigEntry> listByPage(String appId,String categoryId,String dbType,String modelType,String keyword) throws Exception {
        // Page number, size, sort field and direction come from the current page request. Number
        // and size are parsed only when non-blank, so blank values keep the defaults of
        // `MongoPageParams`. A non-numeric value throws `NumberFormatException`.
        PageRequestParams urlParams=MongoPageUtil.getPageRequestParams();
        String urlPageNo=urlParams.getPageNo();
        String urlPageSize=urlParams.getPageSize();
        String urlSortField = urlParams.getSort();
        String urlSortDirection = urlParams.getOrder();
        List<Bson> andBson=new ArrayList<Bson>();
        if(StringUtils.isNotBlank(appId)){
            andBson.add(Filters.eq("appId",appId));
        }
        // Category ids `home` and `all`, in any case, mean no category filter. Other values are
        // applied as a regex, which matches anywhere in the stored value, so `c1` also selects
        // `c12`.
        if(StringUtils.isNotBlank(categoryId)&&!categoryId.equalsIgnoreCase("home")&&!categoryId.equalsIgnoreCase("all")){
            andBson.add(Filters.regex("categoryId",categoryId));
        }
        if(StringUtils.isNotBlank(dbType)){
            andBson.add(Filters.eq("dbType",dbType));
        }
        if(StringUtils.isNotBlank(modelType)){
            andBson.add(Filters.eq("modelType",modelType));
        }
        if(StringUtils.isNotBlank(keyword)){
            // The keyword is a regex tested against both `modelId` and `modelName`; a match in
            // either field selects the entry.
            andBson.add(Filters.or(Filters.regex("modelId", keyword), Filters.regex("modelName", keyword)));
        }
        // All collected conditions are combined with AND.
        Bson filters= MongoFiltersUtil.getAndBsonByBsonArray(andBson);
        MongoPageParams pageParams=new MongoPageParams();
        pageParams.setCollection(getCollection());
        pageParams.setFilters(filters);
        pageParams.setOrderBy(urlSortField);
        if(StringUtils.isNotBlank(urlPageNo)) {
            pageParams.setPageNo(Integer.parseInt(urlPageNo));
        }
        if(StringUtils.isNotBlank(urlPageSize)) {
            pageParams.setPageSize(Integer.parseInt(urlPageSize));
        }
        pageParams.setSortDirection(urlSortDirection);
        // Runs the paged query through the base class with the filters and paging settings
        // assembled above.
        IBasePageBean<P_ModelConfigEntry> pageBean=listByPage(pageParams,P_ModelConfigEntry.class);
        return pageBean;
    }

    @Override
    public long getCountByModeType(String appId,String categoryId,String dbType,String modelType) throws Exception {
        // Applies the same filters as the five-argument `listByPage`, minus the keyword, so a
        // count can be shown beside that page.
        List<Bson> andBson=new ArrayList<Bson>();
        if(StringUtils.isNotBlank(appId)){
            andBson.add(Filters.eq("appId",appId));
        }
        if(StringUtils.isNotBlank(categoryId)&&!categoryId.equalsIgnoreCase("home")&&!categoryId.equalsIgnoreCase("all")){
            andBson.add(Filters.regex("categoryId",categoryId));
        }
        if(StringUtils.isNotBlank(dbType)){
            andBson.add(Filters.eq("dbType",dbType));
        }
        if(StringUtils.isNotBlank(modelType)){
            andBson.add(Filters.eq("modelType",modelType));
        }
        Bson filters= MongoFiltersUtil.getAndBsonByBsonArray(andBson);
        long count=MongoUtil.getCount(getCollection(),filters);
        return count;
    }

    @Override
    public List<P_ModelConfigEntry> listModelsByCategoryId(String applicationId,String categoryId) throws Exception {
        // Filters on the `applicationId` field, and applies the category id as a regex with no
        // `home` or `all` exception.
        List<Bson> andBson=new ArrayList<Bson>();
        if(StringUtils.isNotBlank(applicationId)){
            andBson.add(Filters.eq("applicationId",applicationId));
        }
        if(StringUtils.isNotBlank(categoryId)){
            andBson.add(Filters.regex("categoryId",categoryId));
        }
        Bson filters= MongoFiltersUtil.getAndBsonByBsonArray(andBson);
        return MongoUtil.listBeans(getCollection(),filters,P_ModelConfigEntry.class);
    }

    @Override
    public List<P_ModelConfigEntry> listByFilters(Bson filters) throws Exception {
        // The caller's filter is passed through unchanged and the full matching list is returned,
        // without paging or cache.
        return MongoUtil.listBeans(getCollection(),filters,P_ModelConfigEntry.class);
    }
}
