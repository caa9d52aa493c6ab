/*
 * Reads rows from a relational database with a configured SQL statement and pushes them to the
 * following nodes of an ETL process, either in pages or in one batch. startNode picks the
 * strategy: SQL containing ${beginRow} or ${pageSize} goes to readDataBySqlPage, which runs one
 * query per page through listDocsBySql; any other SQL goes to readDataByCursor, which walks a
 * single result set. Both strategies record progress and a breakpoint row number on the node
 * instance entry so a compensating run can resume, and both run executeAssertion in their finally
 * block, whose "0" can stop the flow. When reading ends with "1", startNode tags the data and
 * calls endNode to route it onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.read;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 配置SQL实现的数据读取插件结点
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.sqlReadNode", beanName = "通过SQL读取数据",
        beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLSqlReadNode extends AbsETLBaseNodeDrive {
    /**
     * 启动结点
     *
     * @param engine            引擎实例
     * @param modelNodeDoc      结点配置模型
     * @param indoc             前序结点输入的业务数据
     * @param params            上下文业务数据
     * @param assertFlag        结点的断言结果 1为成功 0失败
     * @param returnResultFlag  是否需要返回执行结果，true 需要强制返回  false 不需要强制返回
     * @return
     * @throws Exception        异常信息
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
                            Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        // The base class runs first; the read settings below come straight from the node model,
        // and dbConnId may still be replaced by the incoming data.
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");            //结点ID
        String dbConnId = modelNodeDoc.getString("dbConnId");        //数据库连接
        String sqlCode = modelNodeDoc.getString("sqlCode");            //SQL语句
        String tableName = modelNodeDoc.getString("tableName");        //数据库表名称
        long breakPointReadStartNum = 0;
        long maxPointReadNum = 0;
        // The task queue entry carries both values as strings; Long.parseLong throws
        // NumberFormatException on text that is not a number, and blank values leave the limits at
        // 0, meaning no breakpoint and no cap.
        if (engine.getProcessTaskQueueEntry() != null ) {
            if(  StringUtils.isNotBlank(engine.getProcessTaskQueueEntry().getMaxReadCount())  )  {
                maxPointReadNum = Long.parseLong( engine.getProcessTaskQueueEntry().getMaxReadCount() );
            }
            if( StringUtils.isNotBlank(engine.getProcessTaskQueueEntry().getReadStartPoint()) ) {
                breakPointReadStartNum = Long.parseLong( engine.getProcessTaskQueueEntry().getReadStartPoint() );
            }
        }
        // A data source id in the incoming document takes precedence over the configured
        // connection, so one node model can read from different databases per run.
        if (indoc.containsKey(ETLConstantUtil.P_MODEL_DATASRCID))  {
            dbConnId = indoc.getString(ETLConstantUtil.P_MODEL_DATASRCID);
            ETLProcessDebugLogUtil.log(engine,"调试","数据源动态切换到="+dbConnId);
        }
        //设置或获取当前结点的执行实体
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode( engine.getTransactionId(), nodeId );
        if( insNode == null ) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus( engine, modelNodeDoc, insNode, indoc );
        //如果是重试机制,获取断点的记录数
        if( engine.getCompensateRuningStatus() ) {   //如果是补偿执行的情况
            breakPointReadStartNum = insNode.getBreakPointNum();
        }
        if( StringUtils.isNotBlank( sqlCode) ) {
            String readResult = "";
            // Either placeholder selects per-page queries; without them the whole statement runs
            // once and is consumed through a cursor.
            if( sqlCode.contains("${beginRow}") || sqlCode.contains("${pageSize}")) {     //设置了分页抽取数据
                readResult = readDataBySqlPage( engine, modelNodeDoc, indoc, insNode, dbConnId, tableName, breakPointReadStartNum, maxPointReadNum, assertFlag );
            }   else  {      //使用游标方式抽取数据
                readResult = readDataByCursor(engine, modelNodeDoc, indoc, insNode, dbConnId, tableName, breakPointReadStartNum, maxPointReadNum, assertFlag );
            }
            // Both read methods store their assertion result on insNode in their finally block, so
            // it is picked up here rather than kept from the argument.
            assertFlag = insNode.getAssertResult();
            // Any result other than "1" (an interrupt, a downstream node failing a page, or an
            // assertion with assertAction "1") returns at once and skips endNode, so no end flag
            // or final routing happens.
            if( ! readResult.equalsIgnoreCase("1") ) {
                return readResult;
            }
        }
        // Only reached after a full read; the end flag tells the next nodes that no more pages
        // follow.
        engine.setDataEndFlag( indoc );   //设置所有数据都传中结束标志到下一步
        ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+"所有数据读取完成");
        //给数据打标签
        ETLDataTagsUtil.addDataSourceTags( nodeId,dbConnId,tableName,indoc );
        // endNode routes indoc once more, so after a cursor read this call carries the rows not
        // yet sent as a page.
        return  endNode( engine, modelNodeDoc, insNode, indoc, params, assertFlag, true );
    }

    /**
     * 以游标方式读取数据
     * @param engine                引擎实例
     * @param modelNodeDoc          结点配置模型信息
     * @param indoc                 前序结点输入的数据
     * @param insNode               当前结点的执行实体
     * @param dbConnId              连接池编码
     * @param tableName             表名称
     * @param breakPointReadStartNum    断点续传的开始记录值
     * @param maxPointReadNum           最大读取的记录数
     * @param assertFlag            断言结果
     * @return  状态
     * @throws Exception
     */
    public String readDataByCursor(final IETLBaseProcessEngine engine, final Document modelNodeDoc,
                                 Document indoc, final ETLProcessNodeInstanceEntry insNode, String dbConnId,
                                 String tableName,  long breakPointReadStartNum, long maxPointReadNum, int assertFlag )
            throws Exception {
        // Reads the rows of one SQL statement from a single result set, optionally flushing every
        // pageSize rows to the next node, and returns "1" with the unsent rows left in indoc.
        String nodeId = modelNodeDoc.getString("pNodeId");            //结点ID
        String sqlCode = modelNodeDoc.getString("sqlCode");            //SQL语句
        String assertAction =  modelNodeDoc.getString("assertAction");   //断言行为
        // Defaults to "2"; only "0" turns on page-by-page forwarding inside the loop, otherwise
        // every row accumulates and leaves in one list at the end.
        String sqlPageFlag = DocumentUtil.getString( modelNodeDoc,"sqlPageFlag","2");   //分页标记
        int pageSize = DocumentUtil.getInteger(modelNodeDoc, "pageSize");                //每次读取数据数量
        String tableColumns = modelNodeDoc.getString("tableColumns");    //源表的字段配置信息
        boolean exceptionFlag = false;
        int totalReadCount = 0;
        int currentPageNo = 1;
        // pageSize is only the initial list capacity here; it limits pages just when sqlPageFlag
        // is "0".
        List<Document> readDocs = new ArrayList<Document>( pageSize );
        Document varDoc = getParamsVariantDoc( engine, indoc, false);  //获取参数替换变量信息 直接替换
        Connection conn = ETLProcessNodeCommonUtil.getNodeConnection( engine,indoc,modelNodeDoc, dbConnId );
        // Only the exact string "true" closes the connection afterwards; any other value leaves it
        // open for the caller that owns it.
        boolean closeConnection = DocumentUtil.getString( modelNodeDoc, "closeConnection","true").equals("true");
        ResultSet rs = null;
        try {
            int maxReadCount = DocumentUtil.getInteger(modelNodeDoc, "maxReadCount");
            int batchIndex = 0;
            int pageRowCount = 0;
            int forwardSecond = DocumentUtil.getInteger(modelNodeDoc,"forwardSecond"); //每次偏移秒数
            String initLastEndTime = DocumentUtil.getString(modelNodeDoc,"initLastEndTime"); //时间变量 上次结束时间
            // Placeholders in the SQL are filled from the process variables and the time window
            // (initLastEndTime shifted by forwardSecond) before it is logged and executed.
            sqlCode = ETLProcessNodeCommonUtil.replaceSqlVariant( engine, sqlCode, engine.getProcessId(),"process", initLastEndTime, forwardSecond, varDoc );
            ETLProcessDebugLogUtil.log(engine,"调试信息","执行数据抽取SQL:"+sqlCode);
            if( breakPointReadStartNum > 0 ) {
                ETLProcessDebugLogUtil.log(engine,"调试信息","从第("+breakPointReadStartNum+")行开始读取数据");
                // Resuming needs a scrollable result set: absolute(n) positions on row n, so the
                // following next() returns row n+1; with a breakpoint of 100 the first row read is
                // row 101.
                PreparedStatement pstmt = conn.prepareStatement(sqlCode,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                rs = pstmt.executeQuery();
                rs.absolute((int)breakPointReadStartNum);           //设置到指定的行
            }  else  {
                PreparedStatement pstmt = ETLRdbUtil.getQueryPreparedStatementConfig(conn,sqlCode);
                rs = pstmt.executeQuery();
            }
            // Clears any data list carried in from the previous node so it is not forwarded again
            // with this node's rows.
            indoc.remove( ETLConstantUtil.DATAKEY );
            while (rs.next()) {
                // Checked before each row so a cancelled task stops promptly; returning "0" here
                // still runs the finally block, which closes the result set.
                if( Thread.currentThread().isInterrupted() ) {
                    ETLProcessDebugLogUtil.log( engine,"调试","线程被强制终止，退出执行.....");
                    return "0";
                }
                batchIndex++;
                pageRowCount++;
                totalReadCount++;
                // The breakpoint advances with every row fetched, so it always names the last row
                // consumed from the result set.
                breakPointReadStartNum++;
                // The counter is raised before this test, so with maxReadCount 3 the fourth
                // fetched row triggers the break before it is added, leaving three rows read.
                if( maxReadCount > 0 && totalReadCount > maxReadCount ) {
                    break;
                }
                insNode.setCurrentStatus( "current" );
                insNode.setTotalReadCount( totalReadCount );
                readDocs.add(ETLRdbUtil.resultSet2Doc(rs));
                // batchIndex wraps to 0 after passing 5000, which makes the check below persist
                // progress about every 5001 rows.
                if( batchIndex > 5000 ) {
                    batchIndex = 0;
                }
                //分页传输数据
                if(  sqlPageFlag.equals("0") && pageRowCount >= pageSize ) {
                    ETLProcessDebugLogUtil.log( engine,"调试信息","=======================节点("+nodeId+")分页数据("+pageSize+")条读取完成,当前总读取记录数为("+totalReadCount+")========================");
                    if( StringUtils.isNotBlank( tableColumns ) ) {
                        ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, tableColumns, nodeId, readDocs, true);
                    }
                    indoc.put( ETLConstantUtil.DATAKEY, readDocs );
                    indoc.put( "pageNo",currentPageNo );
                    insNode.setCurrentStatus("end");
                    engine.getProcessInstanceDao().saveInsNodes( insNode );
                    int transCount = readDocs.size();
                    // Counts are recorded before routing because the list is cleared right after
                    // goToNextRouter returns.
                    insNode.addReadCountDetails( transCount );
                    //给数据打标签
                    ETLDataTagsUtil.addDataSourceTags( nodeId,dbConnId,tableName,indoc );
                    insNode.setTotalOutCount(  insNode.getTotalOutCount() + engine.getDataTotalCount( indoc ));
                    saveProcessInfo( engine, modelNodeDoc, insNode, indoc, 1);
                    String result = engine.goToNextRouter(modelNodeDoc,insNode,indoc,null, assertFlag );
                    readDocs.clear();
                    // "0" from the next node means it failed; if it reported a commit count, the
                    // breakpoint is moved back by the rows it did not commit, e.g. breakpoint 1000
                    // after a 200-row page with 150 committed becomes 950.
                    if ( result.equals("0") ) {
                        if( engine.getCommitCount() > 0 ) {
                            breakPointReadStartNum -= (transCount - engine.getCommitCount());
                            insNode.setBreakPointNum( breakPointReadStartNum );
                            insNode.setBreakPointTableName( tableName );
                            engine.getProcessInstanceDao().saveInsNodes( insNode );
                        }
                        ETLProcessDebugLogUtil.log( engine,"错误",":::::::分页传输数据时目标节点返回了断言失败的结果,终止分页传输!");
                        exceptionFlag = true; //设置为错误标志
                        return "0";
                    }
                    // After a successful page the breakpoint is kept in memory and saved by the
                    // next progress save.
                    insNode.setBreakPointNum( breakPointReadStartNum );
                    insNode.setBreakPointTableName( tableName );
                    pageRowCount = 0;
                    currentPageNo++;
                }
                // pageRowCount is 0 right after a page flush, so progress is saved and memory use
                // checked after every page and every wrapped batch.
                if( batchIndex == 0 || pageRowCount == 0 ) {
                    engine.getProcessInstanceDao().saveInsNodes( insNode );
                    //检查读取数据的内存占用情况
                    checkMaxMemoryUseRate(  engine, readDocs );
                }
                //如果达到节点的读取上限，则终止后续数据读取 提前结束程序运行
                if (maxPointReadNum > 0 && totalReadCount >= maxPointReadNum) {
                    ETLProcessDebugLogUtil.log( engine, "调试", "已超过最大限制读取数据量,停止读取:" + totalReadCount + ">" + maxPointReadNum);
                    break;
                }
            }
            // Rows still buffered after the loop (all rows when paging is off) are formatted and
            // left in indoc for startNode to forward through endNode.
            if( StringUtils.isNotBlank( tableColumns ) ) {
                ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, tableColumns, nodeId, readDocs, true);
            }
            insNode.addReadCountDetails( readDocs.size() );
            indoc.put( "pageNo",currentPageNo );
            indoc.put(ETLConstantUtil.DATAKEY, readDocs);
            //给数据打标签
            ETLDataTagsUtil.addDataSourceTags( nodeId,dbConnId,tableName,indoc );
            return  "1";
        }catch(Exception e)  {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // On any failure indoc is replaced by an error document with an empty data list; "1"
            // lets the flow continue unless the assertion in finally overrides it.
            indoc.clear();
            indoc.put( "state",false );
            indoc.put( "errcode", 500 );
            indoc.put("msg",e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());
            return  "1";  //返回1了可以继续执行下一结点
        }finally {
            // Runs on every exit path, including the early "0" returns, so the assertion always
            // sees the final read count and error flag.
            assertFlag = executeAssertion( engine,modelNodeDoc,indoc, exceptionFlag, totalReadCount );
            //设置结点的断言结果
            insNode.setAssertResult( assertFlag );    //断言结果
            engine.addNodeAssertResult( nodeId, String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+",读取数据量:"+totalReadCount+",断言结果为:"+ (assertFlag == 1 ? "成立" : "失败") );
            // A return inside finally replaces whatever the try or catch returned, so a failed
            // assertion with assertAction "1" turns even a successful read into "0".
            if( assertFlag == 0 ) { //断言失败，返回
                if ("1".equals(assertAction)) {         //如果断言失败，停止程序运行
                    saveInsNodes( engine, insNode );
                    engine.setResultMsg( nodeId+":断言失败，终止流程运行!");
                    ETLRdbUtil.close(rs);
                    if(closeConnection)
                        ETLRdbUtil.closeConn(conn);
                    return "0";
                }
            }
            ETLRdbUtil.close(rs);
            if(closeConnection)
                ETLRdbUtil.closeConn(conn);
        }
    }

    /**
     * 基于SQL生产的多个分页子SQL实现分页读取数据
     * @param engine            引擎实例
     * @param modelNodeDoc      结点配置模型信息
     * @param indoc             输入的数据
     * @param insNode           执行的结点实体
     * @param dbConnId          连接编码
     * @param tableName         表名称
     * @param breakPointReadStartNum 开始点
     * @param maxPointReadNum        最大读取数量
     * @param assertFlag            断言结果
     * @return                      状态信息
     * @throws Exception
     */
    public String readDataBySqlPage( IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, ETLProcessNodeInstanceEntry insNode,
                                     String dbConnId,String tableName, long breakPointReadStartNum, long maxPointReadNum, int assertFlag  )
                                    throws Exception   {
        // Reads by running one query per page, with row bounds written into the SQL, routing each
        // page to the next node until a page comes back empty.
        Connection conn = ETLProcessNodeCommonUtil.getNodeConnection( engine,indoc,modelNodeDoc,dbConnId );
        String dbType = ETLRdbUtil.getDbType( conn );
        String sqlCode = modelNodeDoc.getString("sqlCode");            //SQL语句
        // A positive cap from the task queue replaces the configured maxReadCount; 0 means no
        // limit in listDocsBySql.
        long maxReadCount = DocumentUtil.getInteger(modelNodeDoc, "maxReadCount");
        if( maxPointReadNum >0 ) {
            maxReadCount = maxPointReadNum;
        }
        int pageSize = DocumentUtil.getInteger(modelNodeDoc, "pageSize");
        String tableColumns = modelNodeDoc.getString("tableColumns");    //源表的字段配置信息
        String nodeId = modelNodeDoc.getString("pNodeId");            //结点ID
        String assertAction =  modelNodeDoc.getString("assertAction");   //断言行为
        boolean closeConnection = DocumentUtil.getString( modelNodeDoc, "closeConnection","true").equals("true");
        int pageNo = 1;
        // Bounds for page 1 are 0 and pageSize; with pageSize 100 the first page uses 0 and 100,
        // the next 100 and 200.
        long endRow = pageNo*pageSize;
        long beginRow = (pageNo-1)*pageSize;
        // Resuming starts the first page at the breakpoint, e.g. breakpoint 300 with pageSize 100
        // gives 300 and 400.
        if( breakPointReadStartNum > 0 ) {
            beginRow = breakPointReadStartNum;
            endRow = beginRow + pageSize;
        }
        // For SQL Server statements without " offset " only beginRow is raised by one, since row
        // numbers there start at 1.
        if( dbType.equals("sqlserver") && !(sqlCode.toLowerCase().contains(" offset ")) ) {
                beginRow = beginRow + 1; //sqlserver 未使用offset分页时开始行号从1开始
        }
        boolean exceptionFlag = false;
        // Held in an array so listDocsBySql can raise the running total across page calls.
        int[] totalReadCount = {0};
        boolean firstReadFlag = true;
        int readDocsCount = 0;
        List<Document> readDocs = new ArrayList<Document>();
        try {
            // firstReadFlag forces one query; after that the loop runs until a page returns no
            // rows, and that empty page is still routed onward.
            while (readDocsCount > 0 || firstReadFlag ) {
                if (Thread.currentThread().isInterrupted()) {
                    ETLProcessDebugLogUtil.log(engine, "调试", "线程被强制终止，退出执行.....");
                    return "0";
                }
                firstReadFlag = false;
                insNode.setCurrentStatus("current");
                saveInsNodes(engine, insNode);
                // Once the total reaches maxReadCount, later calls return empty lists, which ends
                // the loop.
                readDocs = listDocsBySql(conn, sqlCode, engine, insNode, indoc, modelNodeDoc, maxReadCount, totalReadCount, beginRow, endRow, pageSize );
                readDocsCount = readDocs.size();
                breakPointReadStartNum += readDocsCount;
                // The next page's bounds follow from the new beginRow, always pageSize apart.
                beginRow = beginRow + pageSize;
                endRow = beginRow + pageSize;
                // Unlike the cursor read, formatting here is applied on every page, whether or not
                // tableColumns is set.
                ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, tableColumns, nodeId, readDocs,true);
                ETLProcessDebugLogUtil.log(engine, "调试信息", "=======================节点(" + nodeId + ")分页读取到(" + readDocs.size() + ")条数据,当前总读取记录数为(" + totalReadCount[0] + ")========================");
                indoc.put(ETLConstantUtil.DATAKEY, readDocs);
                insNode.setCurrentStatus("end");
                insNode.setTotalReadCount(totalReadCount[0]);
                insNode.addReadCountDetails( readDocsCount );
                saveInsNodes(engine, insNode);
                //给数据打标签
                ETLDataTagsUtil.addDataSourceTags(nodeId,dbConnId,tableName,indoc);
                String result = engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
                // indoc holds this same list object, so after clearing, indoc's data list is empty
                // when startNode later calls endNode.
                readDocs.clear();
                // A failing next node stops paging; the breakpoint is rewound by the rows it did
                // not commit, as in the cursor read.
                if (result.equals("0")) {
                    if (engine.getCommitCount() > 0) {
                        breakPointReadStartNum  -= (readDocsCount - engine.getCommitCount());
                        insNode.setBreakPointNum(breakPointReadStartNum );
                        insNode.setBreakPointTableName(tableName);
                        engine.getProcessInstanceDao().saveInsNodes(insNode);
                    }
                    ETLProcessDebugLogUtil.log(engine, "错误", ":::::::分页传输数据时目标节点返回了断言失败的结果,终止分页传输!");
                    exceptionFlag = true; //设置为错误标志
                    return "0";
                }
                insNode.setBreakPointNum(breakPointReadStartNum);
                insNode.setBreakPointTableName(tableName);
            }
            // "1" lets startNode set the end flag and finish the node.
            return "1";
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // Errors replace indoc with an error document and an empty data list; the finally
            // block may still turn "1" into "0".
            indoc.clear();
            indoc.put("state", false);
            indoc.put("errcode", 500);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());
            return "1";
        } finally {
            // The connection is closed before the assertion runs, so assertion rule code cannot
            // use it.
            if(closeConnection)
                ETLRdbUtil.closeConn(conn);
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag, totalReadCount[0] );
            //设置结点的断言结果
            insNode.setAssertResult(assertFlag);    //断言结果
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + ",读取数据量:" + totalReadCount[0] + ",断言结果为:" + (assertFlag == 1 ? "成立" : "失败"));
            // A return in finally overrides the try or catch result, so a failed assertion with
            // assertAction "1" makes the node return "0".
            if (assertFlag == 0) { //断言失败，返回
                if ("1".equals(assertAction)) {         //如果断言失败，停止程序运行
                    saveInsNodes(engine, insNode);
                    engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                    return "0";
                }
            }
        }
    }

    /**
     * 根据SQL查询
     * @param conn                      数据库连接对象信息
     * @param sql                       查询SQL
     * @param engine
     * @param insNode
     * @param indoc
     * @param modelNodeDoc
     * @param maxReadCount
     * @param totalReadCount
     * @return
     * @throws Exception
     */
    private  List<Document> listDocsBySql(Connection conn, String sql, IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry insNode, Document indoc,
                                          Document modelNodeDoc, long maxReadCount, int[] totalReadCount, long beginRow, long endRow, int pageSize )
                                          throws Exception {
        // Runs one page query and returns its rows, raising the shared total in totalReadCount[0]
        // and saving progress every 5000 rows overall.
        Document varDoc = getParamsVariantDoc( engine, indoc, false );  //获取参数替换变量信息 直接替换
        int forwardSecond = DocumentUtil.getInteger(modelNodeDoc,"forwardSecond"); //每次偏移秒数
        String initLastEndTime = DocumentUtil.getString(modelNodeDoc,"initLastEndTime"); //时间变量 上次结束时间
        // Paging placeholders are replaced as plain text first, then the process and time
        // variables, so page bounds are fixed before other substitution.
        sql = sql.replace("${beginRow}",String.valueOf(beginRow)).replace("${endRow}",String.valueOf(endRow)).replace("${pageSize}",String.valueOf(pageSize));
        sql = ETLProcessNodeCommonUtil.replaceSqlVariant( engine, sql, engine.getProcessId(), "process", initLastEndTime, forwardSecond, varDoc );
        ETLProcessDebugLogUtil.log(engine,"调试信息","执行数据分页抽取SQL:"+sql);
        List<Document> listDocs = new ArrayList<Document>( pageSize );
        ResultSet rs = null;
        try {
            PreparedStatement pstmt = conn.prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
            rs = pstmt.executeQuery();
            // rs.next() is evaluated before the cap test, so once the total equals maxReadCount
            // the loop stops without adding that row; maxReadCount 0 means no cap.
            while (rs.next() && (totalReadCount[0] < maxReadCount || maxReadCount == 0) ) {
                totalReadCount[0]++;
                listDocs.add(ETLRdbUtil.resultSet2Doc(rs));
                // Based on the running total across pages, so saves happen at 5000, 10000 and so
                // on regardless of page boundaries.
                if (totalReadCount[0] % 5000 == 0) {
                    insNode.setTotalReadCount(totalReadCount[0]);
                    saveInsNodes( engine, insNode );
                }
            }
        }  catch(Exception  e)  {
            // No partial page is returned on failure; the exception goes to readDataBySqlPage,
            // which builds the error document.
            listDocs.clear();
            throw e;
        }finally {
            if (rs != null) {
                ETLRdbUtil.close(rs);
            }
        }
        return  listDocs;
    }

    /**
     * 指定当前运行结点的结束逻辑方法
     *
     * @param engine        引擎实例
     * @param modelNodeDoc  结点配置模型
     * @param insNode       当前结点的执行实体
     * @param indoc         引擎处理后的数据实例
     * @param params        业务数据
     * @param assertFlag        结点的断言结果 1为成功 0失败
     * @param gotoNextNodeFlag  是否转向下一结点
     * @return                  如果返回的是0的话，代表有一个以上的断言失败，流程可以强制终止
     * @throws Exception
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
                          Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag)  throws Exception {
        // Runs the base end logic, saves the instance state, then routes indoc to the next node
        // with the given assertion result.
        super.endNode( engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag );
        saveInsNodes( engine, insNode );
        //获取下一个结点运行
        return engine.goToNextRouter(modelNodeDoc,insNode,indoc,null,assertFlag);
    }

    /**
     * 执行断言验证规则看是否强制退出
     *
     * @param engine        引擎实例
     * @param modelNodeDoc  结点配置模型信息
     * @param indoc             读取到的数据
     * @param exceptionFlag     执行异常标志
     * @return                  如果返回的是0的话，代表有一个以上的断言失败，流程可以强制终止
     * @throws Exception
     */
    private int executeAssertion( IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag,
                                  int totalReadCount ) throws Exception  {
        // Checks are applied in order and the first failure wins: exceptionAssert "0" fails the
        // node when reading threw, readCountAssert "0" fails it when no rows were read.
        String exceptionAssert = DocumentUtil.getString( modelNodeDoc, "exceptionAssert" );  //异常断言
        String readCountAssert =  DocumentUtil.getString( modelNodeDoc, "readCountAssert" );  //读取0数据记录断言
        if( exceptionAssert.equals("0") && exceptionFlag ) {   //设置了异常断言并且抛出了异常 断言失败
            return 0;
        }
        if( readCountAssert.equals("0") && totalReadCount == 0 ) {    //设置了读取0条数据断言。实际读取到0条数据 断言失败
                return 0;
        }
        // A rule script decides only when both earlier checks passed; its text result must parse
        // as an integer, 0 meaning failure and 1 success.
        String assertCode = DocumentUtil.getString(modelNodeDoc, "assertCode");     //断言规则代码
        if( StringUtils.isNotBlank( assertCode) ) {
            String result = ETLProcessRuleUtil.runProcessNodeJSRuleCode( assertCode, engine, modelNodeDoc, indoc );
            return Integer.parseInt(result);   //0为断言失败 1为断言成功
        }
        // With no failing check and no rule code the assertion holds.
        return 1;    //无断言规则的情况下默认为真
    }
}
