/*
 * Migrates existing ETL data in the system Mongo database into one named application through a
 * single GET request. It first makes sure an application record with the given id exists, creating
 * one with fixed defaults when absent. It then walks six groups of collections in a fixed order:
 * P_ETL tables, action URLs, service category nodes, app properties, model configs and data files.
 * In each group it rewrites the appId, applicationId or categoryId fields of matching documents
 * and writes each one back by its "id" field. Every write adds to one counter, which is reported
 * in the success view.
 */
package cn.dornetec.etl.application.controller;

import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.etl.application.dao.IETLApplicationConfigDao;
import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.etl.datafile.dao.IETLDataFileDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.setting.model.P_AppPropertiesEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * ETL应用升级服务类
 */
@BeanConfig(appId = "etl", beanId = "ETLApplicationUpdateRest",
        beanName = "ETL应用升级服务", beanType = "Controller", autowired = true,
        singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/apps")
public class ETLApplicationUpdateRest {


    /**
     * With the defaults, a call with no parameters migrates into "ETL01" and refuses if that
     * application already exists.
     */
    @RestConfig(configName = "升级到V4.5应用开发版本", method = "GET",
            url = "/update/v45")
    @Params({
            @Param(id = "applicationId", name = "缺省应用Id(所有旧的流程将自动加入到本应用中)",
                    required = true, defaultValue = "ETL01"),
            @Param(id = "reUpdate", name = "重新升级标识(true表示是,false否表示)",
                    required = false, defaultValue = "false")
    })
    public DocAndView updatev45(String applicationId, String reUpdate) throws Exception {
        // Every read below uses this system database name, including the model config section,
        // whose writes go through the dao's own collection instead.
        String dbName = AppContext.getSystemMongoDbName();
        // Counts update calls issued across all six sections, not distinct records, and is the
        // figure shown in the success message.
        int i = 0;
        IETLApplicationConfigDao applicationConfigDao = BeanFactory.getBean(IETLApplicationConfigDao.class);
        P_ETLApplicationConfigEntry applicationConfigEntry = applicationConfigDao.getAppByApplicationId(applicationId);
        if (applicationConfigEntry != null) {
            // Only the exact text "false" blocks a rerun, so any other value, for example "no",
            // lets an existing application be migrated into again.
            if (reUpdate.equals("false")) {
                return ViewUtil.getErrorView("应用Id(" + applicationId + ")已经存在,如果要重复执行升级reUpdate请传入true!");
            }
        } else {
            // A fresh application gets fixed defaults: appId "etl", category "default" and a
            // designer list containing only "admin".
            applicationConfigEntry = new P_ETLApplicationConfigEntry();
            applicationConfigEntry.setAppId("etl");
            applicationConfigEntry.setApplicationId(applicationId);
            applicationConfigEntry.setApplicationName("ETL公共应用");
            applicationConfigEntry.setCategoryId("default");
            applicationConfigEntry.setDesigner(CommonUtil.splitAsList("admin"));
            applicationConfigEntry.setRemark("系统创建");
            // The record is saved before any migration step runs. If a later step throws, the
            // application already exists and a retry needs reUpdate set to true.
            applicationConfigDao.save(applicationConfigEntry);
        }
        //处理模型表
        List<Document> tableDocs = MongoUtil.listAllTables(dbName);
        for (Document tableDoc : tableDocs) {
            String tableName = tableDoc.getString("tableName");
            // Only collections whose name begins with "P_ETL" are scanned here; the other groups
            // are handled by name further down.
            if (tableName.startsWith("P_ETL")) {
                List<Document> outdocs = MongoUtil.listAllDocs(dbName, tableName);
                MongoCollection<Document> mc = MongoUtil.getCollection(dbName, tableName);
                for (Document outdoc : outdocs) {
                    String oldApplicationId = DocumentUtil.getString(outdoc, "applicationId");
                    // Documents that already carry an applicationId are left alone, so a rerun
                    // with a different id does not move records already assigned.
                    if (StringUtils.isBlank(oldApplicationId)) {
                        outdoc.put("applicationId", applicationId);
                        // Only this section strips _id before the write-back; the later sections
                        // send the document with its _id still present. Matching is done on the
                        // document's own "id" field.
                        outdoc.remove("_id");
                        Bson updateFilters = Filters.eq("id", DocumentUtil.getDocumentId(outdoc));
                        MongoUtil.updateByFilters(mc, updateFilters, outdoc);
                        i++;
                    }
                }
            }
        }

        //处理P_ActionUrlConfigEntry表
        String tableName = BeanUtil.getBeanTableName(P_ActionUrlConfigEntry.class);
        MongoCollection<Document> mc = MongoUtil.getCollection(dbName, tableName);
        // Only the action URLs of bean ETLExecuteProcessRest under appId "etl" move, and they move
        // by having appId set to the new application id.
        Bson filters = Filters.and(Filters.eq("appId", "etl"), Filters.eq("beanId", "ETLExecuteProcessRest"));
        List<Document> outdocs = MongoUtil.listDocs(dbName, tableName, filters);
        for (Document outdoc : outdocs) {
            outdoc.put("appId", applicationId);
            Bson updateFilters = Filters.eq("id", DocumentUtil.getDocumentId(outdoc));
            MongoUtil.updateByFilters(mc, updateFilters, outdoc);
            i++;
        }

        //处理AppServiceCategoryEntry服务树节点
        tableName = BeanUtil.getBeanTableName(AppServiceCategoryEntry.class);
        mc = MongoUtil.getCollection(dbName, tableName);
        filters = Filters.or(Filters.eq("categoryId", "etl.processCategory"),
                Filters.eq("categoryId", "etl.ruleCategory"),
                Filters.eq("categoryId", "etl.metadataCategory"));
        outdocs = MongoUtil.listDocs(dbName, tableName, filters);
        for (Document outdoc : outdocs) {
            String categoryId = outdoc.getString("categoryId");
            // Keeps everything after the first dot. For example, "etl.processCategory" with
            // applicationId "ETL01" becomes "ETL01.processCategory", which matches the ids that
            // deleteByApplicationId later looks for.
            categoryId = applicationId + "." + StringUtils.substringAfter(categoryId, ".");
            outdoc.put("categoryId", categoryId);
            outdoc.put("applicationId", applicationId);
            Bson updateFilters = Filters.eq("id", DocumentUtil.getDocumentId(outdoc));
            MongoUtil.updateByFilters(mc, updateFilters, outdoc);
            i++;
        }

        //处理P_AppPropertiesEntry环境变量
        tableName = BeanUtil.getBeanTableName(P_AppPropertiesEntry.class);
        mc = MongoUtil.getCollection(dbName, tableName);
        // Properties and model configs are both selected by appId "etl", and both get appId and
        // applicationId set to the new id.
        filters = Filters.eq("appId", "etl");
        outdocs = MongoUtil.listDocs(dbName, tableName, filters);
        for (Document outdoc : outdocs) {
            outdoc.put("appId", applicationId);
            outdoc.put("applicationId", applicationId);
            Bson updateFilters = Filters.eq("id", DocumentUtil.getDocumentId(outdoc));
            MongoUtil.updateByFilters(mc, updateFilters, outdoc);
            i++;
        }

        //处理model_config应用下的数据模型表
        IModelConfigDao modelConfigDao = BeanFactory.getBean(IModelConfigDao.class);
        tableName = modelConfigDao.getTableName();
        // The table name and collection come from the model config dao. The listing below still
        // queries dbName by that table name.
        mc = modelConfigDao.getCollection();
        filters = Filters.eq("appId", "etl");
        outdocs = MongoUtil.listDocs(dbName, tableName, filters);
        for (Document outdoc : outdocs) {
            outdoc.put("appId", applicationId);
            outdoc.put("applicationId", applicationId);
            Bson updateFilters = Filters.eq("id", DocumentUtil.getDocumentId(outdoc));
            MongoUtil.updateByFilters(mc, updateFilters, outdoc);
            i++;
        }

        //处理etl_datafile表中的数据
        IETLDataFileDao etlDataFileDao = BeanFactory.getBean(IETLDataFileDao.class);
        tableName = etlDataFileDao.getTableName();
        mc = MongoUtil.getCollection(dbName, tableName);
        // Unlike the filtered sections, every data file document is read here, and the blank check
        // below decides which ones to touch.
        outdocs = MongoUtil.listAllDocs(mc);
        for (Document outdoc : outdocs) {
            // As with the P_ETL tables, documents already bound to an application are skipped,
            // which keeps reruns from reassigning them.
            if (StringUtils.isNotBlank(DocumentUtil.getString(outdoc, "applicationId"))) {
                continue;
            }
            outdoc.put("appId", applicationId);
            outdoc.put("applicationId", applicationId);
            Bson updateFilters = Filters.eq("id", DocumentUtil.getDocumentId(outdoc));
            MongoUtil.updateByFilters(mc, updateFilters, outdoc);
            i++;
        }
        return ViewUtil.getSuccessView("共成功升级(" + i + ")条数据到" + applicationId + "应用中!");
    }
}
