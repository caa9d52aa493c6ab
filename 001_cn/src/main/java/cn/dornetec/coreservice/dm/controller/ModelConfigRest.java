/*
 * Serves the REST endpoints that manage data model configurations and their column definitions.
 * These cover selection lists, paged listing with service and record counts, lookup, save, batch
 * creation from relational tables, copy, delete, structure export, table and MongoDB database
 * listing, data export and import as JSON or ZIP packages, and an Excel data dictionary. Both save
 * and batchSave read a table's column metadata as JSON and pass it to autoSaveModelColumnConfigs,
 * which reconciles the stored columns of the model just saved. Data export keeps every file it
 * writes inside the application's export directory by checking paths with isInsideDir. The four
 * DAO fields are the only state the endpoints share.
 */
package cn.dornetec.coreservice.dm.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExcelUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.core.util.ZipUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMetaDataUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.IModelColumnConfigDao;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.dao.IRdbSqlConfigDao;
import cn.dornetec.framework.dm.dao.ITableColumnsDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.CaseUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ModelConfigRest", beanName = "数据模型服务提供类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class ModelConfigRest {
    private IModelConfigDao dao;//数据模型Dao
    private IModelColumnConfigDao columnDao;//数据模型列Dao
    /**
     * Service DAO used for per-model and per-view service counts and for removing a model's
     * services when the model is deleted.
     */
    private IActionUrlConfigDao serviceDao;
    /**
     * Used only to count the SQL configurations attached to each relational model in
     * listModelsForSqlMgr.
     */
    private IRdbSqlConfigDao sqlConfigDao;

    @RestConfig(configName = "按类型列出数据模型选择用", method = "GET", url = "/rest/core/modelconfigs/select")
    @Params({
            @Param(id = "modelType", name = "模型类型E或R多个用逗号分隔", defaultValue = "all"),
            @Param(id = "appId", name = "应用id空表示全部"),
            @Param(id = "dbType", name = "数据库类型M表示MongoDB,R表示关系数据库")
    })
    public DocAndView listModelsByType(String modelType, String appId, String dbType) throws Exception {
        // Builds a JSON array of text/value options where text is the name followed by the modelId
        // in parentheses, e.g. {"text":"Orders(EM001)","value":"EM001"}.
        List<P_ModelConfigEntry> configList = dao.listModelsByType(modelType, appId);
        StringBuilder jsonStr = new StringBuilder();
        for (P_ModelConfigEntry cfgObj : configList) {
            // An entry is dropped only when a dbType filter is given and the entry has a different
            // non-null dbType, compared ignoring case; entries with no dbType pass every filter.
            if (StringUtils.isNotBlank(dbType) && cfgObj.getDbType() != null && !cfgObj.getDbType().equalsIgnoreCase(dbType)) {
                continue;
            }
            // A comma goes before every item but the first, and the brackets are added after the
            // loop, so an empty result still yields "[]".
            if (jsonStr.length() > 0) jsonStr.append(",");
            // The model name goes through escapeJava so quotes or backslashes in it do not break
            // the hand-built JSON string.
            jsonStr.append("{\"text\":\"" + StringEscapeUtils.escapeJava(cfgObj.getModelName()) + "(" + cfgObj.getModelId() + ")\",\"value\":\"" + cfgObj.getModelId() + "\"}");
        }
        jsonStr.insert(0, "[").append("]");
        return ViewUtil.getJsonView(jsonStr.toString());
    }

    @RestConfig(configName = "按应用列出数据模型(SQL管理时用)", method = "GET", url = "/rest/core/modelconfigs/sqlmgr")
    @Params({
            @Param(id = "appId", name = "应用id空表示全部")
    })
    public DocAndView listModelsForSqlMgr(String appId) throws Exception {
        // Restricts to entity and relational model types, then the loop keeps only entries whose
        // dbType is R or unset.
        List<P_ModelConfigEntry> configList = dao.listModelsByType("E,R", appId);
        StringBuilder jsonStr = new StringBuilder();
        for (P_ModelConfigEntry cfgObj : configList) {
            if (cfgObj.getDbType() != null && !cfgObj.getDbType().equalsIgnoreCase("R")) continue;
            if (jsonStr.length() > 0) {
                jsonStr.append(",");
            }
            // count is the number of SQL configurations stored for this model, emitted as a JSON
            // string rather than a number.
            int count = sqlConfigDao.listByModelId(cfgObj.getModelId()).size();
            jsonStr.append("{\"label\":\"" + cfgObj.getModelId() + "\",\"modelName\":\"" + StringEscapeUtils.escapeJava(cfgObj.getModelName()) + "\",\"key\":\"" + cfgObj.getModelId() + "\",\"count\":\"" + count + "\"}");
        }
        jsonStr.insert(0, "[").append("]");
        return ViewUtil.getJsonView(jsonStr.toString());
    }

    @RestConfig(configName = "分页列出数据模型", method = "GET", url = "/rest/core/modelconfigs")
    @Params({
            @Param(id = "countDataNum", name = "Y表示计算数据模型中的总数,N表示不需要计算", defaultValue = "Y"),
            @Param(id = "countServiceNum", name = "Y表示计算服务总数,N表示不需要计算", defaultValue = "Y")
    })
    public DocAndView listModelsByPage(String countDataNum, String countServiceNum) throws Exception {
        IBasePageBean<P_ModelConfigEntry> pageBean = dao.listByPage();
        for (P_ModelConfigEntry modelObj : pageBean.getPageBeans()) {
            if (countServiceNum.equalsIgnoreCase("Y")) {
                //获得服务总数
                long count = 0;
                // View models (type V) have their services counted by view id, every other type by
                // model id.
                if (modelObj.getModelType().equals("V")) {
                    count = serviceDao.getCountByViewId(modelObj.getModelId());
                } else {
                    count = serviceDao.getCountByModelId(modelObj.getModelId());
                }
                modelObj.setServiceCount(Integer.parseInt(String.valueOf(count)));
            }
            // Relational models take the table name from the entry model config resolved for the
            // same modelId; it stays unchanged when none resolves.
            if (modelObj.getModelType().equalsIgnoreCase("R")) {
                //获得基于关系模型定制的东西
                P_ModelConfigEntry entryModelObj = ModelDaoFactory.getEntryModelConfig(modelObj.getModelId());
                if (entryModelObj != null) {
                    modelObj.setTableName(entryModelObj.getTableName());
                }
            }
            // dataCount starts at 0 for each model and is always written back, so skipped models
            // and failed counts report 0.
            int dataCount = 0;
            // Records are counted only when requested, when the model's countFlag is set, when it
            // is stored in MongoDB (dbType M) and when its type is R or E.
            if (countDataNum.equalsIgnoreCase("Y") && modelObj.getCountFlag() && modelObj.getDbType() != null && modelObj.getDbType().equals("M") && (modelObj.getModelType().equals("R") || modelObj.getModelType().equals("E"))) {
                // A counting failure is logged and swallowed so one broken model does not fail the
                // whole page.
                try {
                    dataCount = ModelDaoFactory.getModelDocDao(modelObj).getCount(modelObj.getModelId());
                } catch (Exception e) {
                    LogUtil.info("错误:计算数据模型(" + modelObj.getModelId() + ")的数据总数时出错!");
                    ExceptionUtil.log(e);
                }
            }
            modelObj.setDataCount(dataCount);
        }
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "删除数据模型", method = "POST", url = "/rest/core/modelconfigs/delete")
    public DocAndView deleteModelsById() throws Exception {
        String ids = RequestUtil.getString("ids");
        int r = 0;
        // Deletes each model returned for the ids request value together with its services; number
        // reports how many models were found and deleted.
        List<P_ModelConfigEntry> models = dao.listModelsByIds(ids);
        for (P_ModelConfigEntry modelObj : models) {
            //删除数据模型
            dao.delete(modelObj);
            //删除服务
            serviceDao.deleteByModelId(modelObj.getModelId());
            r++;
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;
    }

    @RestConfig(configName = "根据id查询数据模型", method = "GET", url = "/rest/core/modelconfigs/{id}")
    @Params({
            @Param(id = "id", name = "数据模型的唯一id", required = true)
    })
    public DocAndView getById(String id) throws Exception {
        // Looks up by record id; an unmatched id gives an error view, otherwise the entry's JSON.
        P_ModelConfigEntry actionConfig = dao.getModelById(id);
        DocAndView dv;
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    @RestConfig(configName = "根据modelId查询数据模型", method = "GET", url = "/rest/core/modelconfigs/detail/byModelId")
    @Params({
            @Param(id = "modelId", name = "数据模型的modelId", required = true)
    })
    public DocAndView getByModelId(String modelId) throws Exception {
        // Unlike getById, this matches the model's modelId rather than its record id.
        P_ModelConfigEntry actionConfig = dao.getModelByModelId(modelId);
        DocAndView dv;
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + modelId);
        } else {
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    @RestConfig(configName = "批量保存或更新数据模型", method = "POST", url = "/rest/core/modelconfigs/batchsave")
    @Params({
            @Param(id = "appId", name = "所属应appId", required = true),
            @Param(id = "dbConnId", name = "数据源Id", required = true),
            @Param(id = "tableName", name = "数据库表(多个用逗号分隔)", required = true),
            @Param(id = "categoryId", name = "所属分类Id", required = false),
            @Param(id = "remark", name = "备注", required = false),
            @Param(id = "toCamelCase", name = "是否驼峰结构生成别名(true或者false)", required = false)
    })
    public DocAndView batchSave(String appId, String dbConnId, String tableName, String categoryId, String remark, String toCamelCase) throws Exception {
        // i counts only the tables modelled in this call; tables that already have a model are
        // logged and skipped.
        int i = 0;
        List<String> tableNames = CommonUtil.splitAsList(tableName);
        // The flag is true only for the exact lowercase string "true".
        boolean toCamelCaseFlag = toCamelCase.equals("true");
        for (String tableNameItem : tableNames) {
            //判断该数据模型是否已经存在
            P_ModelConfigEntry entryModelConfig = ModelDaoFactory.getEntryModelConfig(tableNameItem);
            if (entryModelConfig != null) {
                LogUtil.info("数据模型:" + tableNameItem + "已经存在!");
                continue;
            }
            entryModelConfig = new P_ModelConfigEntry();
            entryModelConfig.setCategoryId(categoryId);
            // Each new model gets a fresh serial number with the EM prefix under appId as its
            // modelId, and uses the table name as both name and table; type is fixed to E and
            // dbType to R.
            entryModelConfig.setModelId(SerialNumberUtil.getNewSerialNumber(appId, "EM"));
            entryModelConfig.setModelName(tableNameItem);
            entryModelConfig.setModelType("E");
            entryModelConfig.setDbType("R");
            entryModelConfig.setTableName(tableNameItem);
            entryModelConfig.setDbConnId(dbConnId);
            entryModelConfig.setAppId(appId);
            entryModelConfig.setRemark(remark);
            // applicationId is read straight from the request, not from the declared parameters.
            entryModelConfig.setApplicationId(RequestUtil.getString("applicationId"));
            //首先获得表的主健信息
            List<Document> keyDocs = RdbMetaDataUtil.getPrimaryKeysInfo(RdbUtil.getConnection(dbConnId), "", tableNameItem, "");
            String keyId = "";
            String unionKeyIds = "";
            // Key columns are split by key sequence: the one with keySeq "1" becomes keyId and all
            // others join unionKeyIds in read order, e.g. order_id (seq 1) and line_no (seq 2)
            // give keyId "order_id" and unionKeyIds "line_no"; a table without a primary key
            // leaves both blank.
            for (Document keyDoc : keyDocs) {
                String keySeq = DocumentUtil.getString(keyDoc, "keySeq");
                String colId = keyDoc.getString("colId");
                if (keySeq.equals("1")) {
                    keyId = colId;
                } else {
                    if (StringUtils.isBlank(unionKeyIds)) {
                        unionKeyIds = colId;
                    } else {
                        unionKeyIds += "," + colId;
                    }
                }
            }
            entryModelConfig.setKeyId(keyId);
            entryModelConfig.setUnionKeyIds(unionKeyIds);
            //保存配置
            Document doc = dao.save(entryModelConfig);
            //自动导入数据结构列属性
            i++;
            String parentDocId = DocumentUtil.getDocumentId(doc);
            // The relational column reader is used because every model created here has dbType R.
            ITableColumnsDao tableColumnsDao = (ITableColumnsDao) BeanFactory.getBean("TableColumnsDao.R");
            String jsonStr = tableColumnsDao.getTableColumnsByTableName(dbConnId, "", tableNameItem);
            this.autoSaveModelColumnConfigs(appId, parentDocId, jsonStr, toCamelCaseFlag);
        }
        return ViewUtil.getSuccessView("共成功导入(" + i + ")个数据库表!");
    }

    @RestConfig(configName = "保存或更新数据模型", method = "POST", url = "/rest/core/modelconfigs/save")
    public DocAndView save() throws Exception {
        P_ModelConfigEntry obj = RequestUtil.getBean(P_ModelConfigEntry.class);
        String id = obj.getId();
        //判断modelId是否唯一
        if (StringUtils.isBlank(id)) {
            P_ModelConfigEntry oldModelConfigEntry = dao.getModelByModelId(obj.getModelId());
            if (oldModelConfigEntry != null) return ViewUtil.getErrorView(obj.getModelId() + "已经存在请更换其他id");
        } else {
            P_ModelConfigEntry oldModelConfigEntry = dao.getModelByModelId(obj.getModelId());
            if (oldModelConfigEntry != null && !oldModelConfigEntry.getId().equals(id))
                return ViewUtil.getErrorView(obj.getModelId() + "已经存在请更换其他id");
        }
        Document doc = dao.save(obj);
        String parentDocId = DocumentUtil.getDocumentId(doc);
        //更新附件
        String fileList = RequestUtil.getString("fileList");
        if (StringUtils.isNotBlank(fileList)) AttachmentUtil.updateParentDocId(fileList, parentDocId);
        //自动导入数据结构列属性
        if (RequestUtil.getString("readColumn").equalsIgnoreCase("true")) {
            boolean toCamelCase = RequestUtil.getString("toCamelCase").equals("true");
            ITableColumnsDao tableColumnsDao = (ITableColumnsDao) BeanFactory.getBean("TableColumnsDao." + obj.getDbType());
            String jsonStr = tableColumnsDao.getTableColumnsByTableName(obj.getDbConnId(), obj.getDbName(), obj.getTableName());
            this.autoSaveModelColumnConfigs(obj.getAppId(), parentDocId, jsonStr, toCamelCase);
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", 1);
        return docAndView;
    }

    /**
     * Reconciles the stored columns of the model parentId with fresh column metadata: stored
     * columns whose colId no longer appears are deleted, matching colIds are updated in place by
     * reusing the stored id, and new colIds are inserted with a blank id.
     */
    private void autoSaveModelColumnConfigs(String appId, String parentId, String jsonData, boolean toCamelCase) throws Exception {
        List<P_ModelColumnConfigEntry> newColumnConfigList = JsonUtil.jsonArray2Beans(jsonData, P_ModelColumnConfigEntry[].class);
        // Set of incoming colIds, used to find stored columns that have disappeared from the
        // table.
        Set<String> allColIds = new HashSet<>();
        for (P_ModelColumnConfigEntry newColumnConfig : newColumnConfigList) {
            allColIds.add(newColumnConfig.getColId());
        }
        List<P_ModelColumnConfigEntry> oldColumnConfigList = columnDao.listAllColumns(parentId);
        //首先判断并删除不存在的列
        for (P_ModelColumnConfigEntry oldColumnConfig : oldColumnConfigList) {
            if (!allColIds.contains(oldColumnConfig.getColId())) {
                columnDao.delete(oldColumnConfig);
            }
        }
        int r = 0;
        // r is the 1-based position in the incoming list and becomes the column's sort value; it
        // also advances for entries with a blank colId, which are never saved, so sort values can
        // skip numbers.
        for (P_ModelColumnConfigEntry obj : newColumnConfigList) {
            r++;
            String colId = obj.getColId();
            P_ModelColumnConfigEntry oldConfig = columnDao.getColumnsByColId(parentId, colId);
            if (oldConfig == null) {
                obj.setId("");
                obj.setParentId(parentId);
                obj.setAppId(appId);
            } else {
                obj.setId(oldConfig.getId());
                obj.setParentId(parentId);
                obj.setAppId(appId);
            }
            obj.setSort(r);
            if (StringUtils.isNotBlank(colId)) {
                // With toCamelCase the alias is built from colId split at underscores with a
                // lowercase first letter, e.g. "USER_NAME" or "user_name" gives "userName";
                // otherwise the incoming aliasId is kept.
                if (toCamelCase) obj.setAliasId(CaseUtils.toCamelCase(obj.getColId(), false, new char[]{'_'}));
                columnDao.save(obj);
            }
        }
    }

    @RestConfig(configName = "验证数据模型是否已存在", method = "POST", url = "/rest/core/modelconfigs/validate")
    public DocAndView validate() throws Exception {
        String id = RequestUtil.getString("id");
        String fieldName = RequestUtil.getString("fieldName");
        String fieldValue = RequestUtil.getString("fieldValue");
        // state carries whatever isExistTableId reports for the id, field name and field value
        // taken from the request.
        boolean isExist = dao.isExistTableId(id, fieldName, fieldValue);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", isExist);
        return docAndView;
    }

    @RestConfig(configName = "拷贝数据模型", method = "POST", url = "/rest/core/modelconfigs/copy")
    public DocAndView copyModelsById() throws Exception {
        String ids = RequestUtil.getString("ids");
        List<P_ModelConfigEntry> configList = dao.listModelsByIds(ids);
        int i = 0;
        for (P_ModelConfigEntry cfgObj : configList) {
            // The original record id is captured before it is cleared because the columns are
            // copied from it to the new record.
            String currentId = cfgObj.getId();
            // "_copy" is appended until the modelId is unused, e.g. "orders" becomes
            // "orders_copy", or "orders_copy_copy" when that is taken too.
            String newModelId = cfgObj.getModelId() + "_copy";
            while (dao.getModelByModelId(newModelId) != null) {
                newModelId += "_copy";
            }
            cfgObj.setModelId(newModelId);
            // A blank id makes the entry store as a new record, the same convention save() relies
            // on for new entries.
            cfgObj.setId("");
            Document newDoc = dao.save(cfgObj);
            String newParentId = DocumentUtil.getDocumentId(newDoc);
            //拷贝列
            columnDao.copyAllColumns(currentId, newParentId);
            i++;
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", i);
        return docAndView;
    }

    @RestConfig(configName = "导出数据模型结构", method = "POST", url = "/rest/core/modelconfigs/export")
    public DocAndView exportModelsById() throws Exception {
        String fileName = "";
        String ids = RequestUtil.getString("ids");
        List<P_ModelConfigEntry> configList = dao.listModelsByIds(ids);
        List<Document> outdocs = new ArrayList<>();
        for (P_ModelConfigEntry cfgObj : configList) {
            Document outdoc = new Document();
            // The export file takes the name of the first model listed; later models do not change
            // it.
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getModelName();
            }
            // Each exported document keys the model and its column list by their @Table names; the
            // column key is left out when the model has no columns.
            outdoc.put(P_ModelConfigEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
            List<P_ModelColumnConfigEntry> cols = columnDao.listAllColumns(cfgObj.getId());
            if (cols.size() > 0) {
                outdoc.put(P_ModelColumnConfigEntry.class.getAnnotation(Table.class).name(), DocumentUtil.beans2Docs(cols));
            }
            outdocs.add(outdoc);
        }
        String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
        return ViewUtil.getSuccessView(filePath);
    }

    @RestConfig(configName = "获得数据库的所有表名", method = "POST", url = "/rest/core/modelconfigs/listAllTables")
    @Params({
            @Param(id = "dbType", name = "数据库类型", required = true),
            @Param(id = "dbName", name = "数据库名", required = true),
            @Param(id = "dbConnId", name = "数据库链接id", required = true),
            @Param(id = "tableName", name = "表名称过滤条件", required = false),
    })
    public DocAndView listAllTables() throws Exception {
        HashSet<String> tableSet = new HashSet<>();
        String dbType = RequestUtil.getString("dbType");
        String dbName = RequestUtil.getString("dbName");
        String dbConnId = RequestUtil.getString("dbConnId");
        String filters = RequestUtil.getString("tableName");
        // The filter comes from tableName, falling back to filters, and is matched as a
        // case-insensitive substring.
        if (StringUtils.isBlank(filters))
            filters = RequestUtil.getString("filters");
        filters = filters.toLowerCase();
        List<Document> tableList = dao.listAllTables(dbType, dbName, dbConnId);
        // Filtering and duplicate removal happen only when a filter is given; with a blank filter
        // the DAO's list is returned unchanged.
        if (StringUtils.isNotBlank(filters)) {
            Iterator<Document> it = tableList.iterator();
            while (it.hasNext()) {
                Document xdoc = it.next();
                String getTableName = xdoc.getString("tableName");
                // A table is dropped when its name lacks the filter or the same name was already
                // seen, so only the first occurrence of each matching name survives.
                if (getTableName.toLowerCase().indexOf(filters) == -1 || tableSet.contains(getTableName)) {
                    it.remove();
                }
                tableSet.add(getTableName);
            }
        }
        return ViewUtil.getJsonView(JsonUtil.docs2Json(tableList));
    }

    @RestConfig(configName = "获得MongoDb的数据库列表", method = "GET", url = "/rest/core/modelconfigs/mongodbs")
    @Params({
            @Param(id = "configId", name = "数据库链接id", required = true, defaultValue = "default")})
    public DocAndView getMongoDatabases(String configId) throws Exception {
        StringBuilder jsonStr = new StringBuilder();
        // The system core database SYSDB is always the first option; MongoDB's admin and local
        // databases are skipped, ignoring case.
        jsonStr.append("[").append("{\"text\":\"系统核心数据库\",\"value\":\"SYSDB\"}");
        List<String> dbNames = dao.getAllMongoDbName(configId);
        for (String dbName : dbNames) {
            if (dbName.equalsIgnoreCase("admin") || dbName.equalsIgnoreCase("local")) continue;
            jsonStr.append(",").append("{\"text\":\"" + dbName + "\",\"value\":\"" + dbName + "\"}");
        }
        jsonStr.append("]");
        return ViewUtil.getJsonView(jsonStr.toString());
    }

    @RestConfig(configName = "导出数据模型的数据", method = "POST", url = "/rest/core/modelconfigs/exportdatas")
    @Params(value = {
            @Param(id = "modelIds", name = "数据模型id多个用逗号分隔", required = true),
            @Param(id = "appId", name = "appId", required = true)
    })
    public DocAndView exportDataModelData() throws Exception {
        String modelIds = RequestUtil.getString("modelIds");
        String appId = RequestUtil.getString("appId");
        String rootPath = AttachmentUtil.getAttachmentBaseDir("RootPath");
        String dirPath = rootPath;
        String appBaseDir;
        // The app base directory is derived from the attachment root so it ends in res/app/, e.g.
        // "/data/res" and "/data/res/" both give "/data/res/app/", and "/data" also gives
        // "/data/res/app/".
        if (dirPath.endsWith("/res")) {
            appBaseDir = dirPath + "/app/";
        } else if (dirPath.endsWith("/res/")) {
            appBaseDir = dirPath + "app/";
        } else {
            appBaseDir = dirPath + "/res/app/";
        }
        dirPath = appBaseDir + appId + "/exportdata/";
        File exportDir = FileUtils.getFile(dirPath);
        // appId becomes a path segment, so the export directory must resolve inside the app base
        // directory; an appId such as "../x" resolves outside and is rejected before anything is
        // written.
        if (!isInsideDir(FileUtils.getFile(appBaseDir), exportDir)) {
            return ViewUtil.getErrorView("appId:" + appId + "不合法!");
        }
        String[] modelIdArray = modelIds.split(",");
        List<File> files = new ArrayList<>();
        for (String modelId : modelIdArray) {
            // Blank entries in the comma-separated modelIds, e.g. from a trailing comma, are
            // skipped.
            if (StringUtils.isBlank(modelId)) continue;
            IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
            // An unknown modelId first deletes the JSON files already written in this call, then
            // returns the error.
            if (modelDocDao == null) {
                for (File f : files) {
                    f.delete();
                }
                return ViewUtil.getErrorView("modelId:" + modelId + "不存在!");
            }
            List<Document> docs = modelDocDao.listAll(modelId);
            String fileName = modelId + ".json";
            // Each model's records go as a JSON array to modelId.json in the export directory, and
            // the modelId is checked the same way as appId since it is also part of the path.
            String filePath = dirPath + fileName;
            File file = FileUtils.getFile(filePath);
            if (!isInsideDir(exportDir, file)) {
                return ViewUtil.getErrorView("modelId:" + modelId + "不合法!");
            }
            FileUtils.writeStringToFile(file, JsonUtil.docs2Json(docs), "UTF-8");
            files.add(file);
        }
        //先把文件压缩为ZIP文件
        String zipFileName = appId + DateTimeUtil.getNow("yyyyMMdd");
        if (!isInsideDir(exportDir, FileUtils.getFile(dirPath + zipFileName + ".zip"))) {
            for (File file : files) {
                file.delete();
            }
            return ViewUtil.getErrorView("appId:" + appId + "不合法!");
        }
        // The export directory is passed as both source and target of the zip; the individual JSON
        // files are deleted afterwards.
        ZipUtil.fileToZip(dirPath, dirPath, zipFileName);
        //删除压缩之前的文件
        for (File file : files) {
            file.delete();
        }
        // The returned path is relative to the app base directory and points at the archive.
        String jsonStr = "{\"state\":true,\"filePath\":\"/" + appId + "/exportdata/" + zipFileName + ".zip\"}";
        return ViewUtil.getJsonView(jsonStr);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and accepts the base itself
     * or anything below it; the separator is added before the prefix test so that with base
     * "/data/app", "/data/app/x" passes but "/data/apple" fails.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    @RestConfig(configName = "导出数据模型的数据字典到Excel文件", method = "POST", url = "/rest/core/modelconfigs/exportdic/excel")
    @Params(value = {
            @Param(id = "modelId", name = "数据模型的ModelId", required = true),
    })
    public DocAndView exportExcel(String modelId) throws Exception {
        //获得数据模型的定义
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        //获得数据模型的字段定义
        List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsByModelId(modelId);
        //把字段转换为文档.
        List<Document> docs = DocumentUtil.beans2Docs(modelColumnConfigs);
        //定义标题字段
        Map<String, String> columnsName = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, which fixes the order of the Excel columns and
        // their header titles.
        columnsName.put("colId", "字段Id");
        columnsName.put("colName", "字段名");
        columnsName.put("colType", "字段类型");
        columnsName.put("colLength", "长度");
        columnsName.put("noNull", "非空");
        columnsName.put("defaultValue", "缺省值");
        //导出Excel文件
        String baseDir = AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.RESOURCEPATH);
        // The file is written under the resource base directory at /appId/modeldic/modelId.xls,
        // and only the relative part is returned; the sheet title joins the model name and
        // modelId.
        String filePath = "/" + modelConfig.getAppId() + "/modeldic/" + modelId + ".xls";
        ExcelUtil.docs2Excel(docs, columnsName, baseDir + filePath, modelConfig.getModelName() + "(" + modelConfig.getModelId() + ")表数据字典");
        return ViewUtil.getSuccessView(filePath);
    }

    @RestConfig(configName = "导入数据模型数据包文件", method = "POST", url = "/rest/core/modelconfigs/importdatas")
    @Params(value = {
            @Param(id = "appId", name = "应用appId", required = true)
    })
    public DocAndView importdatas() throws Exception {
        File file;
        String fileName;
        String fileFullPath;
        String baseFileDir;
        int i = 0;
        //首先从请求期获得参数
        RequestUtil.getString("appId");
        // fileList holds the id of one uploaded attachment record, whose base directory and
        // relative path locate the file.
        String fileList = RequestUtil.getString("fileList");
        if (StringUtils.isNotBlank(fileList)) {
            //首先获得上传的文件信息
            P_AttachmentRecordEntry attachObj = AttachmentUtil.getDao().getById(fileList);
            baseFileDir = AttachmentUtil.getAttachmentBaseDir(attachObj.getBaseDirId());
            fileFullPath = baseFileDir + attachObj.getFilePath();
            //读取已经上传的文件信息
            file = FileUtils.getFile(fileFullPath);
            fileName = file.getName();
            if (fileName.endsWith(".json")) {
                // The modelId is the upload's original name up to its first dot, e.g.
                // "orders.json" and "orders.v2.json" both give "orders".
                int spos = attachObj.getFileName().indexOf(".");
                String modelId = attachObj.getFileName().substring(0, spos);
                IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
                // An unknown model is only logged, and the request still succeeds with a count of
                // 0.
                if (modelDocDao == null) {
                    LogUtil.info("导入失败:数据文件(" + attachObj.getFileName() + ")对应的数据模型modelId:" + modelId + "不存在!");
                } else {
                    LogUtil.info("准备导入数据包文件:" + fileName);
                    String jsonRows = FileUtils.readFileToString(file, "utf-8");
                    List<Document> docs = JsonUtil.jsonArray2docs(jsonRows);
                    modelDocDao.save(modelId, docs);
                    LogUtil.info("数据包文件:" + fileName + "导入成功!");
                    i++;
                }
            } else if (fileName.endsWith(".zip")) {
                //解压缩ZIP文件
                String unZipTempDir = baseFileDir + "/upziptemp/" + UUID.randomUUID().toString() + "/";
                File unZipTempDirObj = FileUtils.getFile(unZipTempDir);
                try {
                    ZipUtil.unZipFiles(file, unZipTempDir);
                    // With a null directory filter only files at the top level of the unpacked
                    // archive are read, and the suffix filter keeps names ending in "json".
                    Collection<File> listFiles = FileUtils.listFiles(unZipTempDirObj, FileFilterUtils.suffixFileFilter("json"), null);
                    for (File jsonFile : listFiles) {
                        fileName = jsonFile.getName();
                        int spos = fileName.indexOf(".");
                        String modelId = fileName.substring(0, spos);
                        IModelDocDao modelDocDao = ModelDaoFactory.getModelDocDao(modelId);
                        // A file naming an unknown model is skipped while the rest of the archive
                        // is still imported.
                        if (modelDocDao == null) {
                            LogUtil.info("导入失败:数据文件(" + fileName + ")对应的数据模型modelId:" + modelId + "不存在!");
                            continue;
                        }
                        LogUtil.info("准备导入数据包文件:" + jsonFile.getName());
                        String jsonRows = FileUtils.readFileToString(jsonFile, "UTF-8");
                        List<Document> docs = JsonUtil.jsonArray2docs(jsonRows);
                        modelDocDao.save(modelId, docs);
                        LogUtil.info("数据包文件:" + fileName + "导入成功!");
                        i++;
                    }
                } finally {
                    // The temporary directory is removed in finally, even when unpacking or a save
                    // fails.
                    FileUtils.deleteDirectory(unZipTempDirObj);
                }
            }
        }
        // The success message is the number of files imported; an upload with another extension,
        // or no fileList, yields "0".
        return ViewUtil.getSuccessView(String.valueOf(i));
    }

}
