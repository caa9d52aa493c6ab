/*
 * REST controller for managing SQL configuration entries: listing, lookup, saving, deleting,
 * copying, exporting, and generating sample SQL from a table's columns. Every handler reads or
 * writes entries through sqlDao and returns its result wrapped in a DocAndView built by ViewUtil.
 * Before the list handlers return entries, they add runtime figures from RdbSqlConfigCache and a
 * reference count from serviceDao, all keyed by configId. The two DAO fields are the only state
 * the handlers share, and the class never assigns them itself, so they must be set before any
 * handler is called.
 */
package cn.dornetec.coreservice.dm.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMetaDataUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.dao.IRdbSqlConfigDao;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;
import cn.dornetec.framework.dm.service.RdbSqlConfigCache;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * Declared as a singleton, so one instance serves every request. Its fields therefore hold only
 * the shared DAOs and no per-request data.
 */
@BeanConfig(appId = "core", beanId = "RdbSqlConfigRest", beanName = "数据模型SQL管理服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/modelconfigs/sql")
public class RdbSqlConfigRest {
    /**
     * Source of every P_RdbSqlConfigEntry read and write made in this controller.
     */
    IRdbSqlConfigDao sqlDao;
    /**
     * Used only to count the services that reference a given configId.
     */
    IActionUrlConfigDao serviceDao;

    @RestConfig(configName = "分页列出SQL及脚本配置", method = "GET", url = "/listByPage")
    public DocAndView listByPage() throws Exception {
        // The entries on this page are changed in place by the loop below before the page is
        // serialized, so the added figures appear only in the response.
        IBasePageBean<P_RdbSqlConfigEntry> pageBean = sqlDao.listByPage();
        //要处理一下 查询耗时，和执行次数
        for (P_RdbSqlConfigEntry sqlObj : pageBean.getPageBeans()) {
            String configId = sqlObj.getConfigId();
            // Average time and run count come from the in-memory cache keyed by configId, not from
            // the stored entry.
            sqlObj.setAvgPerformance(RdbSqlConfigCache.getSqlConfigAvgPerformanceTime(configId));
            sqlObj.setRunNumber(RdbSqlConfigCache.getSqlConfigTotalRunNumber(configId));
            // The count arrives as a number but is stored on the entry as a string.
            sqlObj.setServiceCount(String.valueOf(serviceDao.getCountBySqlConfigId(sqlObj.getConfigId())));
            //处理权限id的名称
            String permissionIds = sqlObj.getPermissionIds();
            // Blank permission ids are left as they are and skip the lookup. Otherwise the field
            // is overwritten with the resolved names, so the response carries names where ids were
            // stored.
            if (StringUtils.isNotBlank(permissionIds)) {
                permissionIds = PermissionLogic.getPermissionsNameByPermissionId(permissionIds);
                sqlObj.setPermissionIds(permissionIds);
            }
        }
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "删除SQL配置", method = "POST", url = "/delete")
    @Params({
            @Param(id = "ids", name = "根据id删除sql配置多个用逗号分隔", required = true),
    })
    public DocAndView deleteById(String ids) throws Exception {
        // The number that deleteByIds returns is sent back as the success message text.
        int i = sqlDao.deleteByIds(ids);
        return ViewUtil.getSuccessView(String.valueOf(i));
    }

    @RestConfig(configName = "根据id查询SQL配置", method = "GET", url = "/{id}")
    @Params({
            @Param(id = "id", name = "唯一id", required = true),
    })
    public DocAndView getById(String id) throws Exception {
        P_RdbSqlConfigEntry obj = sqlDao.getById(id);
        DocAndView dv;
        // A missing entry yields an error view that names the requested id, not an empty JSON
        // body.
        if (obj == null) {
            dv = ViewUtil.getErrorView("Can't found the sql config by " + id);
        } else
            dv = ViewUtil.getJsonView(obj);
        return dv;
    }

