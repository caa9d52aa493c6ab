/*
 * Copies the rows of a configured source query into a target table, as one node of an ETL process.
 * startNode loads or creates this node's instance record. readAndWriteData then runs the SELECT on
 * the source connection and matches each row to the target column list by case-insensitive column
 * id. Values can be changed through formatValue, and rows are inserted in JDBC batches on a
 * separate target connection. executeAssertion then computes a 0/1 result that is stored on the
 * instance record and the engine, and the returned "0" or "1" decides whether endNode routes to
 * the next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.dbsync;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "etl.drive.sgingleTableCopyNode", beanName = "单表快速插入到目标表中", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLSgingleTableCopyNode extends AbsETLBaseNodeDrive {
    /**
     * The string returned by readAndWriteData picks the branch: "0" saves the instance record and
     * returns "0" without routing onward, and any other value goes through endNode. The assertion
     * result is reread from insNode because readAndWriteData stores it there, so the assertFlag
     * argument is replaced before routing.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        // The instance record is looked up by the engine's transaction id and this node's pNodeId;
        // a new empty entry is used when none exists yet.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        String r = readAndWriteData(engine, modelNodeDoc, indoc, insNode, assertFlag);
        assertFlag = insNode.getAssertResult();
        if (r.equals("0")) {
            saveInsNodes(engine, insNode);
            return "0";
        } else {
            return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
        }
    }

    /**
     * 从源数据库里读取数据，然后将数据写入到目标数据库里
     */
    public String readAndWriteData(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, ETLProcessNodeInstanceEntry insNode, int assertFlag) throws Exception {
        // Returns "1" when the flow may continue, even after a caught failure. Returns "0" when
        // the thread was interrupted or the assertion failed with assertAction "1". Both column
        // configs must be non-empty JSON arrays, or it throws before any connection is opened.
        Document varDoc = getParamsVariantDoc(engine, indoc, false);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String sourceDbConnId = modelNodeDoc.getString("dbConnId");
        String selectSql = modelNodeDoc.getString("sqlCode");
        String assertAction = modelNodeDoc.getString("assertAction");
        String sourceTableColumns = modelNodeDoc.getString("tableColumns");
        List<Document> sourceTableColumnsDocs = JsonUtil.jsonArray2docs(sourceTableColumns);
        if (sourceTableColumnsDocs.size() == 0) {
            throw new Exception(nodeId + "源表没有配置字段");
        }
        // Source configs are keyed by upper-cased colId so target columns match regardless of
        // case; two configs that differ only in case leave the later one.
        HashMap<String, Document> soruceFieldConfigsUpperCase = new HashMap<>();
        for (Document doc : sourceTableColumnsDocs) {
            soruceFieldConfigsUpperCase.put(doc.getString("colId").toUpperCase(), doc);
        }
        String targetDbConnId = modelNodeDoc.getString("targetDataSourceId");
        String targetTableName = modelNodeDoc.getString("targetTableName");
        String tableColumns_target = modelNodeDoc.getString("tableColumns_target");
        // Only the value "1" clears the target; the default "0" keeps existing rows.
        String targetDeleteAll = DocumentUtil.getString(modelNodeDoc, "targetDeleteAll", "0");
        // A commitCount of zero or less turns off intermediate commits, so all rows are executed
        // as one batch after the loop.
        int commitCount = DocumentUtil.getInteger(modelNodeDoc, "commitCount");
        String symbol = DocumentUtil.getString(modelNodeDoc, "symbol");
        String insertIntoSymbol = DocumentUtil.getString(modelNodeDoc, "insertIntoSymbol", "insert into " + targetTableName);
        List<Document> targetTableColumnsDocs = JsonUtil.jsonArray2docs(tableColumns_target);
        if (targetTableColumnsDocs.size() == 0) {
            throw new Exception(nodeId + "目标表没有配置字段");
        }
        Connection sourceConn = ETLRdbUtil.getConnection(sourceDbConnId);
        //创建新的连接对象
        Connection targetConn = ETLRdbUtil.getNewConnection(targetDbConnId);
        // Both connections are switched to manual commit. The full delete runs with an empty
        // condition and is committed by itself, so a later rollback of failed inserts does not
        // restore the deleted rows. On failure both connections are closed here, because the main
        // try/finally below has not been entered yet.
        try {
            //设置非自动提交
            targetConn.setAutoCommit(false);
            sourceConn.setAutoCommit(false);
            //设置为强制删除标识
            if (targetDeleteAll.equals("1")) {
                ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "清空目标表中的数据" + targetDbConnId + "." + targetTableName);
                ETLRdbUtil.deleteAll(targetConn, targetTableName, "");
                ETLRdbUtil.commit(targetConn);
            }
        } catch (Exception e) {
            ETLRdbUtil.closeConn(targetConn);
            ETLRdbUtil.closeConn(sourceConn);
            throw e;
        }
        //是否执行异常
        boolean exceptionFlag = false;
        String targetValuesIdsArray = "";
        String targetInsertIntoFields = "";
        List<String> allInsertFiledIdsUpperCase = new ArrayList<>();
        // Builds the column list and placeholders in target column order. For example, target
        // columns ID and Name with a double-quote symbol give: insert into T
        // ("ID","Name")values(?,?). The upper-cased ids fix the parameter index used for every
        // row.
        for (Document columnConfigDoc : targetTableColumnsDocs) {
            String colId = columnConfigDoc.getString("colId");
            //统计所有的字段(大写)
            allInsertFiledIdsUpperCase.add(colId.toUpperCase());
            //组装值占位符
            if (StringUtils.isBlank(targetValuesIdsArray)) {
                targetValuesIdsArray = "?";//第一个字段不用逗号
            } else {
                targetValuesIdsArray += ",?";//其他字段的占位符用逗号分隔;
            }
            //组装字段
            if (StringUtils.isBlank(targetInsertIntoFields)) {
                targetInsertIntoFields = symbol + colId + symbol;//第一个字段不用逗号
            } else {
                targetInsertIntoFields += "," + symbol + colId + symbol;//其他字段用逗号分隔;
            }
        }
        String targetInsertSql = insertIntoSymbol + " (" + targetInsertIntoFields + ")values(" + targetValuesIdsArray + ")";
        ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "提交数:" + commitCount + ",插入SQL=" + targetInsertSql);
        // 结果集资源
        PreparedStatement targetpstmt = null;
        PreparedStatement sourcepstmt = null;
        ResultSet sourcers = null;
        int totalReadCount = 0;
        // w counts rows added to the batch since the last commit.
        int w = 0;
        try {
            int forwardSecond = DocumentUtil.getInteger(modelNodeDoc, "forwardSecond");
            String initLastEndTime = DocumentUtil.getString(modelNodeDoc, "initLastEndTime");
            // Variables in the SELECT text are replaced using the process id, initLastEndTime,
            // forwardSecond and the parameter variables before the statement is prepared.
            selectSql = ETLProcessNodeCommonUtil.replaceSqlVariant(engine, selectSql, engine.getProcessId(), "process", initLastEndTime, forwardSecond, varDoc);
            ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "源数据读取SQL=" + selectSql);
            targetpstmt = targetConn.prepareStatement(targetInsertSql);
            sourcepstmt = ETLRdbUtil.getQueryPreparedStatementConfig(sourceConn, selectSql);
            //执行select语句得到结果集
            sourcers = sourcepstmt.executeQuery();
            // dataDoc is created once and reused for every row, so it holds the columns formatted
            // so far in this row plus any left from earlier rows.
            Document dataDoc = new Document();
            while (sourcers.next()) {
                //判断线程被中断的话，退出操作
                if (Thread.currentThread().isInterrupted()) {
                    ETLProcessDebugLogUtil.log(engine, "调试", "线程被强制终止，退出数据传输.....");
                    // Returning here skips the remaining rows and any batched rows not yet
                    // executed. The finally block still runs the assertion, and its own "0"
                    // applies if that assertion fails with assertAction "1".
                    return "0";
                }
                totalReadCount++;
                w++;
                // x is the 1-based JDBC parameter index, following the target column order.
                int x = 0;
                //根据目标表的字段槽填充内容
                for (String fieldIdUpperCase : allInsertFiledIdsUpperCase) {
                    ++x;
                    //源表中有该字段时取源表的值，否则插入空值
                    if (soruceFieldConfigsUpperCase.containsKey(fieldIdUpperCase)) {
                        Document sourceFiledConfigDoc = soruceFieldConfigsUpperCase.get(fieldIdUpperCase);
                        String colId = sourceFiledConfigDoc.getString("colId");
                        // The value is read using the source config's own colId spelling, not the
                        // upper-cased key.
                        Object sourceFieldValue = sourcers.getObject(colId);
                        sourceFieldValue = formatValue(engine, modelNodeDoc, sourceFiledConfigDoc, colId, sourceFieldValue, dataDoc);
                        targetpstmt.setObject(x, sourceFieldValue);
                    } else {
                        // A target column with no matching source config is inserted as null.
                        targetpstmt.setObject(x, null);
                    }
                }
                targetpstmt.addBatch();
                //判断是否分批提交
                if (commitCount > 0 && totalReadCount % commitCount == 0) {
                    targetpstmt.executeBatch();
                    ETLRdbUtil.commit(targetConn);
                    targetpstmt.clearBatch();
                    ETLProcessDebugLogUtil.log(engine, "调试", "已提交数据=" + totalReadCount);
                    insNode.setTotalReadCount(totalReadCount);
                    insNode.setInsertSuccessCount(totalReadCount);
                    saveInsNodes(engine, insNode);
                    w = 0;
                }
            }
            // The counts set here are saved later by endNode or by the assertion-failure branch,
            // not at this point.
            if (w > 0) {
                //提交剩余未提交的数据
                targetpstmt.executeBatch();
                ETLRdbUtil.commit(targetConn);
                targetpstmt.clearBatch();
                insNode.setTotalReadCount(totalReadCount);
                insNode.setInsertSuccessCount(totalReadCount);
                ETLProcessDebugLogUtil.log(engine, "调试", "已全部提交所有数据=" + totalReadCount);
            }
            return "1";
        } catch (Exception e) {
            ExceptionUtil.log(e);
            try {
                targetConn.rollback();
            } catch (Exception re) {
                ExceptionUtil.log(re);
            }
            exceptionFlag = true;
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("errcode", 500);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
            return "1";
        } finally {
            // 关闭资源
            //首先恢复自动提交状态为true
            sourceConn.setAutoCommit(true);
            //设置变为自动提交
            targetConn.setAutoCommit(true);
            ETLRdbUtil.close(sourcers);
            ETLRdbUtil.close(targetpstmt);
            ETLRdbUtil.close(sourcepstmt);
            ETLRdbUtil.closeConn(targetConn);
            ETLRdbUtil.closeConn(sourceConn);
            //执行断言
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag, totalReadCount);
            insNode.setAssertResult(assertFlag);
            //存储到变量集中去
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + ",读取数据量:" + totalReadCount + ",断言结果为:" + (assertFlag == 1 ? "成立" : "失败"));
            if (assertFlag == 0 && "1".equals(assertAction)) {
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
    }

    /**
     * Returns the value to insert for one source column. When ruleId, eventCode and defaultValue
     * joined together are blank, the raw value is returned as is. Otherwise the value is put in
     * dataDoc under colId. At most one of rule, event code or default is applied, in that order of
     * priority, and the result is read back from dataDoc.
     */
    private Object formatValue(IETLBaseProcessEngine engine, Document modelNodeDoc, Document sourceFieldConfigDoc, String colId, Object sourceValue, Document dataDoc) throws Exception {
        String ruleId = sourceFieldConfigDoc.getString("ruleId");
        String eventCode = sourceFieldConfigDoc.getString("eventCode");
        String ruleParams = sourceFieldConfigDoc.getString("ruleParams");
        String defaultValue = sourceFieldConfigDoc.getString("defaultValue");
        if (StringUtils.isBlank(eventCode + ruleId + defaultValue)) {
            return sourceValue;
        }
        dataDoc.put(colId, sourceValue);
        Object resultValue = "";
        if (StringUtils.isNotBlank(ruleId)) {
            // The rule's return value is not kept; whatever it leaves in dataDoc under colId is
            // returned.
            ETLProcessNodeCommonUtil.runRule(engine, modelNodeDoc, ruleId, dataDoc, colId, ruleParams);
        } else if (StringUtils.isNotBlank(eventCode)) {
            // The hash of the code text serves as the engine id, so identical code strings share
            // one id. The script's run method receives the row document, the column id, the
            // current value as a string looked up case-insensitively, and the engine; its result
            // replaces the column value.
            String engineId = String.valueOf(eventCode.hashCode());
            resultValue = DynamicCodeUtil.invoke(engineId, eventCode, "run", new Object[]{dataDoc, colId, DocumentUtil.getStringByKeysIgnoreCase(dataDoc, colId), engine});
            dataDoc.put(colId, resultValue);
        } else if (StringUtils.isNotBlank(defaultValue)) {
            // The default is used only when the current value is blank, and the literal '' sets an
            // empty string.
            String colId_value = DocumentUtil.getStringByKeysIgnoreCase(dataDoc, colId);
            if (StringUtils.isBlank(colId_value)) {
                if (defaultValue.equals("''")) {
                    dataDoc.put(colId, "");
                } else {
                    if (defaultValue.startsWith("$")) {
                        //用全局变量和当前行数据替换默认值中的变量
                        Document varDoc = new Document();
                        // Row values are added after global variables, so a row column overrides a
                        // global variable with the same name.
                        varDoc.putAll(engine.getGlobalVariable());
                        varDoc.putAll(dataDoc);
                        resultValue = ETLSystemVarintUtil.replaceStringParams(null, null, dataDoc, defaultValue, varDoc);
                    } else {
                        resultValue = defaultValue;
                    }
                    dataDoc.put(colId, resultValue);
                }
            }
        }
        return dataDoc.get(colId);
    }

    /**
     * Saves the instance record after the base class finishes, then passes the assertion result to
     * the engine's router and returns its routing string.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }

    /**
     * 检测逻辑断言成立
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag, int totalReadCount) throws Exception {
        // Checks run in order and the first decisive one wins. An exception with exceptionAssert
        // "0" gives 0, then zero rows read with readCountAssert "0" gives 0. Next, a non-blank
        // assertCode script result is parsed as an integer, and otherwise the result is 1. For
        // example, an exception with exceptionAssert "1", 10 rows read and no script yields 1.
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        String readCountAssert = DocumentUtil.getString(modelNodeDoc, "readCountAssert");
        //出现异常且配置为异常时断言不成立，返回0
        if (exceptionAssert.equals("0") && exceptionFlag) {
            return 0;
        }
        //读取到了数据条数为0的时候
        if (readCountAssert.equals("0") && totalReadCount == 0) {
            return 0;
        }
        //开始判断是否有JS逻辑断言判断特殊的处理逻辑
        String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");
        if (StringUtils.isNotBlank(assertCode)) {
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
            // Integer.parseInt throws NumberFormatException if the script returns non-numeric
            // text.
            return Integer.parseInt(result);
        }
        return 1;
    }
}
