/*
 * Serves two POST endpoints that read relational metadata through the data source named by
 * dbConnId, so a batch table-read node can offer choices. The tables endpoint lists every table
 * and view and adds to each one its column metadata and a joined string of its primary-key column
 * ids. The databases endpoint returns label/value pairs that name the databases on that
 * connection. Both endpoints fetch the connection through RdbUtil and return the result through
 * ViewUtil as a JSON view.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.tomcat.util.buf.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",beanId = "ETLTableBatchReadNodeRest",beanName = "批量表数据读取服务",beanType = "Controller",autowired = true,singleton = true,hotMode = true)
@RestConfig(url="/rest/etl/process/tablebatchreadnode")
public class ETLTableBatchReadNodeRest {

    @RestConfig(configName = "读取数据源的所有表和视图", method = "POST", url = "/tables")
    @Params({
            @Param(id = "dbConnId", name = "数据源id", required = true),
            @Param(id = "schemaUserId", name = "用户ID", required = false)
    })
    public DocAndView listAllTables(String dbConnId,String schemaUserId) throws Exception {
        Connection conn = RdbUtil.getConnection(dbConnId);

        // Each returned document is changed in place below, and the same list is then returned to
        // the caller.
        List<Document> tableDocs = ETLRdbMetaDataUtil.listAllTables(conn,schemaUserId);
        for(Document tableDoc:tableDocs) {
            String tableName = tableDoc.getString("tableName");
            // The column lookup runs once per table, so the cost grows with the number of tables
            // on the connection.
            List<Document> list = ETLRdbMetaDataUtil.listColumnsMetaInfoByTableName2(conn, tableName,schemaUserId);
            List<String> keys = new ArrayList<>();
            for(Document keydoc:list) {
                // Only columns flagged as primary keys add their colId. For example, a table whose
                // key columns are id and code adds those two names in column order.
                if(keydoc.getBoolean("primaryKey")) {
                    String colId = keydoc.getString("colId");
                    keys.add(colId);
                }
            }
            // The key ids are joined into one string. A table with no primary key gets the join of
            // an empty list.
            tableDoc.put("primaryKeys",org.apache.tomcat.util.buf.StringUtils.join(keys));
            // The full column documents are attached as well, so callers get both the key summary
            // and every column's metadata.
            tableDoc.put("columns",list);
        }
        return ViewUtil.getJsonView(tableDocs);
    }
    @RestConfig(configName = "读取数据源的数据库名称列表", method = "POST", url = "/databases")
    @Params({
            @Param(id = "dbConnId", name = "数据源id", required = true)
    })
    public DocAndView listAllDatabases(String dbConnId) throws Exception {
        List<Document> databasesList = new ArrayList<>();
        Connection conn = RdbUtil.getConnection(dbConnId);
        DatabaseMetaData metaData = conn.getMetaData();
        String connProductName = metaData.getDatabaseProductName();
        // Oracle exposes databases as schemas rather than catalogs
        if("oracle".equalsIgnoreCase(connProductName)) {
            ResultSet schemas = metaData.getSchemas();
            while(schemas.next()) {
                Document catalogDoc = new Document();
                // label and value hold the same schema name, so a selector can display a name and
                // submit it unchanged.
                catalogDoc.put("label",schemas.getString("TABLE_SCHEM"));
                catalogDoc.put("value",schemas.getString("TABLE_SCHEM"));
                databasesList.add(catalogDoc);
            }
        }else {
            ResultSet catalogs = metaData.getCatalogs();
            while(catalogs.next()) {
                Document catalogDoc = new Document();
                // A catalog name is likewise used for both the displayed label and the submitted
                // value.
                catalogDoc.put("label",catalogs.getString("TABLE_CAT"));
                catalogDoc.put("value",catalogs.getString("TABLE_CAT"));
                databasesList.add(catalogDoc);
            }
        }
        // Unlike the tables endpoint, this list is converted with JsonUtil.docs2Json before it is
        // wrapped in the view.
        return ViewUtil.getJsonView(JsonUtil.docs2Json(databasesList));
    }
}