    @RestConfig(configName = "根据modelId列出SQL配置", method = "GET", url = "/byModelId")
    @Params({
            @Param(id = "modelId", name = "数据模型的唯一modelId", required = true),
    })
    public DocAndView listByModelId(String modelId) throws Exception {
        // Gets the same cache and service-count enrichment as listByPage, but permission ids are
        // not converted to names here.
        List<P_RdbSqlConfigEntry> objs = sqlDao.listByModelId(modelId);
        //要处理一下 查询耗时，和执行次数
        for (P_RdbSqlConfigEntry sqlObj : objs) {
            String configId = sqlObj.getConfigId();
            sqlObj.setAvgPerformance(RdbSqlConfigCache.getSqlConfigAvgPerformanceTime(configId));
            sqlObj.setRunNumber(RdbSqlConfigCache.getSqlConfigTotalRunNumber(configId));
            sqlObj.setServiceCount(String.valueOf(serviceDao.getCountBySqlConfigId(sqlObj.getConfigId())));
        }
        // Wraps the whole list as one page so clients can use the same paging shape. For example,
        // 7 entries give total 7 and totalPages 1.
        PageBean<P_RdbSqlConfigEntry> pageBean = new PageBean<P_RdbSqlConfigEntry>();
        pageBean.setPageBeans(objs);
        pageBean.setTotal(objs.size());
        pageBean.setTotalPages(1);
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "根据beanId列出SQL配置", method = "GET", url = "/byBeanId")
    @Params({
            @Param(id = "beanId", name = "数据模型的唯一beanId", required = true),
    })
    public DocAndView listByBeanId(String beanId) throws Exception {
        List<P_RdbSqlConfigEntry> objs = sqlDao.listByBeanId(beanId);
        return ViewUtil.getJsonView(objs);
    }

    @RestConfig(configName = "根据appId列出SQL配置", method = "GET", url = "/byAppId")
    @Params({
            @Param(id = "appId", name = "应用唯一Id", required = true),
    })
    public DocAndView listByAppId(String appId) throws Exception {
        List<P_RdbSqlConfigEntry> objs = sqlDao.listByAppId(appId);
        return ViewUtil.getJsonView(objs);
    }

    @RestConfig(configName = "根据appId列出SQL配置", method = "GET", url = "/select")
    @Params({
            @Param(id = "appId", name = "应用唯一Id", required = true),
    })
    public DocAndView listForSelect(String appId) throws Exception {
        //查询应用下的全部SQL
        List<P_RdbSqlConfigEntry> objs = sqlDao.listByAppId(appId);
        List<String> configIdSet = new ArrayList<>();
        List<Document> docs = new ArrayList<>();
        for (P_RdbSqlConfigEntry configObj : objs) {
            // Keeps only the first entry for each configId. For example, two entries with configId
            // SQL001 produce a single option. The check on a List is linear, so the loop grows
            // quadratically with the entry count.
            if (!configIdSet.contains(configObj.getConfigId())) {
                configIdSet.add(configObj.getConfigId());
                //生成输出文档
                Document doc = new Document();
                // The option label combines id and name, for example "SQL001 (orders)", while the
                // value is the bare configId.
                doc.put("text", configObj.getConfigId() + " (" + configObj.getConfigName() + ")");
                doc.put("value", configObj.getConfigId());
                docs.add(doc);
            }
        }
        return ViewUtil.getJsonView(docs);
    }

    @RestConfig(configName = "保存或更新SQL配置", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        // Every field of the entry is bound from the request parameters and passed to save
        // unchanged.
        P_RdbSqlConfigEntry obj = RequestUtil.getBean(P_RdbSqlConfigEntry.class);
        sqlDao.save(obj);
        return ViewUtil.getSuccessView("脚本保存成功!");
    }

