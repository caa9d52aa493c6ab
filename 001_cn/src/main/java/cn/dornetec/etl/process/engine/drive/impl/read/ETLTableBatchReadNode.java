/*
 * Reads rows from every table marked for loading in the node's table list and passes them
 * downstream in batches. startNode walks the list, and readTableDataByCursor opens one cursor per
 * table. Each batch, together with the table's column metadata and primary keys, goes into the
 * shared indoc and is sent on through engine.goToNextRouter. The node instance record is saved as
 * rows are read: it holds the running read count and a breakpoint of table name and row offset,
 * which a compensation run uses to resume. After all tables, startNode clears the data, sets the
 * end flag and calls endNode.
 */
package cn.dornetec.etl.process.engine.drive.impl.read;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 批量读取多个数据库表中的数据,批量输出到下一个节点
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.tableBatchReadNode", beanName = "批量读取多个表中的数据", beanType = "Service", hotMode = true
        , singleton = true, autowired = true)
public class ETLTableBatchReadNode extends AbsETLBaseNodeDrive {
    /**
     * 运行逻辑
     *
     * @param engine         流程引擎实例
     * @param modelNodeDoc   模型中节点的配置文档对象
     * @param indoc          传入的数据信息容器
     * @param params         附加参数
     * @param assertFlag     断言表达式计算结果
     * @param returnResultFlag 是否需要返回执行结果
     * @return 断言失败且配置为中止时返回0，否则返回下一个路由的结果
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,
                            Document params, int assertFlag,boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag,returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String tableColumns = modelNodeDoc.getString("tableColumns");
        String assertAction = modelNodeDoc.getString("assertAction");;
        long breakPointNum = 0;
        String breakPointTableName="";
        List<Document> tableListDocs = JsonUtil.jsonArray2docs(tableColumns);
        // Reuses the instance record stored for this transaction and node, so counters and the
        // breakpoint carry over; a new entry is used when none exists.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        this.setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
        // Only a compensation run reads the saved breakpoint; a normal run starts every table from
        // its first row.
        if (engine.getCompensateRuningStatus()) {
            breakPointNum = insNode.getBreakPointNum();
            breakPointTableName = insNode.getBreakPointTableName();
        }
        // Kept in a one-element array so each readTableDataByCursor call can add to one running
        // total across all tables.
        int[] totalReadCount = {0};
        engine.clearData(indoc);
        if (StringUtils.isNotBlank(tableColumns)) {//配置了表列表时不做断言
            assertFlag=0;
        }
        for(Document tableDoc:tableListDocs){
            String tableName =  tableDoc.getString("tableName");
            boolean loadFlag = tableDoc.getBoolean("loadFlag",false);
            if(!loadFlag) continue;
            // While a breakpoint table name is set, every other table is skipped, so a resumed run
            // reads only the table it stopped in.
            if(StringUtils.isNotBlank(breakPointTableName)&&!tableName.equalsIgnoreCase(breakPointTableName)){
                continue;
            }
            boolean tableReadAssertSuccessFlag =  readTableDataByCursor(engine, modelNodeDoc, insNode, indoc, tableDoc, assertFlag,
                    breakPointNum, breakPointTableName, totalReadCount);
            // With assertAction "1", the first failed table stops the node and returns "0" without
            // reading the rest; otherwise the failure is only logged.
            if("1".equals(assertAction)&&!tableReadAssertSuccessFlag){
                return "0";
            }
            if(!tableReadAssertSuccessFlag){
                LogUtil.info("提示:流程=>" + engine.getProcessNodeConfig().getConfigName() + "在节点(" + nodeId + ")批量传输(" + tableName + ")时失败!");
            }
        }
        // The per-table keys and the last batch are removed, so the closing signal sent by endNode
        // carries only the end flag.
        indoc.remove("primaryKeys");
        indoc.remove("tableMetaInfo");
        engine.getData(indoc).clear();
        engine.setDataEndFlag(indoc);
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,true);
    }


    /**
     * 用游标方式读取(分页读取)数据库表中数据记录,然后向下一个节点传输一批数据信息
     *
     * @param engine 当前流程的引擎实例
     * @return 成功标志
     */
    private boolean readTableDataByCursor(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc,
                                          Document tableDoc, int assertFlag, long breakPointNum, String breakPointTableName,
                                          int[] totalReadCount) {
        String dbConnId = modelNodeDoc.getString("dbConnId");
        String nodeId = modelNodeDoc.getString("pNodeId");
        String schemaUserId = modelNodeDoc.getString("schemaUserId");
        int sqlPageFlag = DocumentUtil.getInteger(modelNodeDoc, "sqlPageFlag");
        int pageSize = DocumentUtil.getInteger(modelNodeDoc, "pageSize");
        // A missing closeConnection setting counts as "true", so the connection is closed after
        // each table unless the setting is some other value.
        boolean closeConnection = DocumentUtil.getString(modelNodeDoc, "closeConnection", "true").equals("true") ? true : false;
        if (pageSize == 0) {
            pageSize = 10000;
        }
        int tableReadCount = 0;
        long oneTableBreakPointNum=breakPointNum;
        ResultSet rs = null;
        boolean tableReadAssertSuccessFlag = true;
        String tableName =  tableDoc.getString("tableName");
        Connection conn = null;
        try {
            conn = ETLProcessNodeCommonUtil.getNodeConnection(engine, indoc, modelNodeDoc, dbConnId);
            String primaryKeys = tableDoc.getString("primaryKeys");
            String notTransFields = DocumentUtil.getString(tableDoc, "notTransFields");
            // Both the excluded names and the column ids are upper-cased, so the match ignores
            // case; for example "Remark" also drops a column "REMARK".
            List<String> notTransFieldsList = CommonUtil.splitAsList(notTransFields.toUpperCase());
            List<Document> readDocs = new ArrayList<Document>();
            if (engine.getDebug()) {
                LogUtil.info("=======================准备传输表(" + tableName + ")================================");
            }
            List<Document> tableColumnsConfigs = ETLRdbMetaDataUtil.listColumnsMetaInfoByTableName(conn, tableName, schemaUserId);
            Iterator<Document> it = tableColumnsConfigs.iterator();
            while (it.hasNext()) {//去除不需要传输的字段
                Document tableColumnsConfig = it.next();
                String colId = tableColumnsConfig.getString("colId");
                if (notTransFieldsList.contains(colId.toUpperCase())) {
                    it.remove();
                }
            }
            indoc.put("primaryKeys", primaryKeys);
            indoc.put("tableMetaInfo", tableColumnsConfigs);
            // Mode 2 sends one empty data list with only the structure info; modes 0 and 1 read
            // rows below.
            if (sqlPageFlag == 2) {//==============================================传了表结构信息，但不传数据=================================================================
                indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<Document>());
                ETLDataTagsUtil.addDataSourceTags(nodeId, dbConnId, tableName, indoc);
                String result = engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
                if (result.equals("0")) {//判断下一个节点是否有问题
                    tableReadAssertSuccessFlag = false;
                }
                return tableReadAssertSuccessFlag;
            }
            // The table name, and the schema when one is set, are joined into the SQL as plain
            // text.
            String sql = "select * from " + tableName;
            if (StringUtils.isNotBlank(schemaUserId)) {
                sql = "select * from " + schemaUserId + "." + tableName;
            }
            LogUtil.debug("准备执行读取数据SQL=" + sql);
            // The table and its starting offset are saved as the breakpoint before reading, so a
            // resumed run starts with this table.
            insNode.setBreakPointNum(tableName.equalsIgnoreCase(breakPointTableName) ? breakPointNum : 0);
            insNode.setBreakPointTableName(tableName);
            engine.getProcessInstanceDao().saveInsNodes(insNode);
            // A scroll-insensitive cursor is used here because absolute() needs a scrollable
            // result set. Positioning at row N means the first next() returns row N+1; for
            // example, a breakpoint of 20000 resumes at row 20001.
            if (breakPointNum > 0&&tableName.equalsIgnoreCase(breakPointTableName)) {//==============断点续跑逻辑========================================
                ETLProcessDebugLogUtil.log(engine, "调试信息", "跳到本节点数据库表(" + tableName + ")的上次读取数据位置(" + breakPointNum + ")开始读取数据");
                PreparedStatement pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
                rs = pstmt.executeQuery();
                rs.absolute((int) breakPointNum);//跳到上次的位置
            } else {
                PreparedStatement pstmt = ETLRdbUtil.getQueryPreparedStatementConfig(conn, sql);
                rs = pstmt.executeQuery();
            }
            int r = 0;
            int pageNo = 1;
            // Four counters advance per row: r counts rows in the current page, the array the
            // total for all tables, oneTableBreakPointNum the offset within this table (starting
            // from the resume offset), and tableReadCount the rows read by this call.
            while (rs.next()) {
                r++;
                totalReadCount[0]++;
                oneTableBreakPointNum++;
                tableReadCount++;
                insNode.setTotalReadCount(totalReadCount[0]);
                Document readdoc = ETLRdbUtil.resultSet2Doc(rs);
                DocumentUtil.removeIgnoreCase(readdoc, notTransFields);
                readDocs.add(readdoc);
                // The instance record is saved every 5000 rows this call reads, so progress is
                // kept even between page sends.
                if (tableReadCount % 5000 == 0) {
                    engine.getProcessInstanceDao().saveInsNodes(insNode);
                }
                // Only mode 0 sends during the loop; mode 1 buffers the whole table and sends it
                // once after the loop.
                if (sqlPageFlag != 0) continue;
                // For example, with pageSize 10000 and 25000 rows, pages 1 and 2 carry 10000 rows
                // each, and the last 5000 go out after the loop as page 3.
                if (r >= pageSize) {//==========分页模式读取完指定条数的数据的时,向下一个节点发送一次数据记录
                    ETLProcessDebugLogUtil.log(engine, "调试信息", "===节点(" + nodeId + ")表(" + tableName + ")" + "分页数据(" + pageSize + ")条读取完成,当前总读取记录数为(" + totalReadCount[0] + ")========================");
                    ETLDataTagsUtil.addDataSourceTags(nodeId, dbConnId, tableName, indoc);
                    indoc.put(ETLConstantUtil.DATAKEY, readDocs);
                    indoc.put("pageNo", pageNo);
                    String result = engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
                    // The same list object is reused for each page, so the next node sees these
                    // rows only during the goToNextRouter call.
                    readDocs.clear();
                    pageNo++;
                    if (result.equals("0")) {//判断下一个节点是否有问题
                        tableReadAssertSuccessFlag = false;
                        break;
                    }
                    // The breakpoint is moved forward only after a page is accepted, so a resume
                    // starts after the last page sent; after page 1 above it holds 10000.
                    insNode.setBreakPointNum(oneTableBreakPointNum);
                    insNode.setBreakPointTableName(tableName);
                    r = 0;
                }
            }
            indoc.put(ETLConstantUtil.DATAKEY, readDocs);
            ETLDataTagsUtil.addDataSourceTags(nodeId, dbConnId, tableName, indoc);
            // Mode 1 always sends once, even an empty table; mode 0 sends only the leftover rows
            // of a partial page.
            if (sqlPageFlag == 1 || (sqlPageFlag == 0 && readDocs.size() > 0)) {//全量读出和全量分页读出在所有数据都读出来以后，需要再处理一次
                engine.getProcessInstanceDao().saveInsNodes(insNode);
                indoc.put("pageNo", pageNo);
                String result = engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
                pageNo++;
                if (result.equals("0")) {//判断下一个节点是否有问题
                    tableReadAssertSuccessFlag = false;
                }
                // pageNo is reset to 0 after the final send of the table.
                indoc.put("pageNo", 0);
            }
        } catch (Exception e) {
            // Any failure while connecting, reading metadata, querying or routing marks this table
            // as failed, and startNode then applies assertAction.
            ExceptionUtil.log(e);
            tableReadAssertSuccessFlag = false;//===============出现异常肯定失败=============================
            indoc= new Document();
            indoc.put("state",false);
            indoc.put("errcode",500);
            indoc.put("msg",e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY,new ArrayList<Document>());
        } finally {
            // The result set is closed even after an error; a failed close is only logged.
            if (rs != null) {
                try {
                    ETLRdbUtil.close(rs);
                } catch (SQLException e) {
                    ExceptionUtil.log(e);
                }
            }
            // Without closing here, the connection stays open for ETLProcessNodeCommonUtil to
            // reuse or release.
            if (closeConnection) {
                ETLRdbUtil.closeConn(conn);
            }
            ETLProcessDebugLogUtil.log(engine, "提示", "表(" + tableName + ")传输结束,总计传输数据量(" + tableReadCount + "),结果(" + (tableReadAssertSuccessFlag ? "成功" : "失败") + ")==================");
        }
        return tableReadAssertSuccessFlag;
    }

    /**
     * After the base class runs and the instance record is saved, the closing call to the next
     * router carries the end flag that startNode set, and its result becomes the node's return
     * value.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
                          Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag,gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }


}
