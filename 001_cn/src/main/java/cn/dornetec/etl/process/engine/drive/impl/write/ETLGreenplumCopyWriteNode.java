/*
 * Loads a batch of input records into a Greenplum table in one COPY FROM STDIN call, sending them
 * as CSV text. startNode reads the node settings, opens or reuses a connection, and can switch
 * schema, create the table or empty it first. It then builds the whole CSV payload in memory,
 * applying each column's rule or default value to the input documents as it goes, and streams the
 * payload through CopyManager.copyIn. The node-instance record is saved at start and after a
 * successful copy. On failure the input document is replaced by a failure document, and the
 * assertion result and assertAction decide whether the flow stops here or routes on through
 * endNode.
 */
package cn.dornetec.etl.process.engine.drive.impl.write;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.dataquality.translog.service.ETLProcessDataTransLogUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import com.aliyun.openservices.shade.com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Registered as a hot-mode singleton, so one instance serves every run and per-run values must
 * stay in local variables, as startNode keeps them.
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.greenplumCopyWriteNode", beanName = "Greenplum批量输出数据", beanType = "Service",
        autowired = true, singleton = true, hotMode = true)
public class ETLGreenplumCopyWriteNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,
                            int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String assertAction = modelNodeDoc.getString("assertAction");
        // Every record from the engine is loaded in a single COPY, after optional truncation to
        // maxWriteNum.
        List<Document> indocs = engine.getData(indoc);
        //设置变量
        String createTableFlag = DocumentUtil.getString(modelNodeDoc, "createTableFlag", "0");
        int maxWriteNum = DocumentUtil.getInteger(modelNodeDoc, "maxWriteNum");
        int segment_reject_limit = DocumentUtil.getInteger(modelNodeDoc, "segment_reject_limit");
        String dbConnId = modelNodeDoc.getString("dbConnId");
        String tableName = modelNodeDoc.getString("tableName");
        String tableColumns = DocumentUtil.getString(modelNodeDoc, "tableColumns", "[]");
        List<Document> nodeColumnConfigDocs = JsonUtil.jsonArray2docs(tableColumns);
        String targetDeleteAll = DocumentUtil.getString(modelNodeDoc, "targetDeleteAll", "0");
        String schemaUserId = modelNodeDoc.getString("schemaUserId");
        // clearDataFlag equal to "1" skips the transfer logs and empties the record list in the
        // finally block.
        boolean clearDocsFlag = DocumentUtil.getString(modelNodeDoc, "clearDataFlag").equals("1");
        // Any value other than "true" leaves the connection open after the node finishes.
        boolean closeConnection = DocumentUtil.getString(modelNodeDoc, "closeConnection", "true").equals("true");
        // An existing instance record for this transaction is reused, so its endTime tells whether
        // the node has already finished once before.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        saveInsNodes(engine, insNode);
        boolean exceptionFlag = false;
        Connection conn = null;
        //分隔符
        String csvSymbol = ",";
        try {
            ETLProcessDebugLogUtil.log(engine, "调试", "提示:" + nodeId + "准备传输符合条件的(" + indocs.size() + ")条数据到(" + tableName + ")表中!");
            // The schema switch and table creation run on this same connection before any data is
            // sent.
            conn = ETLProcessNodeCommonUtil.getNodeConnection(engine, indoc, modelNodeDoc, dbConnId);
            if (StringUtils.isNotBlank(schemaUserId)) {
                ETLRdbUtil.changeSchema(conn, schemaUserId);
            }
            // Checked before table creation or truncation, so a node with no columns configured
            // fails without touching the target table.
            if (nodeColumnConfigDocs.isEmpty()) {
                throw new Exception("错误:输出节点(" + nodeId + ")没有配置输出字段!");
            }
            //获取列名List
            List<String> columnNameList = getColumnNameList(nodeColumnConfigDocs);
            //如果表不存在则创建表
            if (createTableFlag.equals("1")) {
                String createResult = ETLRdbMetaDataUtil.createTable(engine, conn, schemaUserId, tableName, nodeColumnConfigDocs);
                // Only the results "1" and "0" from createTable let the node continue; any other
                // result aborts the node.
                if (!(createResult.equals("1") || createResult.equals("0"))) {
                    throw new Exception("数据库表(" + tableName + ")创建失败,流程退出执行!");
                }
            }
            //如果输入的记录数大于最大输入记录数，只取前面的最大输入记录数部分
            if (maxWriteNum > 0 && maxWriteNum < indocs.size()) {
                // subList is a view of the engine's list, so clearing it later removes only these
                // first maxWriteNum items from the backing list.
                indocs = indocs.subList(0, maxWriteNum);
            }
            //清空目标表中的数据(0:不清空数据;1:启动时清空一次数据;2:每次执行都清空数据)
            if ((targetDeleteAll.equals("1") && StringUtils.isBlank(insNode.getEndTime())) || targetDeleteAll.equals("2")) {
                // Mode "1" empties the table only while the instance has no endTime, which is the
                // first completed run. Mode "2" empties it on every run. Mode "0" never empties
                // it.
                ETLProcessDebugLogUtil.log(engine, "调试", nodeId + "清空目标表中的数据(" + (targetDeleteAll.equals("1") ? "第一次启动" : "每次执行") + "):" + dbConnId + "." + tableName);
                ETLRdbUtil.deleteAll(conn, tableName, "");
            }
            if (!indocs.isEmpty()) {
                StringBuilder dataStr = new StringBuilder();
                //先构造字段名
                dataStr.append(StringUtils.join(columnNameList, csvSymbol));
                // The first line lists the column names, and the HEADER option in the COPY
                // statement makes the server skip it.
                dataStr.append("\n");
                // Reused for every default-value lookup and cleared before each use, so no values
                // carry over from one record to the next.
                Document varDoc = new Document();
                for (Document dataInDoc : indocs) {
                    // Columns are written in configuration order, which is the same order as the
                    // COPY column list, so the fields line up by position.
                    for (int i = 0; i < nodeColumnConfigDocs.size(); i++) {
                        Document colDocItem = nodeColumnConfigDocs.get(i);
                        String colId = colDocItem.getString("colId");
                        String ruleId = colDocItem.getString("ruleId");
                        Object ruleParamsObj = DocumentUtil.getString(colDocItem, "ruleParams");
                        //规则参数
                        String ruleParams = "";
                        if (ruleParamsObj instanceof Document) {
                            ruleParams = DocumentUtil.doc2Json((Document) ruleParamsObj);
                        } else {
                            ruleParams = Objects.nonNull(ruleParamsObj) ? ruleParamsObj.toString() : ruleParams;
                        }

                        String defaultValue = colDocItem.getString("defaultValue");
                        Object resultValue = "";
                        //运行规则(通过规则改写输入Document中的值)
                        if (StringUtils.isNotBlank(ruleId)) {
                            // The rule writes its result straight into dataInDoc under colId, so
                            // the value appended below is already transformed. Default values are
                            // not checked when a rule is set.
                            ETLProcessNodeCommonUtil.runRule(engine, modelNodeDoc, ruleId, dataInDoc, colId, ruleParams);
                            //设置默认值
                        } else if (StringUtils.isNotBlank(defaultValue)) {
                            String colId_value = DocumentUtil.getStringByKeysIgnoreCase(dataInDoc, colId);
                            if (StringUtils.isBlank(colId_value)) {
                                // The literal two-quote default stores an empty string, which
                                // writes an empty unquoted field.
                                if (defaultValue.equals("''")) {
                                    //重置空字段值为默认值(空)
                                    dataInDoc.put(colId, "");
                                } else {
                                    //系统变量
                                    if (defaultValue.startsWith("$")) {
                                        varDoc.clear();
                                        if (Objects.nonNull(engine)) {
                                            varDoc.putAll(engine.getGlobalVariable());
                                        }
                                        //加入节点现有数据
                                        varDoc.putAll(dataInDoc);
                                        // Globals go in first and the record's fields after them,
                                        // so a field with the same name as a global variable
                                        // overrides it.
                                        resultValue = ETLSystemVarintUtil.replaceStringParams(null, null, dataInDoc, defaultValue, varDoc);
                                    } else {
                                        resultValue = defaultValue;
                                    }
                                    dataInDoc.put(colId, resultValue);
                                }
                            }
                        }
                        Object col = dataInDoc.get(colId);
                        // A missing value and an empty string both append nothing. The COPY option
                        // NULL '' then reads that empty unquoted field as NULL.
                        if (Objects.nonNull(col)) {
                            String colValue = col.toString();
                            //转义特殊字符(引号/换行符/分隔符)
                            convertSpecialSymbol(colValue, csvSymbol, dataStr);
                        }
                        //为了排除最后一个字段多余的逗号
                        if (nodeColumnConfigDocs.size() - i != 1) {
                            // The separator goes between fields only, so three columns produce
                            // a,b,c with no trailing comma.
                            dataStr.append(csvSymbol);
                        }
                    }
                    dataStr.append("\n");
                }
                // The whole payload is held in memory as one string and then encoded as UTF-8
                // bytes.
                InputStream arrayInputStream = new ByteArrayInputStream(dataStr.toString().getBytes(Charsets.UTF_8));
                //COPY语句
                String sql = getCopySql(csvSymbol, tableName, columnNameList, segment_reject_limit);
                //开始copy数据到greenplum数据库
                CopyManager mgr = new CopyManager((BaseConnection) conn);
                ETLProcessDebugLogUtil.log(engine, "调试信息", "执行批量复制插入SQL:" + sql);
                // copyIn returns the number of rows the server accepted, and that number is stored
                // as the node's insert success count.
                long insertCount = mgr.copyIn(sql, arrayInputStream);
                // 设置下该节点的最新插入成功数据量
                insNode.setInsertSuccessCount(insertCount);
                saveInsNodes(engine, insNode);
                //写入日志为成功
                if (!clearDocsFlag) {
                    // The success log receives the possibly truncated indocs list, not every
                    // record the engine holds.
                    ETLProcessDataTransLogUtil.success(engine, insNode, indoc, indocs, "INSERT");
                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // Downstream assertion and routing see this failure document with an empty data list.
            // The failure log still gets the original records.
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("nodeId", nodeId);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<Document>());
            //执行失败标志
            insNode.setResultCode(0);
            // A result code of 0 marks this instance as failed.
            engine.setResultMsg(e.getMessage());
            //写入日志为失败
            if (!clearDocsFlag) {
                ETLProcessDataTransLogUtil.failed(engine, insNode, indoc, indocs, "INSERT", e.getMessage());
            }
        } finally {
            //是否关闭连接
            if (closeConnection) {
                // This also runs when the copy failed, so an open connection is released on both
                // paths when closing is enabled.
                ETLRdbUtil.closeConn(conn);
            }
            if (clearDocsFlag) {
                indocs.clear();
            }
            // The passed-in assertFlag is replaced here, so the caller's value never reaches
            // endNode.
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag);
            //设置该节点的断言状态
            insNode.setAssertResult(assertFlag);
            //设置断言结果
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            //输出调试信息
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + ",成功写入数据量:" + insNode.getLastTotalSuccessCount()
                    + ",失败数量:" + insNode.getLastTotalFailedCount() + ",断言结果为:" + (assertFlag == 1 ? "成立" : "失败"));

            // When the assertion fails and assertAction is "1", the instance is marked ended and
            // "0" is returned without routing to any next node.
            if (assertFlag == 0 && "1".equals(assertAction)) {
                //失败则终止流程
                insNode.setCurrentStatus("end");
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    /**
     * Saves the instance a final time and hands control to the engine's router. The data passed on
     * is the success input or the failure document.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
                          Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }

    /**
     * 执行断言
     * @param engine 引擎
     * @param modelNodeDoc 节点配置
     * @param indoc 输入数据
     * @param exceptionFlag 异常标志
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc,"exceptionAssert");
        // The node fails its assertion only when exceptionAssert is "0" and an exception occurred.
        // Every other combination passes.
        if(exceptionAssert.equals("0") && exceptionFlag){
            return 0;
        }
        return 1;
    }

    /**
     * 获取copy sql 字符串
     */
    private String getCopySql(String separator, String tableName, List<String> columnNameList, int segment_reject_limit) {
        // Example: table t with columns a and b and a reject limit of 0 gives COPY t("a","b") FROM
        // STDIN WITH DELIMITER ',' NULL '' CSV HEADER ;
        StringBuilder sb = new StringBuilder()
                .append("COPY ").append(tableName)
                .append("(").append(constructColumnNameList(columnNameList)).append(")")
                .append(" FROM STDIN WITH DELIMITER ")
                .append("'").append(separator).append("'")
                .append(" NULL ")
                .append("'' ")
                .append(" CSV ")
                .append(" HEADER ");
        // Values below 2, including an unset 0, leave out the error-logging clause. In that case
        // one bad row makes the whole COPY fail.
        if (segment_reject_limit >= 2) {
            sb.append(" LOG ERRORS SEGMENT REJECT LIMIT ")
                    .append(segment_reject_limit)
                    .append(";");
        } else {
            sb.append(";");
        }
        return sb.toString();
    }

    private String constructColumnNameList(List<String> columnList) {
        List<String> columns = new ArrayList<>();
        for (String column : columnList) {
            // A name already wrapped in double quotes is kept as written, and any other name is
            // quoted. Quoted identifiers are matched case-sensitively, so abc becomes "abc".
            if (column.endsWith("\"") && column.startsWith("\"")) {
                columns.add(column);
            } else {
                columns.add("\"" + column + "\"");
            }
        }
        return StringUtils.join(columns, ",");
    }

    private List<String> getColumnNameList(List<Document> nodeColumnConfigDocs) throws Exception {
        List<String> columns = new ArrayList<>();
        for (Document columnConfig : nodeColumnConfigDocs) {
            String colId = columnConfig.getString("colId");
            // A blank colId would produce an unusable column name, so it stops the node before any
            // table work starts.
            if (StringUtils.isBlank(colId)) {
                throw new Exception("输出字段列表中含有空的字段Id!");
            }
            columns.add(colId);
        }
        return columns;
    }

    /**
     * 转义特殊字符(引号/换行符/分隔符)
     */
    private StringBuilder convertSpecialSymbol(String colValue, String csvSymbol, StringBuilder dataStr) {
        //是否需要在特殊字符前后加引号[用于处理CSV值]
        boolean quote = false;
        // Inner quotes are doubled as CSV requires, so a"b is written as "a""b".
        if (StringUtils.contains(colValue, "\"")) {
            colValue = colValue.replaceAll("\"", "\"\"");
            quote = true;
        }
        // Values containing the separator or a line break are quoted, so x,y is written as "x,y"
        // and stays one field.
        if (StringUtils.contains(colValue, csvSymbol) || StringUtils.contains(colValue, "\r") ||
                StringUtils.contains(colValue, "\n") || StringUtils.contains(colValue, "\r\n")) {
            quote = true;
        }
        if (quote) {
            dataStr.append("\"");
            dataStr.append(colValue);
            dataStr.append("\"");
        } else {
            dataStr.append(colValue);
        }
        return dataStr;
    }

}
