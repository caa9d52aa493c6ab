/*
 * Shared pipeline that handles one CDC change record given as JSON. execute wraps the record's
 * data array into a Document and, if it holds rows, calls runProcess. runProcess calls runBefore
 * to attach column metadata and primary keys, marks the data as ended, then writes the rows
 * straight to a table or starts an ETL process, and finally calls runAfter. The before and after
 * methods are hooks that subclasses override, and send lets each subclass choose where a record
 * goes. The one Document built in execute is passed through every step.
 */
package cn.dornetec.cdc.debezium.customer;

import cn.dornetec.cdc.model.ETLCDCDebeziumEntry;
import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.base.IETLBaseWriteDataEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.etl.process.engine.utils.ETLProcessEngineUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public abstract class AbstractCDCConsumer {

    public abstract void send(JSONObject record, ETLCDCDebeziumEntry cdcDebezium) throws Exception;
    
    /**
     * Looks up column metadata only when a connection id is known, preferring the record's
     * dbConnId and falling back to the Debezium config's. If both are blank, data gets no
     * primaryKeys, tableMetaInfo or tableName. The connection is closed in finally even when the
     * lookup throws, and a failure to close is only printed.
     */
    protected void runBefore(JSONObject record, Document data, ETLCDCDebeziumEntry cdcDebezium)throws Exception{
        
        Connection conn = null;
        try {
            String tableName = record.getString("tableName");
            String dbConnId = record.getString("dbConnId");
            if (StringUtils.isNotBlank(cdcDebezium.getDebeziumConfig().getDbConnId()) || StringUtils.isNotBlank(dbConnId)) {
                dbConnId = StringUtils.isBlank(dbConnId) ? cdcDebezium.getDebeziumConfig().getDbConnId() : dbConnId;
                conn = ETLProcessNodeCommonUtil.getNodeConnection(null, new Document(), new Document(), dbConnId);
                List<Document> tableColumnsConfigs = ETLRdbMetaDataUtil.listColumnsMetaInfoByTableName(conn, tableName, "");
                data.put("primaryKeys", getPrimaryKeys(tableColumnsConfigs));
                data.put("tableMetaInfo", tableColumnsConfigs);
                data.put("tableName", tableName);
            }
        } finally {
            if (Objects.nonNull(conn)) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    protected void runAfter(JSONObject record, Document data, ETLCDCDebeziumEntry cdcDebezium) {
    }
    
    protected void executeBefore(JSONObject record, Document data, ETLCDCDebeziumEntry cdcDebezium) {
    }
    
    protected void executeAfter(JSONObject record, Document data, ETLCDCDebeziumEntry cdcDebezium) {
    }
    
    /**
     * Exceptions from parsing or processing are printed and swallowed, so callers never see a
     * failure. executeAfter runs on every path, including when the data array is missing or empty
     * and nothing is processed.
     */
    public void execute(JSONObject record, ETLCDCDebeziumEntry cdcDebezium) {
        Document data = new Document();
        executeBefore(record,data,cdcDebezium);
        try {
            List<Document> docList = record.containsKey(ETLConstantUtil.DATAKEY) ? DocumentUtil.jsonArray2docs(record.getJSONArray(ETLConstantUtil.DATAKEY).toString()) : null;
            if (Objects.nonNull(docList) && !docList.isEmpty()) {
                data.put(ETLConstantUtil.DATAKEY, docList);
                runProcess(record, data, cdcDebezium);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            executeAfter(record,data,cdcDebezium);
        }
    }

    protected void runProcess(JSONObject record, Document data, ETLCDCDebeziumEntry cdcDebezium) throws Exception {
        runBefore(record,data,cdcDebezium);
        data.put(ETLConstantUtil.P_ENDFLAG, "1");
        // Save type "0" writes the rows directly through the batch write node; any other value,
        // null included, runs the configured ETL process.
        if ("0".equals(cdcDebezium.getCustomerConfig().getConnectorSaveType())) {
            directSendData(data, cdcDebezium);
        } else {
            etlSendData(data, cdcDebezium);
        }
        runAfter(record,data,cdcDebezium);
    }
    
    protected void directSendData(Document data, ETLCDCDebeziumEntry cdcDebezium)throws Exception {
        // Every write setting is fixed except dbConnId, which comes from the customer config, so
        // rows are written through that connection whatever connection the metadata was read from.
        IETLBaseWriteDataEngine jdbcWriteNodeService = (IETLBaseWriteDataEngine)BeanFactory.getBean("ETLTableBatchWriteNodeService");
        IETLBaseProcessEngine dataEngine = ETLProcessEngineUtil.getProcessEngine();
        Document config = new Document();
        config.put("maxWriteNum", "0");
        config.put("conflictFlag", "1");
        config.put("createTable", "0");
        config.put("dbConnId", cdcDebezium.getCustomerConfig().getDbConnId());
        config.put("targetDeleteAll", "0");
        config.put("closeConnection", "true");
        config.put("nodeTransactionFlag", "2");
        config.put("writeType", "3");
        config.put("pNodeId", "");
        jdbcWriteNodeService.execute(dataEngine, config, new ETLProcessNodeInstanceEntry(), data);
        
    }
    
    protected void etlSendData(Document data, ETLCDCDebeziumEntry cdcDebezium)throws Exception {
        IETLBaseProcessEngine dataEngine = ETLProcessEngineUtil.getProcessEngine();
        // Starts the process named by the customer config's processId with the prepared data as
        // its input.
        dataEngine.start(cdcDebezium.getCustomerConfig().getProcessId(), data, null);
    }
    
    /**
     * Joins the colId of every column flagged primaryKey with commas. For example, columns id
     * (key), name and code (key) give "id,code"; no key columns give an empty string.
     */
    private static String getPrimaryKeys(List<Document> tableColumnsConfigs) {
        String primaryKeys = "";
        
        for (Document tableColumnsConfig : tableColumnsConfigs) {
            if (tableColumnsConfig.getBoolean("primaryKey", false)) {
                primaryKeys = primaryKeys + tableColumnsConfig.getString("colId") + ",";
            }
        }
        
        if (primaryKeys.endsWith(",")) {
            primaryKeys = primaryKeys.substring(0, primaryKeys.length() - 1);
        }
        
        return primaryKeys;
    }

    protected Map<String, List<Document>> dataGruop(JSONObject record)throws Exception{
        Map<String, List<Document>> mapDocs = new HashMap<>();

        String tableName = record.getString("tableName");
        String dbConnId = record.getString("dbConnId");
        List<Document> docList = mapDocs.containsKey(tableName+"@@@"+dbConnId) ? mapDocs.get(tableName+"@@@"+dbConnId) : new ArrayList<>();
        List<Document> docs = DocumentUtil.beans2Docs(record.getJSONArray(ETLConstantUtil.DATAKEY));
        docList.addAll(docs);
        mapDocs.put(tableName+"@@@"+dbConnId,docList);
        return mapDocs;
    }
    
}
