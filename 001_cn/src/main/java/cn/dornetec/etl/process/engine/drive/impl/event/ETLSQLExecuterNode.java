/*
 * Runs configured SQL against a node's database connection as one step of an ETL process flow. The
 * rows to process are either the input document once (executerType "1") or the engine's data rows,
 * filtered by filtersTableColumns under and/or logic. Each row then receives missing keys from the
 * global variables and from indoc. methodType chooses a query mode (replace the data, append to
 * each row, or load into variables) or a modification mode, and counts are recorded on the node
 * instance and in indoc. After the assertion, the node either stops the flow with "0" or goes
 * through endNode, which saves the instance and routes to the next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.event;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.etl.process.engine.utils.ComputeUtil;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",beanId = "etl.drive.sqlExecuterNode", beanName = "执行SQL语句", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLSQLExecuterNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String dbConnId = modelNodeDoc.getString("dbConnId");
        String sqlCode = modelNodeDoc.getString("sqlCode");
        String executerType = modelNodeDoc.getString("executerType");
        String assertAction = modelNodeDoc.getString("assertAction");
        String methodType = modelNodeDoc.getString("methodType");
        String filtersTableColumns = DocumentUtil.getString(modelNodeDoc, "filtersTableColumns", "[]");
        // Filters combine with AND when andFlag is "and" or missing, and with OR for any other
        // value.
        boolean andFlag = DocumentUtil.getString(modelNodeDoc, "andFlag", "and").equals("and");
        // The connection is opened before the sqlCode check, so it is obtained even when no SQL
        // runs.
        Connection conn = ETLProcessNodeCommonUtil.getNodeConnection(engine, indoc, modelNodeDoc, dbConnId);
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) insNode = new ETLProcessNodeInstanceEntry();
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        List<Document> dataDocs = engine.getData(indoc);
        List<Document> executeDataDocs = new ArrayList<>();

        // 如果是执行一次的话，则只需处理一次,不需要循环处理
        //否则，迭代所有数据行
        /*
          1.执行一次
         */
        if (executerType.equals("1")) {
            // In run-once mode the input document itself is the only row. The merge loop and
            // select_append below therefore write straight into indoc.
            executeDataDocs.add(indoc);
        } else {
            // The list holds references to the same Document objects as dataDocs. Removing
            // filtered rows leaves dataDocs' list unchanged, but keys added later reach those
            // shared documents.
            executeDataDocs.addAll(dataDocs);
            //循环过滤数据行
            /*
              1.处理过滤规则
             */
            List<Document> filtersColumnDocs = JsonUtil.jsonArray2docs(filtersTableColumns);
            if (filtersColumnDocs.size() > 0) {
                Iterator<Document> it = executeDataDocs.iterator();
                while (it.hasNext()) {
                    Document dataDoc = it.next();
                    boolean filtersSuccessFlag = true;
                    //and条件时，仅当所有规则都全部为1的时候，这条规则才算断言成功
                    //or条件时，仅当所有规则全部为0的时候，这条规则才能断言失败
                    filtersSuccessFlag = false;
                    // Only distinct results are kept, because the decision below needs only to
                    // know whether a "0" or a "1" appeared.
                    HashSet<String> resultFlag = new HashSet<>();
                    for (Document colDoc : filtersColumnDocs) {
                        String colId = colDoc.getString("colId");
                        String symbol = colDoc.getString("symbol");
                        String colValue = colDoc.getString("colValue");
                        String colParams = colDoc.getString("colParams");
                        String computeResult = ComputeUtil.computeSymbol(engine, modelNodeDoc, dataDoc, symbol, colId, colValue, colParams);
                        resultFlag.add(computeResult);
                        // Under OR, the first "1" is enough to keep the row, so the remaining
                        // filters are skipped.
                        if (computeResult.equals("1") && !andFlag) break;
                    }
                    // Example: results {"1","0"} drop the row under AND but keep it under OR.
                    // Under AND, a result set with no "0" at all, such as {"2"}, also keeps the
                    // row.
                    if (andFlag && !resultFlag.contains("0")) filtersSuccessFlag = true;
                    if (!andFlag && resultFlag.contains("1")) filtersSuccessFlag = true;
                    if (!filtersSuccessFlag) it.remove();
                }
            }
        }

        //增加额外的全局变量
        for (Document dataDoc : executeDataDocs) {
            // Keys the row already has always win. Global variables are copied before indoc keys,
            // so for a key in both, the global value is used. The "data" key is never copied, to
            // avoid nesting the row list inside a row.
            for (String key : engine.getGlobalVariable().keySet()) {
                if (!dataDoc.containsKey(key) && !key.equals("data")) dataDoc.put(key, engine.getGlobalVariable().get(key));
            }
            for (String key : indoc.keySet()) {
                if (!dataDoc.containsKey(key) && !key.equals("data")) dataDoc.put(key, indoc.get(key));
            }
        }

        // With blank sqlCode, no statement and no assertion run, and the node goes straight to
        // endNode with the assertFlag it was given.
        if (StringUtils.isNotBlank(sqlCode)) {
            boolean exceptionFlag = false;  //是否有异常
            int totalReadCount = 0;
            int successCount = 0;
            int failedCount = 0;
            try {
                /**
                 * 处理方法
                 */
                if (methodType.equals("select_replace")) {
                    //逐行替换sql语句中的变量，迭代执行，替换掉原输入数据，
                    // 最后写回到输入数据去
                    List<Document> readDocs = new ArrayList<>();
                    ResultSet rs = null;
                    for (Document dataDoc : executeDataDocs) {
                        // Each row's values are substituted into the SQL template, so every row
                        // issues its own query.
                        String sql = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, sqlCode, dataDoc, true);
                        try {
                            rs = ETLRdbUtil.executeQuerySql(conn, sql);
                            readDocs.addAll(ETLRdbUtil.resultSet2Docs(rs));
                        } finally {
                            if (rs != null) ETLRdbUtil.close(rs);
                        }
                    }
                    // The read count is the total of result rows across all queries. Example: 3
                    // input rows returning 2, 0 and 1 rows give 3 rows, and those replace indoc's
                    // data.
                    totalReadCount = readDocs.size();
                    successCount = totalReadCount;
                    indoc.put(ETLConstantUtil.DATAKEY, readDocs);
                    ETLDataTagsUtil.addDataSourceTags(nodeId,dbConnId,"",indoc);
                    insNode.setTotalReadCount(totalReadCount);
                } else if (methodType.equals("select_append")) {
                    //逐行替换sql语句中的变量，迭代执行，如果没有找到数据的话，就跳过；
                    // 查询结果合并到当前数据行中
                    ResultSet rs = null;
                    for (Document dataDoc : executeDataDocs) {
                        String sql = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, sqlCode, dataDoc, true);
                        try {
                            rs = ETLRdbUtil.executeQuerySql(conn, sql);
                            List<Document> rdocs = ETLRdbUtil.resultSet2Docs(rs);
                            // When a query returns several rows, later rows overwrite earlier ones
                            // key by key. When it returns no rows, the data row is left unchanged.
                            for (Document rdoc : rdocs) {
                                dataDoc.putAll(rdoc);
                            }
                        } finally {
                            if (rs != null) ETLRdbUtil.close(rs);
                        }
                    }
                    // The read count here is the number of input rows processed, not the number of
                    // matches found.
                    totalReadCount = executeDataDocs.size();
                    successCount = totalReadCount;
                    insNode.setTotalReadCount(totalReadCount);
                } else if (methodType.equals("select_variant")) {
                    //替换sql语句中的变量后执行一次，如果没有找到数据的话，就跳过；
                    // 最后写入结果文档中，不影响原有的循环数据
                    Document varDoc = new Document();
                    varDoc.putAll(indoc);
                    // Global variables are applied after indoc, so they win for keys in both. The
                    // query runs only once, whatever the number of rows.
                    varDoc.putAll(engine.getGlobalVariable());
                    String sql = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, sqlCode, varDoc, true);
                    Document rdoc = ETLRdbUtil.getDoc(conn, sql);
                    // If no row comes back, totalReadCount stays 0, which fails the assertion when
                    // readCountAssert is "0".
                    if (rdoc != null) {
                        totalReadCount = 1;
                        indoc.putAll(rdoc);
                        //将查询结果的字段内容，重新添加到全局变量中
                        for (String key : rdoc.keySet()) {
                            // Each result column is also pushed to the engine through put, so
                            // later nodes can read it.
                            engine.put(key, rdoc.get(key));
                        }
                    }
                } else if (methodType.equals("insert")) {
                    //插入数据库，单条语句
                    for (Document dataDoc : executeDataDocs) {
                        String sql = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, sqlCode, dataDoc, true);
                        int x = ETLRdbUtil.executeUpdateSql(conn, sql);
                        // Only a positive affected-row count counts as success. A statement that
                        // affects no rows is recorded as a failure.
                        if (x > 0){
                            insNode.addInsertSuccessCount();
                            successCount++;
                        }else {
                            insNode.addInsertFailedCount();
                            failedCount++;
                        }
                    }
                } else if (methodType.equals("insert_batch")) {
                    //插入数据库,此处采用一次性批量处理
                    int x = ETLRdbUtil.batchInsert(engine, conn, sqlCode, executeDataDocs, 30000);
                    // x is used as the success count. A result of 0 or below records a single
                    // failure, however many rows were sent.
                    if (x > 0){
                        insNode.setLastInsertSuccessCount(x);
                        insNode.setInsertSuccessCount(x);
                        successCount = x;
                    }else {
                        insNode.addInsertFailedCount();
                        failedCount++;
                    }
                } else if (methodType.equals("update")) {
                    //更新数据库，单条语句
                    for (Document dataDoc : executeDataDocs) {
                        String sql = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, sqlCode, dataDoc, true);
                        int x = ETLRdbUtil.executeUpdateSql(conn, sql) ;
                        if (x > 0){
                            insNode.addUpdateSuccessCount();
                            successCount++;
                        }else {
                            insNode.addUpdateFailedCount();
                            failedCount++;
                        }
                    }
                } else if (methodType.equals("update_batch")) {
                    //更新数据库,此处采用一次性批量处理
                    int x = ETLRdbUtil.batchInsert(engine, conn, sqlCode, executeDataDocs, 30000);
                    if (x > 0){
                        insNode.setUpdateSuccessCount(x);
                        insNode.setLastUpdateSuccessCount(x);
                        successCount = x;
                    }else {
                        insNode.addUpdateFailedCount();
                        failedCount++;
                    }
                } else if (methodType.equals("delete")) {
                    //删除数据库，单条语句
                    for (Document dataDoc : executeDataDocs) {
                        String sql = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, sqlCode, dataDoc, true);
                        int x = ETLRdbUtil.executeUpdateSql(conn, sql);
                        if (x > 0){
                            insNode.addDeleteSuccessCount();
                            successCount++;
                        }else {
                            insNode.addDeleteFailedCount();
                            failedCount++;
                        }
                    }
                }else if(methodType.equals("batchsql")){
                    //利用insert into, update, delete处理数据库，执行分号分割的语句
                    for (Document dataDoc : executeDataDocs) {
                        String sql = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, sqlCode, dataDoc, true);
                        //分割成数组，批量执行
                        List<String> sqls = CommonUtil.splitAsList(sql,";");
                        int[] counts = ETLRdbUtil.executeBatchUpdateSql(conn,sqls);
                        // The per-statement counts are added to the update totals, but
                        // successCount and failedCount stay 0 in this mode.
                        for(int x : counts){
                            insNode.setUpdateSuccessCount(insNode.getUpdateSuccessCount()+x);
                            insNode.setLastUpdateSuccessCount(insNode.getLastUpdateSuccessCount()+x);
                        }
                    }
                }else if(methodType.equals("eachsql")){
                    //利用insert into, update, delete处理数据库，执行分号分割的语句
                    for (Document dataDoc : executeDataDocs) {
                        String sql = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, sqlCode, dataDoc, true);
                        //分割成数组，逐条执行
                        List<String> sqls = CommonUtil.splitAsList(sql,";");
                        for(String eachSql : sqls){
                            // Each statement is logged before it runs, so the last logged
                            // statement shows where a failure happened.
                            ETLProcessDebugLogUtil.log(engine, "调试", "准备执行SQL语句:" + eachSql);
                            int x = ETLRdbUtil.executeUpdateSql(conn, eachSql);
                            // Counts are added with no success check, so statements affecting 0
                            // rows leave the totals unchanged. successCount is not touched.
                            insNode.setUpdateSuccessCount(insNode.getUpdateSuccessCount()+x);
                            insNode.setLastUpdateSuccessCount(insNode.getLastUpdateSuccessCount()+x);
                        }
                    }
                }
            } catch (Exception e) {
                ExceptionUtil.log(e);
                exceptionFlag = true;
                // The local indoc is replaced with a new error document rather than cleared. The
                // caller's document is left as it was, and the assertion and endNode then receive
                // the new one.
                indoc = new Document();
                indoc.put("state", false);
                indoc.put("errcode", 500);
                indoc.put("msg", e.getMessage());
                indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
            } finally {
                // totalReadCount is set only by the select modes. For all modification modes it is
                // 0, so readCountAssert "0" makes them fail.
                assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag, totalReadCount);
                insNode.setAssertResult(assertFlag);
                engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
                // The counts are written even on the error document, so the next node always finds
                // successCount and failedCount.
                indoc.put("successCount",successCount);
                indoc.put("failedCount",failedCount);
                ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + ",影响行数:" + successCount + ",断言结果为:" + (assertFlag == 1 ? "成立" : "失败"));
                // Returning from the finally block stops the flow without calling endNode.
                if (assertFlag == 0 && "1".equals(assertAction)) {
                    saveInsNodes(engine, insNode);
                    engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                    return "0";
                }
            }
        }
        return this.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        // Unlike the Kettle node, this always routes onward. gotoNextNodeFlag is only passed to
        // the parent.
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }


    /**
     * 初始化断言结果
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag, int totalReadCount) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        String readCountAssert = DocumentUtil.getString(modelNodeDoc, "readCountAssert");
        // The checks run in a fixed order: an exception first, then an empty read, then the custom
        // code. Each of the first two returns 0 before the script is consulted.
        if (exceptionAssert.equals("0") && exceptionFlag) return 0;
        if (readCountAssert.equals("0") && totalReadCount == 0) return 0;

        //执行自定义断言
        String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");
        if (StringUtils.isNotBlank(assertCode)) {
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
            // The script result must parse as an integer, or NumberFormatException propagates out
            // of startNode's finally block.
            return Integer.parseInt(result);
        } else {
            return 1;
        }
    }


}
