/*
 * Runs a database stored procedure as an ETL process node. startNode reads the node configuration
 * from modelNodeDoc, builds a JDBC call string, binds IN values from the input and global
 * variables, registers OUT parameters and executes the call. It stores result-set rows under
 * ETLConstantUtil.DATAKEY and OUT values under their fieldId in indoc. An exception replaces indoc
 * with an error document. The finally block closes the statement and connection, then gets a
 * result from executeAssertion; a failed assertion with assertAction "1" saves the node instance
 * and returns "0", otherwise endNode saves it and hands indoc to the engine's next router.
 */
package cn.dornetec.etl.process.engine.drive.impl.read;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 实现存储过程的节点
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.procedureNode", beanName = "执行存储过程", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLProcedureNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String dbConnId = modelNodeDoc.getString("dbConnId");
        String procedureName = modelNodeDoc.getString("procedureId");
        String isResult = modelNodeDoc.getString("isResult");
        String assertAction = modelNodeDoc.getString("assertAction");
        // A node with no "params" entry falls back to "[]", giving an empty list, so the call
        // string below is built without parentheses.
        String procedureParams = DocumentUtil.getString(modelNodeDoc, "params", "[]");
        List<Document> procedureParamDocs = JsonUtil.jsonArray2docs(procedureParams);

        Connection conn = ETLRdbUtil.getConnection(dbConnId);
        List<Document> inParamsDocs = new ArrayList<Document>();
        List<Document> outParamsDocs = new ArrayList<Document>();
        List<Document> returnParamsDocs = new ArrayList<Document>();
        for (Document paramDoc : procedureParamDocs) {
            // Parameters are sorted by inoutType; other values fall into none of the lists but
            // still get a placeholder below. This runs before the try block, so a missing
            // inoutType throws to the caller instead of producing an error document.
            if (paramDoc.getString("inoutType").equals("IN")) {
                inParamsDocs.add(paramDoc);
            } else if (paramDoc.getString("inoutType").equals("OUT")) {
                outParamsDocs.add(paramDoc);
            } else if (paramDoc.getString("inoutType").equals("RETURE")) {
                returnParamsDocs.add(paramDoc);
            }
        }
        // Reuses the instance record already stored for this transaction and node; otherwise a
        // fresh one is filled in by setStartNodeStatus.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        boolean exceptionFlag = false;
        // successCount and failedCount are never changed here, so 0 is what ends up in indoc for
        // both.
        int totalReadCount = 0, successCount = 0, failedCount = 0;
        CallableStatement pstmt = null;
        try {
            List<Document> readDocs = new ArrayList<Document>();
            String functionName = "", callProcedureParams = "";
            // A procedureId wrapped in braces is passed verbatim as a full JDBC escape call.
            // Otherwise one placeholder is added per configured parameter of any type: "p_sync"
            // with three params gives "{call p_sync(?,?,?)}", and with none gives "{call p_sync}".
            if (procedureName.startsWith("{") && procedureName.endsWith("}")) { // 完成的存储过程语法
                functionName = procedureName;
            } else {
                callProcedureParams = "";
                for (Document paramDoc : procedureParamDocs) {
                    if (StringUtils.isBlank(callProcedureParams)) {
                        callProcedureParams = "?";
                    } else {
                        callProcedureParams += ",?";
                    }
                }
                if (StringUtils.isNotBlank(callProcedureParams)) {
                    callProcedureParams = "(" + callProcedureParams + ")";
                }
                functionName = "{call " + procedureName + callProcedureParams + "}";
            }
            ETLProcessDebugLogUtil.log(engine, "提示", "执行存储过程:" + functionName);
            ResultSet rs = null;
            // prepareCall(String sql)
            // 创建一个 CallableStatement 对象来调用数据库存储过程。参数 sql 是一个可写的字符串，用来通过连接调用存储过程。占位符(?)是 IN 参数、OUT 参数、或同时是这二者的参数。占位符存取的机制由使用 JDBC 的程序员决定，无论是通过
            // registerOutParameter 方法，还是其各种形式的 set*Parameter setter 方法，还是两种机制都使用。
            pstmt = conn.prepareCall(functionName);
            // 遍历存储过程传入参数
            Document varDoc = new Document(indoc);
            // Globals are added after the input values, so on a name clash the global value
            // replaces the input one during substitution.
            varDoc.putAll(engine.getGlobalVariable());
            for (Document inParamsDoc : inParamsDocs) {
                // fieldNum is the 1-based JDBC parameter index and must match the placeholder
                // position; every IN value is bound as a String after variable substitution.
                int parameterIndex = DocumentUtil.getInteger(inParamsDoc, "fieldNum");
                String fieldId = DocumentUtil.getString(inParamsDoc, "fieldId");
                String fieldValue = DocumentUtil.getString(inParamsDoc, "fieldValue");
                fieldValue = ETLSystemVarintUtil.replaceDocumentParams(fieldValue, varDoc);
                pstmt.setObject(parameterIndex, fieldValue);
            }
            // 遍历存储过程返回结果
            for (Document outDoc : outParamsDocs) {
                int parameterIndex = DocumentUtil.getInteger(outDoc, "fieldNum");
                // Every OUT parameter is registered as VARCHAR; the typed conversion is done after
                // execution, based on fieldType.
                pstmt.registerOutParameter(parameterIndex, Types.VARCHAR);
            }
            // Only isResult "1" collects rows; with execute() readDocs stays empty, totalReadCount
            // is 0 and a readCountAssert of "0" then fails.
            if (isResult.equalsIgnoreCase("1")) {
                pstmt.executeQuery();
            } else {
                pstmt.execute();
            }
            List<Document> datadocs = null;
            if (isResult.equalsIgnoreCase("1")) {
                rs = pstmt.getResultSet();
                if (rs != null) {
                    datadocs = ETLRdbUtil.resultSet2Docs(rs);
                    readDocs.addAll(datadocs);
                }
                // Advances to each further result in turn and appends its rows in order; the loop
                // stops at the first result that is not a result set.
                while (pstmt.getMoreResults()) {
                    rs = pstmt.getResultSet();
                    datadocs = ETLRdbUtil.resultSet2Docs(rs);
                    readDocs.addAll(datadocs);
                }
            }
            // This count is what executeAssertion checks against readCountAssert.
            totalReadCount = readDocs.size();
            indoc.put(ETLConstantUtil.DATAKEY, readDocs);

            for (Document outDoc : outParamsDocs) {
                int parameterIndex = DocumentUtil.getInteger(outDoc, "fieldNum");
                String fieldId = DocumentUtil.getString(outDoc, "fieldId");
                String fieldType = DocumentUtil.getString(outDoc, "fieldType");
                // OUT values are read after all result sets are consumed. With fieldType "int", an
                // OUT value "42" becomes Integer 42, while non-numeric text throws
                // NumberFormatException and turns the whole node into an error result.
                Object outValue = pstmt.getObject(parameterIndex);
                if (outValue == null) {
                    // A NULL OUT value is passed on as null.
                } else if (fieldType.equalsIgnoreCase("int")) {
                    outValue = Integer.parseInt(outValue.toString());
                } else if (fieldType.equalsIgnoreCase("long")) {
                    outValue = Long.parseLong(outValue.toString());
                } else if (fieldType.equalsIgnoreCase("float")) {
                    outValue = Float.parseFloat(outValue.toString());
                } else if (fieldType.equalsIgnoreCase("double")) {
                    outValue = Double.parseDouble(outValue.toString());
                } else if (fieldType.equalsIgnoreCase("boolean")) {
                    // Only the text "true", in any letter case, gives true; any other value gives
                    // false. Unlisted fieldTypes keep the driver's object.
                    outValue = outValue.toString().equalsIgnoreCase("true");
                }
                // OUT values sit at the top level of indoc, next to the DATAKEY rows, so a fieldId
                // equal to an existing key overwrites it.
                indoc.put(fieldId, outValue);
            }
            ETLDataTagsUtil.addDataSourceTags(nodeId, dbConnId, procedureName, indoc);
            insNode.setTotalReadCount(totalReadCount);
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // Replacing indoc drops any rows and OUT values gathered before the failure;
            // downstream nodes see state false, errcode 500, the message and an empty data list.
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("errcode", 500);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<Document>());
        } finally {
            // Closing the statement also closes its result sets.
            try {
                ETLRdbUtil.close(pstmt);
            } catch (Exception e) {
                ExceptionUtil.log(e);
            }
            ETLRdbUtil.closeConn(conn);
            // 执行断言
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag, totalReadCount);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            indoc.put("successCount", successCount);
            indoc.put("failedCount", failedCount);
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + ",读取数据行:" + totalReadCount + ",断言结果为:" + (assertFlag == 1 ? "成立" : "失败"));
            // 判断当前断言是否成立，如果不成立，则判断是否需要终止
            if (assertFlag == 0 && "1".equals(assertAction)) { // 说明终止运行
                // The node instance must be saved here because returning "0" skips endNode, which
                // normally saves it.
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        // Routes to the next node whatever gotoNextNodeFlag says.
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }

    /**
     * 执行断言的逻辑
     * 
     * @param indoc
     * @return 断言结果，1成立，0失败
     * @throws Exception
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag, int totalReadCount) throws Exception {
        // Checks run in order and the first failure wins: exceptionAssert "0" after an exception,
        // then readCountAssert "0" with no rows, then the optional rule script; with none of
        // these, the assertion holds.
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        String readCountAssert = DocumentUtil.getString(modelNodeDoc, "readCountAssert");
        if (exceptionAssert.equals("0") && exceptionFlag) {
            return 0;
        }
        if (readCountAssert.equals("0") && totalReadCount == 0) {
            return 0;
        }
        String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");
        if (StringUtils.isNotBlank(assertCode)) {
            /**
             * 规则代码返回"0"或"1"，0标识失败，1标识成功
             */
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode(assertCode, engine, modelNodeDoc, indoc);
            // The script result must be integer text. Any value other than 0 is not treated as a
            // stop by the caller, but only 1 is logged as holding.
            return Integer.parseInt(result);
        }
        return 1;
    }

}