    @RestConfig(configName = "生成SQL示例代码", method = "GET", url = "/generating/code")
    @Params({
            @Param(id = "dbConnId", name = "数据库链接id", required = true),
            @Param(id = "tableName", name = "数据库名称", required = true, tip = "必须要绑定数据库表才能生成SQL语句"),
            @Param(id = "codeType", name = "代码类型", required = true)
    })
    public DocAndView generatingSqlCode(String dbConnId, String tableName, String codeType) throws Exception {
        Document returnDoc = new Document();
        // The connection is used only to read column names and is closed in the finally block. The
        // SQL built below never touches the database.
        Connection conn = RdbUtil.getConnection(dbConnId);
        //读取数据库表所有字段
        List<String> tableColumns;
        try {
            tableColumns = RdbMetaDataUtil.getAllColumnsNameByTable(conn, tableName);
        } finally {
            conn.close();
        }
        //查询语句
        StringBuilder selectSql = new StringBuilder();
        // Columns are joined with ",\n", and the separator is added before every column except the
        // first.
        for (String colId : tableColumns) {
            if (selectSql.length() > 0)
                selectSql.append(",\n");
            selectSql.append(colId);
        }
        // For columns id and name on table t, this yields "select \nid,\nname\nfrom t". With no
        // columns it yields "select \n\nfrom t".
        selectSql.insert(0, "select \n");
        selectSql.append("\nfrom ").append(tableName);
        returnDoc.put("select", selectSql);
        //更新语句
        String fields = "";
        // The comma goes before each later assignment, so id and name give
        // "id=#{id}\n,name=#{name}\n". The statement ends after the set list.
        for (String colId : tableColumns) {
            if (StringUtils.isNotBlank(fields)) {
                fields = fields + ",";
            }
            fields = fields + colId + "=#{" + colId + "}\n";
        }
        String updatesql = "update " + tableName + " set \n" + fields;
        returnDoc.put("update", updatesql);
        //插入语句
        fields = "";
        String valueFields = "";
        for (String colId : tableColumns) {
            if (StringUtils.isNotBlank(fields)) {
                fields = fields + ",";
            }
            fields = fields + colId;
            if (StringUtils.isNotBlank(valueFields)) {
                valueFields = valueFields + ",";
            }
            valueFields = valueFields + "#{" + colId + "}\n";
        }
        // For columns id and name this produces "insert into t \n(id,name) \nvalues
        // (#{id}\n,#{name}\n)".
        String insertsql = "insert into " + tableName + " \n(" + fields + ") \nvalues (" + valueFields + ")";
        returnDoc.put("insert", insertsql);
        //删除语句
        returnDoc.put("delete", "delete from " + tableName + " where id=#{id}");
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "保存或更新SQL条件配置", method = "POST", url = "/condition/save")
    @Params({
            @Param(id = "conditionList", name = "条件配置的JSON"),
            @Param(id = "id", name = "唯一id", required = true),
    })
    public DocAndView saveConditionList(String conditionList, String id) throws Exception {
        //先查询原始配置
        P_RdbSqlConfigEntry obj = sqlDao.getById(id);
        if (obj == null) {
            return ViewUtil.getErrorView("Can't found the sql config by " + id);
        }
        // The JSON array replaces the previous condition list entirely instead of merging with it.
        obj.setConditionList(JsonUtil.jsonArray2docs(conditionList));
        sqlDao.save(obj);
        return ViewUtil.getSuccessView("条件保存成功!");
    }

    @RestConfig(configName = "验证ConfigId是否已存在", method = "GET", url = "/validate/configid")
    @Params({
            @Param(id = "configId", name = "唯一configId", required = true),
            @Param(id = "id", name = "唯一id", required = false),
    })
    public DocAndView validate(String configId, String id) throws Exception {
        boolean isExist = sqlDao.isExistConfigId(configId, id);
        DocAndView docAndView = ViewUtil.getJsonView();
        // The result goes in the "state" key: true when the DAO reports that the configId already
        // exists for the given configId and id.
        docAndView.getDoc().put("state", isExist);
        return docAndView;
    }

    @RestConfig(configName = "拷贝SQL配置", method = "POST", url = "/copy")
    @Params({
            @Param(id = "ids", name = "根据id删除sql配置多个用逗号分隔", required = true),
    })
    public DocAndView copyById(String ids) throws Exception {
        // Each entry found for the comma-separated ids is saved again as a modified copy.
        List<P_RdbSqlConfigEntry> configList = sqlDao.listByIds(ids);
        int i = 0;
        for (P_RdbSqlConfigEntry cfgObj : configList) {
            // The copy gets a blank id and a fresh configId from the app's "SQL" serial number.
            // This keeps the copy from reusing the source entry's identifiers.
            cfgObj.setId("");
            cfgObj.setConfigName(cfgObj.getConfigName() + "(复制)");
            cfgObj.setConfigId(SerialNumberUtil.getNewSerialNumber(cfgObj.getAppId(), "SQL"));
            sqlDao.save(cfgObj);
            i++;
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        // "number" counts the entries passed to save, which equals the size of the fetched list.
        docAndView.getDoc().put("number", i);
        return docAndView;
    }

    @RestConfig(configName = "导出SQL配置", method = "POST", url = "/export")
    @Params({
            @Param(id = "ids", name = "根据id导出sql配置多个用逗号分隔", required = true),
    })
    public DocAndView exportById(String ids) throws Exception {
        // The export file name comes from the first entry's configName, but only while fileName is
        // still blank. If every name is blank, it stays "".
        String fileName = "";
        List<P_RdbSqlConfigEntry> configList = sqlDao.listByIds(ids);
        //数据文档输出集合
        List<Document> outdocs = new ArrayList<>();
        for (P_RdbSqlConfigEntry cfgObj : configList) {
            Document outdoc = new Document();
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getConfigName();
            }
            //将当前对象处理成bean放在doc里
            outdoc.put(P_RdbSqlConfigEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        // The path returned by the export service is sent to the client as the success message.
        String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
        return ViewUtil.getSuccessView(filePath);
    }

}
