/*
 * Writes a batch of rows into a relational table over the node's database connection. Settings
 * come from the model node document and batch details from the input document. The method may
 * empty the table on the first page and create the table when it is missing. It then writes by one
 * of three routes chosen by writeType: upsert by key, an insert/update/delete split for type 3, or
 * a plain batch insert. It finishes with a commit and, by default, closes the connection.
 */
package cn.dornetec.etl.process.engine.drive.impl.write.impl;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.IETLBaseCreateTableSQL;
import cn.dornetec.etl.process.engine.base.IETLBaseWriteDataEngine;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 表数据写入
 *
 */
@BeanConfig(appId = "etl", beanId = "ETLTableBatchWriteNodeService", beanName = "接收批量接收过来的表数据并写入", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLTableBatchWriteNodeServiceImpl implements IETLBaseWriteDataEngine {

    /**
     * Resolved from the bean factory when the instance is built; only createTable uses it, to
     * build the DDL for the target database type.
     */
    private IETLBaseCreateTableSQL baseCreateTableSQL = BeanFactory.getBean(IETLBaseCreateTableSQL.class);

    @Override
    public void execute(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc) throws Exception {
        // The rows to write are resolved through the engine from the input document, not read
        // directly from it.
        List<Document> indocs = engine.getData(indoc);
        int maxWriteNum = DocumentUtil.getInteger(modelNodeDoc, "maxWriteNum");
        int conflictFlag = DocumentUtil.getInteger(modelNodeDoc, "conflictFlag");//冲突规则

        if (conflictFlag == 0) conflictFlag = 1;

        String dbConnId = modelNodeDoc.getString("dbConnId");
        String tableName = indoc.getString(ETLConstantUtil.SOURCE_TABLENAME);
        String tableRemark = indoc.getString("tableRemark");
        // A batch without pageNo counts as page 1, so an unpaged batch can still trigger the
        // delete-all step below.
        int pageNo = indoc.getInteger("pageNo", 1);
        String createTable = modelNodeDoc.getString("createTable");
        String targetDeleteAll = DocumentUtil.getString(modelNodeDoc, "targetDeleteAll", "0");
        String schemaUserId = modelNodeDoc.getString("schemaUserId");
        String nodeId = modelNodeDoc.getString("pNodeId");
        String symbol = DocumentUtil.getString(modelNodeDoc, "symbol");

        // For example, schema "ODS" and table "ORDERS" give "ODS.ORDERS". The metadata lookup,
        // DDL, deletes and writes all use this qualified name.
        if (StringUtils.isNotBlank(schemaUserId)) tableName = schemaUserId + "." + tableName;

        // Only the exact string "true" keeps closing on; any other value leaves the connection
        // open for the caller.
        boolean closeConnection = DocumentUtil.getString(modelNodeDoc, "closeConnection", "true").equals("true");
        // With the default "1", the intermediate commits after the delete-all and the upsert are
        // skipped, and the whole node commits once at the end.
        boolean nodeTransactionFlag = DocumentUtil.getString(modelNodeDoc, "nodeTransactionFlag", "1").equals("1");

        ETLProcessDebugLogUtil.log(engine, "调试", "提示:" + nodeId + "准备传输符合条件的(" + indocs.size() + ")条数据到(" + tableName + ")表中!");
        // The connection is taken before the metadata check, so both the early return and the
        // normal end commit and release the same connection.
        Connection conn = ETLProcessNodeCommonUtil.getNodeConnection(engine, indoc, modelNodeDoc, dbConnId);

        // For example, maxWriteNum 100 with 250 rows keeps rows 0 to 99. A value of 0 or less
        // means no limit. subList returns a view of the original list.
        if (maxWriteNum > 0 && maxWriteNum < indocs.size()) {//只取其中的一部分
            indocs = indocs.subList(0, maxWriteNum);
        }

        String primaryKeys = indoc.getString("primaryKeys");

        List<Document> nodeColumnConfigDocs = indoc.getList("tableMetaInfo", Document.class);

        // Without column metadata nothing is written, and the method commits and releases the
        // connection the same way as the normal end of the write.
        if (nodeColumnConfigDocs == null) {
            ETLRdbUtil.commit(conn);
            if (closeConnection) {
                ETLRdbUtil.closeConn(conn);
            }
            return;
        }

        // An empty map is taken to mean the table does not exist yet.
        HashMap<String, Document> tableColumnsConfig = ETLRdbMetaDataUtil.listColumnsMetaMapForWriteByTableName(conn, tableName, schemaUserId);

        // When createTable is not "1", a missing table leaves the map empty and it is passed on to
        // the writers as is.
        if (tableColumnsConfig.size() == 0 && "1".equals(createTable)) {//自动创建表
            tableColumnsConfig = this.createTable(conn, nodeColumnConfigDocs, nodeId, tableName, primaryKeys, tableRemark, schemaUserId);
        }

        String keyIds = primaryKeys;

        List<String> allUpdateNodeWriteTableColumnConfigs = new ArrayList<>();
        List<String> allInsertNodeWriteTableColumnConfigs = new ArrayList<>();

        // Both lists are handed to the upsert path empty.
        List<String> hadValueCanUpdateFields = new ArrayList<>();
        List<String> notNullCanUpdateFields = new ArrayList<>();

        // Column ids are upper-cased for matching. A column entry without colId fails here with a
        // NullPointerException.
        for (Document columnConfigDoc : nodeColumnConfigDocs) {
            String colId = columnConfigDoc.getString("colId");
            allUpdateNodeWriteTableColumnConfigs.add(colId.toUpperCase());
            allInsertNodeWriteTableColumnConfigs.add(colId.toUpperCase());
        }

        // Read-only wrappers, so the write helpers cannot change the column lists that the insert
        // and update paths share.
        List<String> readOnlyUpdateNodeWriteTableColumnConfigs = Collections.unmodifiableList(allUpdateNodeWriteTableColumnConfigs);
        List<String> readOnlyInsertNodeWriteTableColumnConfigs = Collections.unmodifiableList(allInsertNodeWriteTableColumnConfigs);

        // Limited to page 1, so later pages of the same transfer do not wipe rows that earlier
        // pages wrote.
        if (targetDeleteAll.equals("1") && pageNo == 1) {
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "清空目标表中的数据:" + dbConnId + "." + tableName);
            ETLRdbUtil.deleteAll(conn, tableName, symbol);

            // Without a node-level transaction, the delete-all is committed on its own before any
            // row is written.
            if (!nodeTransactionFlag) {
                ETLRdbUtil.commit(conn);
            }
        }

        // writeType must be set; a null value fails at the first equals call.
        String writeType = modelNodeDoc.getString("writeType");

        // A missing key throws after the delete-all step above has already run.
        if (writeType.equals("1")) {//存在更新、不存在插入、可以看作是增量插入
            if (StringUtils.isBlank(keyIds)) {
                throw new Exception("错误:节点(" + nodeId + ")没有设置主键退出数据更新!!!");
            }
            ETLJdbcDataWriteParamsEntry jdbcDataWriteParamsEntry = new ETLJdbcDataWriteParamsEntry();
            jdbcDataWriteParamsEntry.setConn(conn);
            jdbcDataWriteParamsEntry.setTableName(tableName);
            jdbcDataWriteParamsEntry.setEngine(engine);
            jdbcDataWriteParamsEntry.setModelNodeDoc(modelNodeDoc);
            jdbcDataWriteParamsEntry.setInsNode(insNode);
            jdbcDataWriteParamsEntry.setIndoc(indoc);
            jdbcDataWriteParamsEntry.setDataDocs(indocs);
            jdbcDataWriteParamsEntry.setKeyIds(keyIds);
            jdbcDataWriteParamsEntry.setReadOnlyInsertNodeWriteTableColumnConfigs(readOnlyInsertNodeWriteTableColumnConfigs);
            jdbcDataWriteParamsEntry.setReadOnlyUpdateNodeWriteTableColumnConfigs(readOnlyUpdateNodeWriteTableColumnConfigs);
            jdbcDataWriteParamsEntry.setHadValueCanUpdateFields(hadValueCanUpdateFields);
            jdbcDataWriteParamsEntry.setNotNullCanUpdateFields(notNullCanUpdateFields);
            jdbcDataWriteParamsEntry.setTableColumnsConfig(tableColumnsConfig);
            jdbcDataWriteParamsEntry.setNodeColumnConfigDocs(nodeColumnConfigDocs);
            ETLJdbcDataWriteUtil.insertOrUpdateDocs(jdbcDataWriteParamsEntry);
            if (!nodeTransactionFlag) {
                ETLRdbUtil.commit(conn);
            }
        } else if (!writeType.equals("2") && !StringUtils.isBlank(keyIds)) {//除了2之外且有主键的就是增量的了
            if (!writeType.equals("3")) {
                throw new Exception("不支持的数据写入方式，请确认数据模型节点(" + insNode.getpNodeId() + ")配置是否正确");
            }

            //增量更新
            List<Document> insertDocs = new ArrayList<>();
            List<Document> updateDocs = new ArrayList<>();
            List<Document> deleteDocs = new ArrayList<>();

            // Fills the three lists by looking up each row's key in the target table.
            ETLJdbcDataWriteUtil.checkDocIsExists(engine, conn, tableName, tableColumnsConfig, modelNodeDoc, indocs, insertDocs, updateDocs, deleteDocs, keyIds, symbol);
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "标注结果:" + "插入数据量:" + insertDocs.size() + ",更新的数据量:" + updateDocs.size() + ",删除的数据量:" + deleteDocs.size());

            List<Document> allDocs = new ArrayList<>();
            allDocs.addAll(insertDocs);
            allDocs.addAll(deleteDocs);
            allDocs.addAll(updateDocs);

            // New rows are inserted first, then existing rows are updated, then the rows marked
            // for removal are deleted.
            if (insertDocs.size() > 0) {
                ETLJdbcDataWriteUtil.batchInsert(conn, tableName, engine, modelNodeDoc, insNode, insertDocs, indoc, readOnlyInsertNodeWriteTableColumnConfigs, tableColumnsConfig);
            }

            if (updateDocs.size() > 0) {
                ETLJdbcDataWriteUtil.batchUpdate(conn, tableName, engine, modelNodeDoc, insNode, updateDocs, keyIds, indoc, readOnlyUpdateNodeWriteTableColumnConfigs, tableColumnsConfig);
            }

            if (deleteDocs.size() > 0) {
                ETLJdbcDataWriteUtil.deleteDataDocs(conn, tableName, engine, modelNodeDoc, insNode, deleteDocs, keyIds, indoc, tableColumnsConfig);
            }
        } else {//全量插入或没有主键时直接添加
            ETLJdbcDataWriteUtil.batchInsert(conn, tableName, engine, modelNodeDoc, insNode, indocs, indoc, readOnlyInsertNodeWriteTableColumnConfigs, tableColumnsConfig);
        }

        // This commit runs whatever nodeTransactionFlag is, so the node's work is always committed
        // here.
        ETLRdbUtil.commit(conn);
        if (closeConnection) {
            ETLRdbUtil.closeConn(conn);
        }
    }

    /**
     * Builds one column definition per entry in tableMetaInfo and generates DDL for the
     * connection's database type. It runs the DDL and then returns the column metadata read back
     * from the database.
     */
    private HashMap<String, Document> createTable(Connection conn, List<Document> nodeColumnConfigDocs, String nodeId, String tableName, String primaryKeys, String tableRemark, String schemaUserId) throws Exception {
        LogUtil.info(nodeId + "=>" + "自动创建一张表结构:" + tableName);
        List<P_ModelColumnConfigEntry> modelColumnConfigs = new ArrayList<>();
        for (Document colDoc : nodeColumnConfigDocs) {
            P_ModelColumnConfigEntry modelColumnConfigEntry = new P_ModelColumnConfigEntry();
            modelColumnConfigEntry.setColId(colDoc.getString("colId"));
            // The column name is set to the column id, so the created table uses the ids as its
            // column names.
            modelColumnConfigEntry.setColName(colDoc.getString("colId"));
            modelColumnConfigEntry.setColType(colDoc.getString("colType"));
            modelColumnConfigEntry.setColLength(DocumentUtil.getString(colDoc, "colLength"));
            modelColumnConfigEntry.setNoNull(colDoc.getBoolean("noNull",false));
            modelColumnConfigEntry.setDigits(DocumentUtil.getString(colDoc, "digits"));

            modelColumnConfigs.add(modelColumnConfigEntry);
        }
        String dbType = RdbUtil.getDbType(conn);

        // Sybase connections override the type that RdbUtil reports, so the DDL is generated with
        // the Sybase dialect.
        if (ETLRdbUtil.isSybase(conn)) {
            dbType = "sybase";
        }

        String creatTableSql = baseCreateTableSQL.getCreateTableSql(dbType, primaryKeys, tableName, tableRemark, modelColumnConfigs);

        RdbUtil.executeUpdateSql(conn, creatTableSql);

        // With auto-commit off, this commit also commits any work already pending on the
        // connection, not only the CREATE statement.
        if (!conn.getAutoCommit()) {
            conn.commit();
        }

        LogUtil.info("节点?表?创建成功", nodeId, tableName);

        // The metadata is read back rather than built from the input, so the returned map matches
        // what the database actually created.
        HashMap<String, Document> tableColumnsConfig = ETLRdbMetaDataUtil.listColumnsMetaMapForWriteByTableName(conn, tableName, schemaUserId);

        return tableColumnsConfig;
    }
}
