/*
 * Turns a posted list of column definitions into a CREATE TABLE statement for the database behind
 * a data-source id. getCreateSql converts each JSON column object into a P_ModelColumnConfigEntry
 * and collects the primary-key column ids as it goes. It then opens a connection only long enough
 * to learn the database type and passes everything to baseCreateTableSQL. The generated text goes
 * back to the client as a JSON object with a single sql key.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.process.engine.base.IETLBaseCreateTableSQL;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",beanId = "ETLCreateTableSqlNodeRest",beanName ="建表SQL语句",beanType="Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/createtable")
public class ETLCreateTableSqlNodeRest {

    /**
     * Dialect-aware statement generator used by getCreateSql; nothing in this class assigns it, so
     * it depends on the bean being declared autowired.
     */
    private IETLBaseCreateTableSQL baseCreateTableSQL;

    @SuppressWarnings("unchecked")
    @RestConfig(configName = "生成SQL建表语句", method = "POST", url = "/sql")
    @Params(value = {
            @Param(id = "dbConnId", name = "数据源id", required = true),
            @Param(id = "tableName", name = "唯一id", required = true)
    })
    public DocAndView getCreateSql() throws Exception {
        String dbConnId = RequestUtil.getString("dbConnId");
        String tableName = RequestUtil.getString("tableName");
        String tableColumns = RequestUtil.getString("tableColumns");
        // tableColumns is expected to be a JSON array whose objects carry colId, colName, colType,
        // colLength, noNull, defaultValue, primaryKey and digits.
        List<Document> nodeColumnConfigDocs = JsonUtil.jsonArray2docs(tableColumns);

        String primaryKeys = "";
        List<P_ModelColumnConfigEntry> modelColumnConfigs = new ArrayList<P_ModelColumnConfigEntry>();
        for (Document colDoc : nodeColumnConfigDocs) {
            P_ModelColumnConfigEntry modelColumnConfigEntry = new P_ModelColumnConfigEntry();
            modelColumnConfigEntry.setColId(colDoc.getString("colId"));
            modelColumnConfigEntry.setColName(colDoc.getString("colName"));
            modelColumnConfigEntry.setColType(colDoc.getString("colType"));
            modelColumnConfigEntry.setColLength(DocumentUtil.getString(colDoc, "colLength"));
            // A missing noNull key counts as nullable.
            modelColumnConfigEntry.setNoNull(colDoc.getBoolean("noNull", false));
            modelColumnConfigEntry.setDefaultValue(colDoc.getString("defaultValue"));
            // The flag is compared as text, so only a value whose string form is exactly "true"
            // (case-sensitive) marks a key column.
            modelColumnConfigEntry.setPrimaryKey(DocumentUtil.getString(colDoc, "primaryKey").equals("true"));
            modelColumnConfigEntry.setDigits(DocumentUtil.getString(colDoc, "digits"));
            modelColumnConfigs.add(modelColumnConfigEntry);

            if (modelColumnConfigEntry.getPrimaryKey()) {
                // Key ids are joined with commas in column order, with no leading comma. For
                // example, flagged columns id and code give "id,code", and if no column is flagged
                // the string stays empty.
                if (StringUtils.isBlank(primaryKeys)) {
                    primaryKeys = modelColumnConfigEntry.getColId();
                } else {
                    primaryKeys = primaryKeys + "," + modelColumnConfigEntry.getColId();
                }
            }
        }

        String dbType;
        // The connection is used only for type detection and is closed by try-with-resources
        // before the SQL is generated.
        try (Connection conn = RdbUtil.getConnection(dbConnId)) {
            dbType = RdbUtil.getDbType(conn);
            // A Sybase connection overrides whatever type RdbUtil reported.
            if (ETLRdbUtil.isSybase(conn)) {
                dbType = "sybase";
            }
        }
        String sql = baseCreateTableSQL.getCreateTableSql(dbType, primaryKeys, tableName, "", modelColumnConfigs);
        Document returnDoc = new Document();
        returnDoc.put("sql", sql);
        return ViewUtil.getJsonView(returnDoc);
    }
}
