/*
 * Exposes two endpoints for the relational table behind a data model. getModelTableSql returns the
 * table name, a CREATE TABLE statement and generated select, insert, update and delete statements.
 * Its type parameter chooses the placeholder style ("1" for #, "2" for $ per the parameter docs)
 * and defaults to "1". saveModelTableSql stores edited table SQL on the model configuration and,
 * when action is "execute", runs it through the same ICreateRdbTableDao.
 */
package cn.dornetec.coreservice.dm.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.dm.dao.ICreateRdbTableDao;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.GenerateModelTableSql;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * <p>数据模型关联的SQL语句维护和管理</p>
 */
@BeanConfig(appId = "core", beanId = "ModelTableSqlRest", beanName = "数据模型SQL服务类", beanType = "Controller",
        autowired = true, singleton = true, hotMode = true)
public class ModelTableSqlRest {
    /**
     * Builds, names and executes the model's table SQL for both endpoints.
     */
    private ICreateRdbTableDao dao;

    @RestConfig(configName = "生成数据模型的SQL语句", method = "GET", url = "/rest/core/modelconfigs/getModelTableSql")
    @Params({@Param(id = "modelId", name = "业务模型ModelId", required = true), @Param(id = "reCreateFlag", name = "是否重新生成Y表示是N表示否", required = false),
            @Param(id = "type", name = "1表示#符号,2表示$符号", required = false, defaultValue = "1")})
    public DocAndView getModelTableSql() throws Exception {
        String modelId = RequestUtil.getString("modelId");
        String reCreateFlag = RequestUtil.getString("reCreateFlag");
        String type = RequestUtil.getString("type");
        if (StringUtils.isBlank(type)) type = "1";
        boolean r = false;
        // Only "Y" (case-insensitive) asks the DAO to regenerate the CREATE statement; any other
        // value passes false.
        if (reCreateFlag.equalsIgnoreCase("Y")) r = true;
        String sql = dao.getCreateTableSql(modelId, r);
        String tableName = dao.getTableName(modelId);
        Document doc = new Document();
        doc.put("tableName", tableName);
        doc.put("tableSql", sql);
        doc.put("selectSql", GenerateModelTableSql.getSelectSql(modelId, type));
        doc.put("insertSql", GenerateModelTableSql.getInsertSql(modelId, type));
        doc.put("updateSql", GenerateModelTableSql.getUpdateSql(modelId, type));
        doc.put("deleteSql", GenerateModelTableSql.getDeleteSql(modelId, type));

        // The Document is serialized to a JSON string before being wrapped in the view.
        return ViewUtil.getJsonView(doc.toJson());
    }

    @RestConfig(configName = "保存数据模型的SQL建表语句", method = "POST", url = "/rest/core/modelconfigs/saveModelSql")
    @Params({@Param(id = "modelId", name = "业务模型ModelId", required = true)})
    public DocAndView saveModelTableSql() throws Exception {
        String modelId = RequestUtil.getString("modelId");
        String sqlCode = RequestUtil.getString("tableSql");
        String action = RequestUtil.getString("action");
        IModelConfigDao iModelConfigDao = ModelDaoFactory.getModelConfigDao();
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        // The SQL is saved before any execution is attempted, so it persists even if running it
        // fails.
        modelConfig.setSqlCode(sqlCode);
        iModelConfigDao.save(modelConfig);
        String msg = "SQL语句已成功保存";
        // Execution failures are logged and turned into an error message, yet the response is
        // still built as a success view.
        if (action.equals("execute"))
            try {
                dao.executeSqlTable(modelId);
                msg = msg + ",并已成功执行!";
            } catch (Exception e) {
                ExceptionUtil.log(e);
                msg = "错误:SQL执行时出现错误表已存在或语法错误,建议使用客户端工具进行调试!";
            }
        return ViewUtil.getSuccessView(msg);
    }

}
