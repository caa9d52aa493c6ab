/*
 * Deletes or soft-deletes rows in a configured table by comparing their key columns against a
 * target table on another connection. startNode runs the configured query on the delete connection
 * and buffers rows until batchCheckSize is reached. Each batch goes to batchCheckExistDocs, which
 * looks up the keys in the target table, picks rows according to deleteType and issues one DELETE
 * or UPDATE on the delete connection. getExistsSqlWhere and getExistsSqlParams must stay in step,
 * because the WHERE text and its bound values are built separately. Counters on the node instance
 * grow per batch and are saved after each one; assertion and routing to the next node follow.
 */
package cn.dornetec.etl.process.engine.drive.impl.dbsync;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * ETL数据删除节点
 * 专门用于根据对比源表和目标表中的数据，来删除源表中的数据
 *
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.deleteTableDataNode", beanName = "根据对比源和目标表中的数据并删除", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLDeleteTableDataNode extends AbsETLBaseNodeDrive {

    /**
     * Entry point for the node: read, compare and delete batch by batch, then run the assertion
     * and route onward; it returns "0" when interrupted or when a failed assertion stops the flow.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        // The node id prefixes error and log messages and is the key for looking up the node
        // instance of this transaction.
        String nodeId = modelNodeDoc.getString("pNodeId");
        String assertAction = modelNodeDoc.getString("assertAction");
        /** 软删除时使用的更新SET语句*/
        String updateSetSql = DocumentUtil.getString(modelNodeDoc, "updateSql");
        // 待对比的源表，用于读取数据
        String selectSql = modelNodeDoc.getString("sqlCode");
        // The source query and the DELETE/UPDATE both run on this connection, so rows are removed
        // from the same database they were read from.
        String deleteConnId = modelNodeDoc.getString("deleteConnId");
        String deleteTableName = modelNodeDoc.getString("deleteTableName");
        /** 删除类型：1：目标表中不存在则删除，2：目标表中存在则删除，4：标记为软删除*/
        String deleteType = DocumentUtil.getString(modelNodeDoc, "deleteType", "1");
        // tableColumns is a JSON array of column configs; only entries whose primaryKey flag is
        // true take part in the comparison.
        String tableColumns = modelNodeDoc.getString("tableColumns");
        List<Document> sourceTableColumnsDocs = JsonUtil.jsonArray2docs(tableColumns);
        // An empty column config is rejected before any connection is opened.
        if (sourceTableColumnsDocs.size() == 0) {
            throw new Exception(nodeId + "没有配置对比字段");
        }
        HashMap<String, Document> soruceFieldConfigsUpperCase = new HashMap<>();
        for (Document doc : sourceTableColumnsDocs) {
            soruceFieldConfigsUpperCase.put(doc.getString("colId").toUpperCase(), doc);
        }
        // An existing instance of this node in the current transaction is reused so counters
        // continue; otherwise a fresh entry is created.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        // The start status is recorded and saved before any database work, so the instance shows
        // as started even if connecting fails below.
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        // 保存节点实例状态
        saveInsNodes(engine, insNode);
        String targetDbConnId = modelNodeDoc.getString("dbConnId");
        String targetTableName = modelNodeDoc.getString("tableName");

        // 每批次最多写入记录数
        int commitCount = DocumentUtil.getInteger(modelNodeDoc, "commitCount");
        // batchCheckSize is used as a modulo divisor below, so it must be non-zero.
        int batchCheckSize = DocumentUtil.getInteger(modelNodeDoc, "batchCheckSize");
        // 表名和字段名的格式化符号
        String symbol = DocumentUtil.getString(modelNodeDoc, "symbol");

        int totalReadCount;
        // 获得连接
        Connection sourceConn = ETLRdbUtil.getConnection(deleteConnId);
        Connection targetConn = null;
        HashMap<String, Document> targetTableColumnsConfig;
        try {
            //新建一个事务连接
            targetConn = ETLRdbUtil.getNewConnection(targetDbConnId);
            // 查询目标数据库字段配置
            targetTableColumnsConfig = ETLRdbMetaDataUtil.listColumnsMetaMapForWriteByTableName(targetConn, targetTableName, "");
        } catch (Exception e) {
            // If opening the target or reading its metadata fails, both connections are closed
            // here because the main try/finally has not been entered yet.
            if (targetConn != null) {
                ETLRdbUtil.closeConn(targetConn);
            }
            ETLRdbUtil.closeConn(sourceConn);
            throw e;
        }
        List<String> allPrimaryKeyFieldIds = new ArrayList<>();
        // Key columns keep their configured order and spelling, and that order fixes the column
        // order of every key predicate and its bound values.
        for (Document columnConfigDoc : sourceTableColumnsDocs) {
            String colId = columnConfigDoc.getString("colId");
            boolean primaryKey = columnConfigDoc.getBoolean("primaryKey");
            if (primaryKey) {
                allPrimaryKeyFieldIds.add(colId);
            }
        }

        // Joined key list, for example "id,code"; it becomes the select list of the existence
        // query and the lookup key for matching rows.
        String keyIds = StringUtils.join(allPrimaryKeyFieldIds, ",");

        List<Document> deleteDocs = new ArrayList<>();
        // Buffers rows read since the last batch check; it is cleared after each batch is handed
        // over.
        List<Document> readDocs = new ArrayList<>(commitCount);
        Document varDoc = getParamsVariantDoc(engine, indoc, false);
        boolean exceptionFlag = false;

        PreparedStatement sourcepstmt = null;
        ResultSet sourcers = null;
        totalReadCount = 0;
        // deleteDocs is placed in indoc before reading, so downstream nodes see whatever rows the
        // batches return.
        indoc.put(ETLConstantUtil.DATAKEY, deleteDocs);
        try {
            // 变量替换所需的参数
            int forwardSecond = DocumentUtil.getInteger(modelNodeDoc, "forwardSecond");
            String initLastEndTime = DocumentUtil.getString(modelNodeDoc, "initLastEndTime");

            // 处理变量替换逻辑
            selectSql = ETLProcessNodeCommonUtil.replaceSqlVariant(engine, selectSql, engine.getProcessId(), "process", initLastEndTime, forwardSecond, varDoc);
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "源数据读取SQL=" + selectSql);
            sourcepstmt = ETLRdbUtil.getQueryPreparedStatementConfig(sourceConn, selectSql);
            sourcers = sourcepstmt.executeQuery();
            // Example with batchCheckSize 3 and 7 source rows: batches are checked after rows 3
            // and 6, and the remaining row is handled after the loop.
            while (sourcers.next()) {
                // On interruption the method returns at once, but the finally block still closes
                // resources and runs the assertion; endNode is not called.
                if (Thread.currentThread().isInterrupted()) {
                    ETLProcessDebugLogUtil.log(engine, "调试", "线程被强制终止，退出数据传输.....");
                    return "0";
                }
                totalReadCount++;
                readDocs.add(ETLRdbUtil.resultSet2Doc(sourcers));
                //按配置的批次大小比对数据
                if (totalReadCount % batchCheckSize == 0) {
                    ETLProcessDebugLogUtil.log(engine, "调试", "准备对比数据量:" + totalReadCount);
                    deleteDocs.addAll(batchCheckExistDocs(engine, insNode, readDocs, targetConn, sourceConn, deleteConnId, deleteTableName, targetTableName, targetTableColumnsConfig, keyIds, symbol, deleteType, updateSetSql));
                    readDocs.clear();
                    // Saving after each batch keeps the persisted delete and update counters
                    // current while a long read is still running.
                    saveInsNodes(engine, insNode);
                }
            }
            insNode.setTotalReadCount(totalReadCount);
            // 处理剩余数据
            if (readDocs.size() > 0) {
                deleteDocs.addAll(batchCheckExistDocs(engine, insNode, readDocs, targetConn, sourceConn, deleteConnId, deleteTableName, targetTableName, targetTableColumnsConfig, keyIds, symbol, deleteType, updateSetSql));
                readDocs.clear();
                saveInsNodes(engine, insNode);
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // On failure indoc is replaced by an error result with state false and an empty data
            // list, and the instance result code is set to 0.
            indoc.clear();   //异常情况下，清空数据
            indoc.put("state", false);
            indoc.put("nodeId", nodeId);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());
            insNode.setResultCode(0);
            engine.setResultMsg(e.getMessage());
        } finally {
            // Resources are closed before the assertion, and on every path, including the early
            // return on interruption.
            ETLRdbUtil.close(sourcers);
            ETLRdbUtil.closeConn(targetConn);
            ETLRdbUtil.closeConn(sourceConn);
            // 执行断言
            assertFlag = executeAssertion(engine, modelNodeDoc, insNode, indoc, exceptionFlag);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + ",成功删除数据量:" + insNode.getDeleteSuccessCount() + "," + "断言结果为:" + (assertFlag == 1 ? "成立" : "失败"));
            // 如果断言失败且配置了中断操作，立即停止后续节点
            if (assertFlag == 0 && "1".equals(assertAction)) {
                // When the flow is stopped the instance is marked ended and saved here, because
                // endNode and routing are skipped.
                insNode.setCurrentStatus("end");
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        /** 流程正常结束 */
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    /**
     * 批量查询目标表中的数据是否存在
     *
     * @param engine
     * @param insNode
     * @param readDocs
     * @param targetConn
     * @param sourceConn
     * @param conId
     * @param tableName
     * @param cleanTableName
     * @param tableColumnsConfig
     * @param keyIds
     * @param symbol
     * @param deleteType
     * @return
     * @throws Exception
     */
    private List<Document> batchCheckExistDocs(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry insNode, List<Document> readDocs, Connection targetConn, Connection sourceConn, String conId, String tableName, String cleanTableName, HashMap<String, Document> tableColumnsConfig, String keyIds, String symbol, String deleteType, String updateSetSql) throws Exception {
        // Database type decides whether blank key values are treated as NULL; see
        // getExistsSqlWhere.
        String dbType = RdbUtil.getDbType(targetConn);
        List<Document> deleteDocs = new ArrayList<>();
        String key;
        // Builds one existence query for the whole batch; for two rows keyed by id it becomes
        // "select id from T where (id=?) or (id=?)" with the table name formatted by symbol.
        StringBuilder sql = new StringBuilder("select ").append(keyIds).append(" from ").append(ETLRdbUtil.formatBySymbol(cleanTableName, symbol)).append(" where ");
        StringBuilder sqlWhere = new StringBuilder();
        List<Object> selectParams = new ArrayList<>();
        int i = 0;
        for (Document readDoc : readDocs) {
            String selectWhereSql = getExistsSqlWhere(dbType, tableColumnsConfig, readDoc, keyIds, symbol);
            selectParams.addAll(getExistsSqlParams(dbType, tableColumnsConfig, readDoc, keyIds));
            if (i == 0) {
                sqlWhere.append(selectWhereSql);
                i = 1;
            } else {
                sqlWhere.append(" or ").append(selectWhereSql);
            }
        }
        sql.append(sqlWhere);
        Set<String> targetExistValueCode = new HashSet<>();
        // Runs on the target connection with values bound in the same row order the OR terms were
        // appended.
        List<Document> existDocs = listDocs(targetConn, sql.toString(), selectParams);
        for (Document existDoc : existDocs) {
            // Matching uses a string built from the key columns ignoring case, so source and
            // target rows compare equal even when column name case differs.
            key = DocumentUtil.getStringByKeysIgnoreCase(existDoc, keyIds);
            targetExistValueCode.add(key);
        }
        String sourceValueCode;
        for (Document readDoc : readDocs) {
            sourceValueCode = DocumentUtil.getStringByKeysIgnoreCase(readDoc, keyIds);
            // With deleteType "2" rows found in the target are collected; with any other type rows
            // missing from the target are collected.
            if (targetExistValueCode.contains(sourceValueCode)) {
                if (deleteType.equals("2")) {
                    deleteDocs.add(readDoc);
                }
            } else {
                if (deleteType.equals("2")) {
                    continue;
                }
                deleteDocs.add(readDoc);
            }
        }
        targetExistValueCode.clear();
        //删除的数据量
        int deleteCommitCount = deleteDocs.size();
        ETLProcessDebugLogUtil.log(engine, "调试", "对比结果需要从(" + conId + "." + tableName + ")表中删除的数据量为:" + deleteCommitCount);
        // 批量删除数据
        if (deleteCommitCount > 0 && (deleteType.equals("1") || deleteType.equals("2"))) {
            // All selected rows go into one DELETE whose WHERE ORs the per-row key predicates,
            // reusing the same builders as the existence query.
            StringBuilder deleteSql = new StringBuilder().append("delete from ").append(ETLRdbUtil.formatBySymbol(tableName, symbol)).append(" where ");
            StringBuilder deleteSqlWhere = new StringBuilder();
            List<Object> deleteParams = new ArrayList<>();
            int i_ = 0;
            int deleteCount = 0;
            for (Document delDoc : deleteDocs) {
                String selectWhereSql = getExistsSqlWhere(dbType, tableColumnsConfig, delDoc, keyIds, symbol);
                deleteParams.addAll(getExistsSqlParams(dbType, tableColumnsConfig, delDoc, keyIds));
                if (i_ == 0) {
                    deleteSqlWhere.append(selectWhereSql);
                    i_ = 1;
                } else {
                    deleteSqlWhere.append(" or ").append(selectWhereSql);
                }
                deleteCount++;
            }
            deleteSql.append(deleteSqlWhere);
            // The statement runs on the delete connection, not the target one.
            executeUpdate(sourceConn, deleteSql.toString(), deleteParams);
            // The list is cleared after execution, so a batch that was deleted adds no rows to the
            // caller's data list.
            deleteDocs.clear();
            // The success counter adds the number of selected rows rather than the affected-row
            // count returned by executeUpdate.
            insNode.setDeleteSuccessCount(deleteCommitCount + insNode.getDeleteSuccessCount());
            ETLProcessDebugLogUtil.log(engine, "调试", "删除数据量:" + deleteCount);
        } else if (deleteCommitCount > 0 && deleteType.equals("4")) {
            //4：标记为软删除，执行配置的更新语句
            StringBuilder updateSql = new StringBuilder().append("update ").append(ETLRdbUtil.formatBySymbol(tableName, symbol)).append(" ").append(updateSetSql).append(" where ");
            StringBuilder updateSqlWheres = new StringBuilder();
            List<Object> updateParams = new ArrayList<>();
            int i_ = 0;
            int deleteCount = 0;
            for (Document delDoc : deleteDocs) {
                String updateWhereSql = getExistsSqlWhere(dbType, tableColumnsConfig, delDoc, keyIds, symbol);
                updateParams.addAll(getExistsSqlParams(dbType, tableColumnsConfig, delDoc, keyIds));
                if (i_ == 0) {
                    updateSqlWheres.append(updateWhereSql);
                    i_ = 1;
                } else {
                    updateSqlWheres.append(" or ").append(updateWhereSql);
                }
                deleteCount++;
            }
            updateSql.append(updateSqlWheres);
            deleteDocs.clear();
            executeUpdate(sourceConn, updateSql.toString(), updateParams);
            // Soft deletes count toward the update counter, not the delete counter.
            insNode.setUpdateSuccessCount(deleteCommitCount + insNode.getUpdateSuccessCount());
            ETLProcessDebugLogUtil.log(engine, "调试", "已标记为软删除的数据量:" + deleteCount);
        }
        // Each batch's selected-row count is appended, including zero when nothing matched.
        insNode.addWriteCountDetails(deleteCommitCount);
        return deleteDocs;
    }

    /**
     * 构建一个查询SQL语句的where条件sql片段
     *
     * @param dbType             数据库类型，oracle下空字符串按null处理
     * @param tableColumnsConfig 表字段配置信息
     * @param readDoc            数据行
     * @param keyIds             逗号分隔的主键字段
     * @return
     */
    private String getExistsSqlWhere(String dbType, HashMap<String, Document> tableColumnsConfig, Document readDoc, String keyIds, String symbol) throws Exception {
        // Produces one parenthesised AND of key predicates for a row; for keys "id,code" and a row
        // with CODE null it gives "(id=? and code is null )".
        StringBuilder sql = new StringBuilder();
        //主键字段列表
        String[] keyIdsUpperCaseArray = keyIds.toUpperCase().split(",");
        // The split keeps the configured spelling for the SQL column names, while the upper-cased
        // array is used to read values.
        String[] keyIdsLowerCaseArray = keyIds.split(",");
        StringBuilder sqlWhere = new StringBuilder();
        // 首先将文档中的所有字段转换为大写，以防因为大小写问题导致取值失败
        Document upperReadDoc = DocumentUtil.documentFieldsToUpperCase(readDoc);
        int i = 0;
        String keyValue;
        String keyIdLowerCase;
        for (String keyFieldIdUpperCase : keyIdsUpperCaseArray) {
            keyIdLowerCase = keyIdsLowerCaseArray[i];
            keyValue = DocumentUtil.getString(upperReadDoc, keyFieldIdUpperCase);
            if (sqlWhere.length() > 0) {
                sqlWhere.append(" and ");
            }
            //如果主键值为null，则直接采用is null
            if (upperReadDoc.get(keyFieldIdUpperCase) == null || (dbType.equals("oracle") && StringUtils.isBlank(keyValue))) {
                sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append(" is null ");
                i++;
                continue;
            }
            // 值通过参数绑定传入
            sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append("=?");
            i++;
        }
        sql.append("(").append(sqlWhere).append(")");
        return sql.toString();
    }

    /**
     * Must skip exactly the keys that getExistsSqlWhere rendered as "is null", so the number and
     * order of values match the placeholders.
     */
    private List<Object> getExistsSqlParams(String dbType, HashMap<String, Document> tableColumnsConfig, Document readDoc, String keyIds) throws Exception {
        List<Object> sqlParams = new ArrayList<>();
        Document upperReadDoc = DocumentUtil.documentFieldsToUpperCase(readDoc);
        for (String keyFieldIdUpperCase : keyIds.toUpperCase().split(",")) {
            String keyValue = DocumentUtil.getString(upperReadDoc, keyFieldIdUpperCase);
            if (upperReadDoc.get(keyFieldIdUpperCase) == null || (dbType.equals("oracle") && StringUtils.isBlank(keyValue))) {
                continue;
            }
            //通过数据库寻找对应字段的类型
            int columnType = tableColumnsConfig.get(keyFieldIdUpperCase).getInteger("colType");
            if (ETLRdbUtil.isNumericType(columnType)) {
                // Numeric columns are bound as BigDecimal parsed from the trimmed string, for
                // example " 42 " becomes 42; a non-numeric value throws NumberFormatException and
                // fails the node.
                sqlParams.add(new BigDecimal(keyValue.trim()));
            } else {
                sqlParams.add(keyValue);
            }
        }
        return sqlParams;
    }

    /**
     * Binds values by 1-based position in list order and converts each result row to a Document;
     * statement and result set are closed by try-with-resources.
     */
    private List<Document> listDocs(Connection conn, String sql, List<Object> sqlParams) throws Exception {
        List<Document> docs = new ArrayList<>();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            for (int n = 0; n < sqlParams.size(); n++) {
                pstmt.setObject(n + 1, sqlParams.get(n));
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    docs.add(ETLRdbUtil.resultSet2Doc(rs));
                }
            }
        }
        return docs;
    }

    /**
     * Same positional binding as listDocs; returns the affected-row count.
     */
    private int executeUpdate(Connection conn, String sql, List<Object> sqlParams) throws Exception {
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            for (int n = 0; n < sqlParams.size(); n++) {
                pstmt.setObject(n + 1, sqlParams.get(n));
            }
            return pstmt.executeUpdate();
        }
    }

    /**
     * Runs the base end handling, saves the final instance state, then asks the engine to route to
     * the next node with the assertion result.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }

    /**
     * 执行断言
     *
     * @param engine        引擎
     * @param modelNodeDoc  模型文件
     * @param insNode       执行的实例文件
     * @param indoc         输入数据
     * @param exceptionFlag 异常标记
     * @return 断言结果
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        // With exceptionAssert "0" any exception fails the assertion without running the rule
        // code.
        if (exceptionAssert.equals("0") && exceptionFlag) {
            return 0;
        }
        String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");
        if (StringUtils.isNotBlank(assertCode)) {
            // The rule result must be an integer string, 1 meaning success; anything non-numeric
            // throws NumberFormatException.
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
            return Integer.parseInt(result);
        } else {
            // Without assertion code the assertion passes.
            return 1;
        }
    }

}
