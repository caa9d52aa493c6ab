/*
 * Copies rows from a query on a source database into a target table. Rows whose primary key
 * already exists in the target are updated, and the others are inserted. startNode marks the node
 * as started and runs readAndWriteData, which reads its settings from the node model, opens both
 * connections and can empty the target first. It then streams the result set in batches of
 * commitCount rows. Each batch is formatted, renamed by fieldIdMapping, and split into inserts and
 * updates by batchCheckExistDocs, which sends one OR-ed key query built from getExistsSqlWhere.
 * Once reading ends, the connections close and executeAssertion decides a 0/1 result, which is
 * kept on the node instance so startNode can either stop the process or route on through endNode.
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
 * @description :单表快速更新
 */

@BeanConfig(appId="etl",beanId = "etl.drive.sgingleTableUpdateNode", beanName = "单表快速更新目标表数据", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLSgingleTableUpdateNode extends AbsETLBaseNodeDrive {

    /**
     * Reuses the instance record for this transaction and node id when there is one, and otherwise
     * starts a new one. The assertion outcome travels back through insNode, because
     * readAndWriteData cannot change the caller's int.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
                            Document indoc, Document params,int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params,assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        String r = readAndWriteData(engine, modelNodeDoc, indoc,insNode,assertFlag);
        // readAndWriteData stored the assertion result on insNode in its finally block, so endNode
        // routes on that result rather than on the incoming flag.
        assertFlag=insNode.getAssertResult();
        // "0" comes from a thread interruption, or from a failed assertion when assertAction is
        // "1". The node record is saved, but no next node is routed.
        if (r.equals("0")) {//到这里说明遇到了流程终止条件
            saveInsNodes(engine, insNode);
            return "0";
        } else {
            return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
        }
    }

    /**
     * Returns "1" to continue and "0" to stop. Missing column settings or a failure while opening
     * or clearing the target are thrown to the caller. Errors during reading or writing are
     * instead caught and reported through indoc. A "0" returned from the finally block replaces
     * whatever the try or catch returned.
     */
    public String readAndWriteData(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,
                                   ETLProcessNodeInstanceEntry insNode,int assertFlag) throws Exception {
        Document varDoc = getParamsVariantDoc(engine, indoc, false);

        String nodeId = modelNodeDoc.getString("pNodeId");
        String sourceDbConnId = modelNodeDoc.getString("dbConnId");
        String selectSql = modelNodeDoc.getString("sqlCode");
        String assertAction = modelNodeDoc.getString("assertAction");
        String sourceTableColumns = modelNodeDoc.getString("tableColumns");
        List<Document> sourceTableColumnsDocs = JsonUtil.jsonArray2docs(sourceTableColumns);
        // An empty source column list stops the node before any connection is opened.
        if (sourceTableColumnsDocs.size() == 0) {
            throw new Exception(nodeId + "源表没有配置字段");
        }
        HashMap<String, Document> soruceFieldConfigsUpperCase = new HashMap<>();
        for (Document doc : sourceTableColumnsDocs) {
            soruceFieldConfigsUpperCase.put(doc.getString("colId").toUpperCase(), doc);
        }

        String targetDbConnId = modelNodeDoc.getString("targetDataSourceId");
        String targetTableName = modelNodeDoc.getString("targetTableName");

        String tableColumns_target = modelNodeDoc.getString("tableColumns_target");
        // Defaults to "0"; only "1" empties the target table before copying.
        String targetDeleteAll = DocumentUtil.getString(modelNodeDoc, "targetDeleteAll", "0");

        // Rows per batch; after each full batch the rows are written and the node record is saved.
        int commitCount = DocumentUtil.getInteger(modelNodeDoc, "commitCount");

        String symbol = DocumentUtil.getString(modelNodeDoc, "symbol");
        // Defaults to a plain insert prefix on the target table name and is passed through to
        // batchInsert.
        String insertIntoSymbol = DocumentUtil.getString(modelNodeDoc, "insertIntoSymbol", "insert into " + targetTableName);


        List<Document> targetTableColumnsDocs = JsonUtil.jsonArray2docs(tableColumns_target);

        if (targetTableColumnsDocs.size() == 0) {
            throw new Exception(nodeId + "目标表没有配置字段");
        }


        Connection sourceConn = ETLRdbUtil.getConnection(sourceDbConnId);
        Connection targetConn = null;
        String targetTableOwner = "";
        HashMap<String, Document> targetTableColumnsConfig;
        try {
            targetConn = ETLRdbUtil.getNewConnection(targetDbConnId);
            // Autocommit is off on both connections, so the deletion below becomes permanent only
            // through its explicit commit.
            targetConn.setAutoCommit(false);
            sourceConn.setAutoCommit(false);

            // Target column metadata keyed by upper-cased column name; getExistsSqlWhere reads
            // colType from it for each key column.
            targetTableColumnsConfig = ETLRdbMetaDataUtil.listColumnsMetaMapForWriteByTableName(targetConn, targetTableName, targetTableOwner);


            if (targetDeleteAll.equals("1")) {
                ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "清空目标表中的数据" + targetDbConnId + "." + targetTableName);
                ETLRdbUtil.deleteAll(targetConn, targetTableName, targetTableOwner);
                ETLRdbUtil.commit(targetConn);
            }
        } catch (Exception e) {
            // When setup fails, both connections are closed before rethrowing, and nothing has
            // been read yet.
            if (targetConn != null) {
                ETLRdbUtil.closeConn(targetConn);
            }
            ETLRdbUtil.closeConn(sourceConn);
            throw e;
        }


        boolean exceptionFlag = false;

        List<String> allInsertFiledIdsUpperCase = new ArrayList<>();
        List<String> allPrimaryKeyFieldIds = new ArrayList<>();
        // Columns with conflictMode 2 are left out of the write column list but can still be keys,
        // and key ids keep their configured case. Example: id (key), name, ts (mode 2) give write
        // list [ID, NAME] and keyIds "id".
        for (Document columnConfigDoc : targetTableColumnsDocs) {
            String colId = columnConfigDoc.getString("colId");
            boolean primaryKey = columnConfigDoc.getBoolean("primaryKey");
            int conflictMode = DocumentUtil.getInteger(columnConfigDoc, "conflictMode");
            if (conflictMode != 2) {
                allInsertFiledIdsUpperCase.add(colId.toUpperCase());
            }
            if (primaryKey) {
                allPrimaryKeyFieldIds.add(colId);
            }
        }

        String keyIds = StringUtils.join(allPrimaryKeyFieldIds, ",");

        List<Document> readDocs = new ArrayList<>(commitCount);

        // The same list is reused for every batch and is published in indoc under DATAKEY while
        // reading; it is cleared after each batch.
        indoc.put(ETLConstantUtil.DATAKEY, readDocs);


        PreparedStatement sourcepstmt = null;
        ResultSet sourcers = null;

        int totalReadCount = 0;

        try {
            int forwardSecond = DocumentUtil.getInteger(modelNodeDoc, "forwardSecond");
            String initLastEndTime = DocumentUtil.getString(modelNodeDoc, "initLastEndTime");
            // Variables in the SQL are replaced using initLastEndTime, forwardSecond and the
            // process variables before the query runs.
            selectSql = ETLProcessNodeCommonUtil.replaceSqlVariant(engine, selectSql, engine.getProcessId(), "process", initLastEndTime, forwardSecond, varDoc);

            ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "源数据读取SQL=" + selectSql);

            sourcepstmt = ETLRdbUtil.getQueryPreparedStatementConfig(sourceConn, selectSql);
            sourcers = sourcepstmt.executeQuery();

            while (sourcers.next()) {
                // Checked once per row. Rows collected since the last batch are not written, but
                // the finally block still closes connections and evaluates the assertion.
                if (Thread.currentThread().isInterrupted()) {
                    ETLProcessDebugLogUtil.log(engine, "调试", "线程被强制终止，退出数据传输.....");
                    return "0";
                }
                //读源数据库中的数据
                totalReadCount++;
                readDocs.add(ETLRdbUtil.resultSet2Doc(sourcers));
                // Example: commitCount 500 and 1200 rows flush batches at rows 500 and 1000; the
                // remaining 200 are written after the loop.
                if (totalReadCount % commitCount == 0) {
                    ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, sourceTableColumnsDocs, nodeId, readDocs, false);

                    fieldIdMapping(targetTableColumnsDocs, readDocs);

                    batchCheckExistDocs(engine, insNode, readDocs, targetConn, targetTableName, allInsertFiledIdsUpperCase, targetTableColumnsConfig, keyIds, symbol, insertIntoSymbol);

                    readDocs.clear();
                    //插入实例库节点表
                    saveInsNodes(engine, insNode);
                }


            }

            // Writes the final partial batch, which is also the only batch when fewer than
            // commitCount rows were read.
            if (readDocs.size() > 0) {
                ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, sourceTableColumnsDocs, nodeId, readDocs, false);
                fieldIdMapping(targetTableColumnsDocs, readDocs);
                batchCheckExistDocs(engine, insNode, readDocs, targetConn, targetTableName, allInsertFiledIdsUpperCase, targetTableColumnsConfig, StringUtils.join(allPrimaryKeyFieldIds, ","), symbol, insertIntoSymbol);
                readDocs.clear();
                //插入实例库节点表
                saveInsNodes(engine, insNode);
            }


            return "1";
        } catch (Exception e) {
            // The failure replaces indoc with state false, errcode 500, the message and an empty
            // data list. exceptionFlag keeps this payload from being cleared and tells the
            // assertion that the run failed.
            ExceptionUtil.log(e);
            exceptionFlag = true;
            indoc.clear();
            indoc.put("state", false);
            indoc.put("errcode", 500);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());

            return "1";
        } finally {
            if (!exceptionFlag) {
                // On success nothing is passed on in indoc; the copied rows are not forwarded.
                indoc.clear();
            }
            ETLRdbUtil.close(sourcers);
            ETLRdbUtil.closeConn(targetConn);
            ETLRdbUtil.closeConn(sourceConn);

            // Evaluated after all resources are closed, whether reading succeeded, failed or was
            // interrupted. The result is stored for startNode and for the engine.
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag, totalReadCount);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + ",读取数据量:" + totalReadCount + ",断言结果为:" + (assertFlag == 1 ? "成立" : "失败"));
            // Only when assertAction is "1" does a failed assertion stop the process; otherwise
            // routing continues with assertFlag 0.
            if (assertFlag == 0 && "1".equals(assertAction)) {//断言错误，直接终止流程
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }

    }


    /**
     * 根据字段映射配置，把原字段名按照既定规则转换为目标表字段名
     *
     * @param targetTableColumnsDocs
     * @param readDocs
     */
    private void fieldIdMapping(List<Document> targetTableColumnsDocs, List<Document> readDocs) {
        // Only target columns whose sourceColId differs from their own id, ignoring case, are
        // copied. The source key stays in the row, so the row then holds both names. Example:
        // target CUST_NO with sourceColId custId gives each row CUST_NO set to the value under
        // custId, looked up with the exact case configured.
        HashMap<String, String> mappingConfigs = new HashMap<>();
        boolean mappingFlag = false;
        for (Document columnConfigDoc : targetTableColumnsDocs) {
            String targetColId = columnConfigDoc.getString("colId");
            String sourceColId = columnConfigDoc.getString("sourceColId");
            if (StringUtils.isNotBlank(sourceColId)) {
                if (!targetColId.equalsIgnoreCase(sourceColId)) {
                    mappingFlag = true;
                    mappingConfigs.put(targetColId, sourceColId);
                }
            }
        }
        // With no renames configured the rows are left untouched.
        if (!mappingFlag) {
            return;
        } else {
            for (Document readDoc : readDocs) {
                for (String key : mappingConfigs.keySet()) {
                    String targetColId = key;
                    String sourceColId = mappingConfigs.get(key);
                    readDoc.put(targetColId, readDoc.get(sourceColId));
                }
            }
        }
    }

    /**
     * Builds one query selecting the key columns, with one condition per row joined by OR.
     * Example: keyIds "id" and numeric ids 1 and 2 give "select id from T where (id=1) or (id=2)".
     * Rows whose key string appears in the result become updates, and the rest become inserts.
     */
    private void batchCheckExistDocs(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry insNode, List<Document> readDocs, Connection targetConn, String targetTableName, List<String> processNodeColumnsConfig, HashMap<String, Document> tableColumnsConfig, String keyIds, String symbol, String insertIntoSymbol) throws Exception {
        String dbType = RdbUtil.getDbType(targetConn);
        List<Document> insertDocs = new ArrayList<>();
        List<Document> updateDocs = new ArrayList<>();
        StringBuilder sql = new StringBuilder().append("select ").append(keyIds).append(" from ").append(ETLRdbUtil.formatBySymbol(targetTableName, symbol)).append(" where ");

        StringBuilder sqlWhere = new StringBuilder();
        int i = 0;
        for (Document readDoc : readDocs) {
            String selectWhereSql = getExistsSqlWhere(dbType, tableColumnsConfig, readDoc, keyIds, symbol);
            if (i == 0) {
                sqlWhere.append(selectWhereSql);
                i = 1;
            } else {
                sqlWhere.append(" or ").append(selectWhereSql);
            }
        }

        sql.append(sqlWhere);
        Set<String> existValueCode = new HashSet<>();
        List<Document> existDocs = RdbUtil.listDocs(targetConn, sql.toString());
        for (Document existDoc : existDocs) {
            // Target rows and read rows are reduced to key strings by the same call on the same
            // keyIds, so a match depends on both producing identical text. Rows in one batch that
            // share a key all go the same way.
            existValueCode.add(DocumentUtil.getStringByKeysIgnoreCase(existDoc, keyIds));
        }
        for (Document readDoc : readDocs) {
            String sourceValueCode = DocumentUtil.getStringByKeysIgnoreCase(readDoc, keyIds);
            if (existValueCode.contains(sourceValueCode)) {
                updateDocs.add(readDoc);
            } else {
                insertDocs.add(readDoc);
            }
        }

        existValueCode.clear();

        int insertCommitCount = insertDocs.size();
        int updateCommitCount = updateDocs.size();

        ETLProcessDebugLogUtil.log(engine, "调试", "需要插入的数据量:" + insertCommitCount + ",需要更新的数据量:" + updateCommitCount);

        if (insertCommitCount > 0) {
            //批量插入
            ETLRdbUtil.batchInsert(engine, targetConn, targetTableName, insertDocs, insertCommitCount, processNodeColumnsConfig, tableColumnsConfig, symbol, true, insertIntoSymbol);
            insertDocs.clear();

            // insNode lives across batches, so the insert and update counts add up over the whole
            // run.
            insNode.setInsertSuccessCount((insertCommitCount + insNode.getInsertSuccessCount()));
        }

        if (updateCommitCount > 0) {
            //批量更新
            ETLRdbUtil.batchUpdate(engine, targetConn, targetTableName, updateDocs, updateCommitCount, keyIds, processNodeColumnsConfig, tableColumnsConfig, symbol, true);
            updateDocs.clear();

            insNode.setUpdateSuccessCount((updateCommitCount + insNode.getUpdateSuccessCount()));
        }

        // Records the full batch size, inserts and updates together.
        insNode.addWriteCountDetails(readDocs.size());
    }

    /**
     * Returns one parenthesised AND condition for a single row's keys. The upper-cased names look
     * up the value in an upper-cased copy of the row and in the column metadata. The original-case
     * names are written into the SQL. Both arrays come from splitting the same string, so their
     * indexes align.
     */
    private String getExistsSqlWhere(String dbType, HashMap<String, Document> tableColumnsConfig, Document readDoc, String keyIds, String symbol) throws Exception {
        StringBuilder sql = new StringBuilder();

        String[] keyIdsUpperCaseArray = keyIds.toUpperCase().split(",");
        String[] keyIdsLowerCaseArray = keyIds.split(",");

        //拼接按主键判断记录是否存在的查询条件
        StringBuilder sqlWhere = new StringBuilder();

        Document upperReadDoc = DocumentUtil.documentFieldsToUpperCase(readDoc);

        int i = 0;
        for (String keyFieldIdUpperCase : keyIdsUpperCaseArray) {
            String keyIdLowerCase = keyIdsLowerCaseArray[i];
            String keyValue = DocumentUtil.getString(upperReadDoc, keyFieldIdUpperCase);

            if (sqlWhere.length() > 0) {
                sqlWhere.append(" and ");
            }

            // A missing value, or a blank one on Oracle (where empty strings are stored as null),
            // becomes an "is null" test instead of an equality.
            if (upperReadDoc.get(keyFieldIdUpperCase) == null || (dbType.equals("oracle") && StringUtils.isBlank(keyValue))) {
                sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append(" is null ");
            } else {
                keyValue = RdbUtil.formatSqlValue(keyValue);
                // The metadata must hold each key column under its upper-cased name, because
                // colType is read from that entry.
                Document fieldConfigDoc = tableColumnsConfig.get(keyFieldIdUpperCase);
                int columnType = fieldConfigDoc.getInteger("colType");
                // Numeric columns compare unquoted and others quoted. Example: varchar key CODE
                // with value A1 gives CODE='A1'.
                if (ETLRdbUtil.isNumericType(columnType)) {
                    sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append("=").append(keyValue);
                } else {
                    sqlWhere.append(ETLRdbUtil.formatBySymbol(keyIdLowerCase, symbol)).append("='").append(keyValue).append("'");
                }
            }
            i++;
        }

        // The parentheses keep each row's AND group intact when the caller joins rows with OR.
        // Example for two keys: (a=1 and b='x').
        sql.append("(").append(sqlWhere).append(")");
        return sql.toString();
    }

    /**
     * After the base bookkeeping, saves the node record and returns whatever the engine's router
     * returns for the given assertion flag.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
                          ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,gotoNextNodeFlag);

        saveInsNodes(engine, insNode);

        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }


    //执行断言
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag, int totalReadCount) throws Exception {
        int assertResult = 1;
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");//取出断言配置项
        String readCountAssert = DocumentUtil.getString(modelNodeDoc, "readCountAssert");
        if (exceptionAssert.equals("0") && exceptionFlag) {
            return 0;
        } else if (readCountAssert.equals("0") && totalReadCount == 0) {
            return 0;
        }

        String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");
        if (StringUtils.isNotBlank(assertCode)) {
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
            return Integer.parseInt(result);
        } else {
            return assertResult;
        }
    }

}
