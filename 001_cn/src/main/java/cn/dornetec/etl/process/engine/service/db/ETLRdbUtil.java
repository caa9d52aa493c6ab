/*
 * Runs SQL and writes rows on JDBC connections, returning query results as BSON Document objects
 * and adjusting SQL and statement settings to the database type that getDbType reports. The read
 * side flows from getQueryPreparedStatementConfig through listDocs to resultSet2Docs and
 * resultSet2Doc. listTopDocs and listDocsByPage limit or page a query and reuse that path. The
 * write side upper-cases each Document's keys, builds parameterised SQL through getInsertSql,
 * getUpdateSql and getSqlWhereBoyDocAndKeyIds, and binds values through ETLDocToStatement in the
 * same column order the SQL was built with. Batch methods execute and commit every commitNum rows
 * and report progress to the engine.
 */
package cn.dornetec.etl.process.engine.service.db;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.drive.impl.write.impl.ETLJdbcDataWriteParamsEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.jtds.jdbc.JtdsConnection;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 对rdb 工具类特殊支持
 *
 */
public class ETLRdbUtil extends RdbUtil {


    /**
     * Binds each varargs value with setObject at positions 1, 2, 3 and so on, in order, so params
     * must match the placeholders one for one. A null or closed connection makes it return null
     * instead of a statement, and callers that go straight on to bind or execute will then fail.
     */
    public static PreparedStatement getPreparedStatement(Connection conn, String sql, Object... params) throws Exception {
        if (conn != null && !conn.isClosed()) {
            PreparedStatement pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
            int i = 1;
            for (Object p : params) {
                pstmt.setObject(i, p);
                i++;
            }
            return pstmt;
        }
        // Reached only when conn is null or already closed.
        return null;
    }


    /**
     * Builds a forward-only, read-only statement with a fetch size chosen by database type. The
     * size is read from config key "etl.db.fetchsize.<dbType>" with default "10000", and a
     * non-numeric value makes Integer.parseInt throw before any statement is prepared.
     */
    public static PreparedStatement getQueryPreparedStatementConfig(Connection conn, String sql) throws Exception {
        String dbType = getDbType(conn);
        int fetchSize = Integer.parseInt(ConfigUtil.getConfig("etl.db.fetchsize." + dbType, "10000"));
        PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY);
        // For the MySQL driver, a fetch size of Integer.MIN_VALUE switches it to streaming rows
        // one at a time instead of loading the whole result. Database types not named here keep
        // the driver's default fetch size.
        if (dbType.equalsIgnoreCase("mysql")) {
            stmt.setFetchSize(Integer.MIN_VALUE);
        } else if (dbType.equalsIgnoreCase("sqlserver")) {
            stmt.setFetchSize(fetchSize);
        } else if (dbType.equalsIgnoreCase("oracle")) {
            stmt.setFetchSize(fetchSize);
        } else if (dbType.equalsIgnoreCase("postgresql")) {
            stmt.setFetchSize(fetchSize);
        }

        return stmt;
    }

    /**
     * 获得document 的结果集合
     *
     * @param sql
     * @param params
     * @return
     * @throws Exception
     */
    public static List<Document> listDocs(Connection conn, String sql, Object... params) throws Exception {
        // Fills the query statement's placeholders in order and converts every row. On failure it
        // logs the SQL with its parameters and rethrows the original exception. The finally block
        // closes only the ResultSet.
        List<Document> listDocs = new ArrayList<Document>();
        ResultSet rs = null;
        try {
            PreparedStatement stmt = getQueryPreparedStatementConfig(conn, sql);
            int i = 1;
            for (Object p : params) {
                stmt.setObject(i, p);
                i++;
            }
            rs = stmt.executeQuery();
            listDocs.addAll(resultSet2Docs(rs));
        } catch (Exception e) {
            // formatParamsToSql appends each parameter's class and value, so the log shows what
            // was bound.
            LogUtil.error(RdbUtil.class, "执行SQL时出错:" + formatParamsToSql(sql, params));
            throw e;
        } finally {
            if (rs != null) {
                close(rs);
            }
        }
        return listDocs;
    }


    /**
     * Wraps the query so it returns at most topNum rows. A non-blank config template
     * "etl.topsql.template.<dbType>" takes precedence over the built-in wrappers for every type
     * except hive. An unrecognised type with no template runs the SQL without any limit.
     */
    public static List<Document> listTopDocs(Connection conn, String sql, int topNum) throws Exception {
        String dbType = getDbType(conn);
        String topSqlTemplate = ConfigUtil.getConfig("etl.topsql.template." + dbType);
        List<Document> listDocs = new ArrayList<Document>();
        ResultSet rs = null;
        try {
            // The hive branch aliases the subquery as rc_hivetable and queries it through
            // RdbUtil.listDocs.
            if (dbType.equalsIgnoreCase("hive")) {
                sql = "select * from (" + sql + ") rc_hivetable limit " + topNum;
                listDocs = RdbUtil.listDocs(conn, sql);
                List<Document> newdocs = new ArrayList<Document>();
                // Copies only the keys that start with "rc_hivetable." and strips that prefix, so
                // "rc_hivetable.id" becomes "id". Keys without the prefix are dropped from the
                // returned documents.
                for (Document docitem : listDocs) {
                    Document newdoc = new Document();
                    for (String key : docitem.keySet()) {
                        if (key.startsWith("rc_hivetable.")) {
                            newdoc.put(StringUtils.substringAfter(key, "rc_hivetable."), docitem.get(key));
                        }
                    }
                    newdocs.add(newdoc);
                }
                return newdocs;
            } else {
                if (StringUtils.isNotBlank(topSqlTemplate)) {
                    // Text substitution: with template "select * from ($sql) t limit $topnum" and
                    // topNum 5, "$sql" becomes the original query and "$topnum" becomes "5".
                    sql = topSqlTemplate.replace("$sql", sql).replace("$topnum", String.valueOf(topNum));
                } else if (dbType.equalsIgnoreCase("mysql")) {
                    sql = "select * from (" + sql + ") a limit " + topNum;
                } else if (dbType.equalsIgnoreCase("sqlserver")) {
                    sql = "select top " + topNum + " * from (" + sql + ") a";
                } else if (dbType.equalsIgnoreCase("oracle")) {
                    sql = "select * from (" + sql + ") a where rownum <=" + topNum;
                } else if (dbType.equalsIgnoreCase("postgresql") || dbType.equalsIgnoreCase("greenplum")) {
                    sql = "select * from (" + sql + ") a limit " + topNum;
                } else if (dbType.equalsIgnoreCase("db2")) {
                    sql = "select * from (" + sql + ") fetch first  " + topNum + " rows only";
                } else if (dbType.equalsIgnoreCase("clickhouse")) {
                    // ClickHouse uses the "limit offset,count" form, here offset 0.
                    sql = "select * from (" + sql + ") a limit 0," + topNum;
                }
                listDocs = listDocs(conn, sql);
            }
        } catch (Exception e) {
            // This log shows the rewritten SQL, the one that failed, and not the caller's original
            // SQL.
            LogUtil.error(RdbUtil.class, "执行SQL时出错:" + sql);
            throw e;
        } finally {
            if (rs != null) {
                close(rs);
            }
        }
        return listDocs;
    }

    /**
     * 格式化标识符，比如表名，字段名
     *
     * @param fieldId
     * @param symbol
     * @return 如symbol= [,] 则返回[id]；symbol中不含逗号时原样返回
     */
    public static String formatBySymbol(String fieldId, String symbol) {
        // Splits symbol at its first comma into an opening and a closing part: "[,]" turns "id"
        // into "[id]", and "`,`" turns it into "`id`". With no comma the identifier comes back
        // unchanged. A null symbol throws NullPointerException at contains.
        String startSymbol = "";
        String endSymbol = "";
        if (symbol.contains(",")) {
            startSymbol = StringUtils.substringBefore(symbol, ",");
            endSymbol = StringUtils.substringAfter(symbol, ",");
            fieldId = startSymbol + fieldId + endSymbol;
        }
        return fieldId;
    }


    /**
     * Empties the table with TRUNCATE, after quoting the table name through formatBySymbol, and
     * returns whatever executeUpdateSql reports.
     */
    public static int deleteAll(Connection conn, String tableName, String symbol) throws Exception {
        String sql = "truncate table " + formatBySymbol(tableName, symbol);
        return executeUpdateSql(conn, sql);
    }

    /**
     * 根据主键判断记录是否存在
     *
     * @param conn
     * @param tableName
     * @param tableColumnsConfig
     * @param doc
     * @param keyIds
     * @return
     * @throws Exception
     */
    public static boolean isExistsDoc(Connection conn, String tableName, HashMap<String, Document> tableColumnsConfig, Document doc, String keyIds) throws Exception {
        // Builds "select <first key> from <table> where ..." from the upper-cased key names and
        // returns true as soon as one row matches. The table name is used as given, without
        // formatBySymbol.
        if (StringUtils.isBlank(keyIds)) {
            throw new Exception("主键Keyids不能为空!");
        }
        String dbType = getDbType(conn);
        StringBuilder sql = new StringBuilder();
        String[] keyIdsArray = keyIds.toUpperCase().split(",");
        sql.append("select ").append(keyIdsArray[0]).append(" from ").append(tableName).append(" where ");
        StringBuilder sqlWhere = new StringBuilder();
        Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);
        List<String> argValueKeyIds = new ArrayList<String>();
        for (String key : keyIdsArray) {
            if (sqlWhere.length() > 0) {
                sqlWhere.append(" and ");
            }
            String keyValue = DocumentUtil.getString(upperDoc, key);
            // A null key value becomes "KEY is null" with no placeholder. Oracle stores empty
            // strings as NULL, so there a blank value also becomes "is null". Example: keyIds
            // "id,code" with doc {id:5, code:null} gives "select ID from t where ID=? and CODE is
            // null ", and only ID is bound.
            if (upperDoc.get(key) == null || (dbType.equals("oracle") && StringUtils.isBlank(keyValue))) {//oracle的数据库，针对空字符串的情况，value也做为null处理.
                sqlWhere.append(key).append(" is null ");
            } else {
                sqlWhere.append(key).append("=?");
                // Only keys that received "=?" go into this list, so the bound values line up with
                // the placeholders.
                argValueKeyIds.add(key);
            }
        }
        sql.append(sqlWhere);
        LogUtil.debug("判断记录是否存在SQL=" + sql.toString());
        ResultSet rs = null;
        try {
            PreparedStatement pstmt = getPreparedStatement(conn, sql.toString());
            ETLDocToStatement.setDocValueToStatement(argValueKeyIds, tableColumnsConfig, upperDoc, pstmt);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(rs);
        }
    }


    /**
     * Reads every row of the table but selects only the key columns. keyIds is inserted into the
     * SELECT exactly as given, while the table name goes through formatBySymbol.
     */
    public static List<Document> listAllDocsByKeyIds(Connection conn, String tableName, String keyIds, String symbol) throws Exception {
        if (StringUtils.isBlank(keyIds)) {
            throw new Exception("主键Keyids不能为空!");
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(keyIds).append(" from ").append(formatBySymbol(tableName, symbol));
        LogUtil.debug("批量判断记录是否存在SQL=" + sql.toString());
        List<Document> docs = new ArrayList<Document>();
        ResultSet rs = null;
        try {
            PreparedStatement pstmt = getPreparedStatement(conn, sql.toString());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                docs.add(RdbUtil.resultSet2Doc(rs));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            close(rs);
        }
        return docs;
    }

    /**
     * 判断JDBC类型是否为数值类型
     */
    public static boolean isNumericType(int columnType) {
        // Returns true only when columnType equals one of the ten integer codes listed, and false
        // for every other code.
        if (columnType != 6 && columnType != 4 && columnType != -5 && columnType != 3 && columnType != 2
                && columnType != 8 && columnType != -7 && columnType != 5 && columnType != -6 && columnType != 7) {
            return false;
        }
        return true;
    }

    /**
     * 批量更新所有记录
     *
     * @param conn
     * @param tableName                         表名
     * @param docs                              documents
     * @param commitNum                         提交大小
     * @param keyIds                            主键字段
     * @param allNodeWriteTableColumnConfigs    要写入的字段
     * @param tableColumnsConfig                表字段信息
     * @param symbol                            字符标识
     * @param clearDocs                         是否释放内存
     * @return
     * @throws Exception
     */
    public static int batchUpdate(IETLBaseProcessEngine engine, Connection conn, String tableName, List<Document> docs, int commitNum,
                                  String keyIds, List<String> allNodeWriteTableColumnConfigs, HashMap<String, Document> tableColumnsConfig, String symbol, boolean clearDocs) throws Exception {
        // Builds "update ... set <cols> where <keys>" once and adds one batch entry per document.
        // Each entry binds the write columns first, then the upper-cased key columns, matching the
        // order of the placeholders.
        List<String> keyIdsList = CommonUtil.splitAsList(keyIds.toUpperCase());
        // A copy is made so that appending the key columns below leaves the caller's list
        // untouched. The SQL is built before that append, so the key columns do not appear in the
        // SET clause.
        List<String> allNodeWriteTableColumnConfigsCopys = new ArrayList<String>(allNodeWriteTableColumnConfigs);
        String sql = getUpdateSql(conn, tableName, allNodeWriteTableColumnConfigsCopys, tableColumnsConfig, keyIds, "", symbol);
        PreparedStatement pstmt = null;
        int i = 0;
        int w = 0;
        try {
            allNodeWriteTableColumnConfigsCopys.addAll(keyIdsList);
            pstmt = getPreparedStatement(conn, sql.toString());
            for (Document doc : docs) {
                // On thread interruption it clears the caller's docs list and returns the number
                // of documents added so far. That count includes rows added since the last
                // executeBatch, which this method does not execute.
                if (Thread.currentThread().isInterrupted()) {
                    docs.clear();
                    ETLProcessDebugLogUtil.log(engine, "调试", "线程被强制终止，退出批量更新.....");
                    return i;
                }
                // i counts every document processed and is the return value. w counts rows added
                // since the last flush, so the tail can be flushed after the loop.
                i++;
                w++;
                Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);
                ETLDocToStatement.setDocValueToStatement(allNodeWriteTableColumnConfigsCopys, tableColumnsConfig, upperDoc, pstmt);
                pstmt.addBatch();

                if (clearDocs) {
                    upperDoc = null;
                    doc = null;
                }
                // Example: with commitNum 1000 and 2500 documents, rows are flushed and committed
                // at 1000 and 2000, and the last 500 are flushed after the loop.
                if (commitNum > 0 && i % commitNum == 0) {
                    pstmt.executeBatch();
                    commit(conn);
                    engine.setCommitCount(i);
                    pstmt.clearBatch();
                    w = 0;
                    ETLProcessDebugLogUtil.log(engine, "调试", "已提交" + i + "条数据");
                }
            }
            if (w > 0) {
                pstmt.executeBatch();
                // When commitNum is 0 or less, the loop never flushes. Here the whole batch is
                // executed once without committing, and the commit is left to the caller.
                if (commitNum > 0) {
                    commit(conn);
                    engine.setCommitCount(i);
                    ETLProcessDebugLogUtil.log(engine, "调试", "已提交" + i + "条数据");
                }
                pstmt.clearBatch();
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        } finally {
            close(pstmt);
        }
        return i;
    }


    /**
     * 通过指定的sql进行批量更新
     *
     * @param conn
     * @param sql        sql记录 其中的参数会从docs中自动转到sql语句
     * @param docs       记录集
     * @param commitSize 提交记录数
     * @return
     * @throws Exception
     */
    public static int batchInsert(IETLBaseProcessEngine engine, Connection conn, String sql, List<Document> docs, int commitSize) throws Exception {
        // Runs each document as its own literal SQL on a plain Statement.
        // ETLSystemVarintUtil.replaceStringParams fills sql's parameters from the document's
        // values, so no placeholders are bound. Interruption, the commitSize cadence and the tail
        // flush work the same way as in batchUpdate.
        int i = 0;
        int w = 0;
        Statement stmt = null;
        // Keeps the most recently generated statement so the error log can show it. Because
        // statements are batched, that may not be the statement that actually failed.
        String tmpSql = "";
        try {
            stmt = conn.createStatement();
            for (Document doc : docs) {
                if (Thread.currentThread().isInterrupted()) {
                    docs.clear();
                    ETLProcessDebugLogUtil.log(engine, "调试", "线程被强制终止，退出批量Insert.....");
                    return i;
                }
                i++;
                w++;
                tmpSql = ETLSystemVarintUtil.replaceStringParams(engine, null, null, sql, doc, true, true);
                stmt.addBatch(tmpSql);
                if (commitSize > 0 && i % commitSize == 0) {
                    stmt.executeBatch();
                    commit(conn);
                    engine.setCommitCount(i);
                    stmt.clearBatch();
                    w = 0;
                    ETLProcessDebugLogUtil.log(engine, "调试", "已提交" + i + "条数据");
                }
            }
            if (w > 0) {
                stmt.executeBatch();
                if (commitSize > 0) {
                    commit(conn);
                    engine.setCommitCount(i);
                    ETLProcessDebugLogUtil.log(engine, "调试", "已提交" + i + "条数据");
                }
                stmt.clearBatch();
            }


        } catch (Exception e) {
            ETLProcessDebugLogUtil.log(engine, "错误", "批量执行SQL时出错:" + e.getMessage() + ",批量执行的SQL为:" + tmpSql);
            ExceptionUtil.log(e);
            throw e;
        } finally {
            close(stmt);
        }
        return i;
    }

    /**
     * 批量插入
     *
     * @param conn
     * @param tableName
     * @param docs
     * @param commitNum
     * @param allNodeWriteTableColumnConfigs
     * @param tableColumnsConfig
     * @param symbol
     * @param clearDocs
     * @param insertIntoSymbol
     * @return
     * @throws Exception
     */
    public static int batchInsert(IETLBaseProcessEngine engine, Connection conn, String tableName, List<Document> docs, int commitNum,
                                  List<String> allNodeWriteTableColumnConfigs, HashMap<String, Document> tableColumnsConfig, String symbol, boolean clearDocs, String insertIntoSymbol) throws Exception {
        // Prepares one INSERT for the given columns and binds each upper-cased document in that
        // column order. The batching, commit cadence, interruption handling and return count are
        // the same as in batchUpdate.
        String sql = getInsertSql(conn, tableName, allNodeWriteTableColumnConfigs, tableColumnsConfig, symbol, insertIntoSymbol);
        ETLProcessDebugLogUtil.log(engine, "调试", "执行批量插入数据分批提交大小为:" + commitNum);
        PreparedStatement pstmt = null;
        int i = 0;
        int w = 0;
        try {
            pstmt = conn.prepareStatement(sql);
            for (Document doc : docs) {
                if (Thread.currentThread().isInterrupted()) {
                    docs.clear();
                    ETLProcessDebugLogUtil.log(engine, "调试", "线程被强制终止，退出批量插入.....");
                    return i;
                }
                i++;
                w++;
                Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);
                ETLDocToStatement.setDocValueToStatement(allNodeWriteTableColumnConfigs, tableColumnsConfig, upperDoc, pstmt);
                if (clearDocs) {
                    upperDoc = null;
                    doc = null;
                }
                pstmt.addBatch();
                if (commitNum > 0 && i % commitNum == 0) {
                    pstmt.executeBatch();
                    commit(conn);
                    engine.setCommitCount(i);
                    pstmt.clearBatch();
                    w = 0;
                    ETLProcessDebugLogUtil.log(engine, "调试", "已提交" + i + "条数据");
                }
            }
            if (w > 0) {
                pstmt.executeBatch();
                if (commitNum > 0) {
                    commit(conn);
                    engine.setCommitCount(i);
                    ETLProcessDebugLogUtil.log(engine, "调试", "已全部提交" + i + "条数据");
                }
                pstmt.clearBatch();
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        } finally {
            close(pstmt);
        }
        return i;
    }

    /**
     * 大小写转换
     *
     * @param doc
     * @return
     */
    private static Document documentFieldsToUpperCase(Document doc) {
        // Renames each key that is not already upper case to its upper-case form, in place, and
        // returns the same Document. Keys are copied first so the map can be changed while
        // looping. "_id" becomes "_ID" holding the value from DocumentUtil.getDocumentObjectId. If
        // both "name" and "NAME" exist, the value under "name" overwrites the one under "NAME".
        List<String> allFieldIds = new ArrayList<String>();
        allFieldIds.addAll(doc.keySet());
        for (String key : allFieldIds) {
            String upcaseFieldId = key.toUpperCase();
            if (!upcaseFieldId.equals(key)) {
                if (key.equals("_id")) {
                    doc.put("_ID", DocumentUtil.getDocumentObjectId(doc));
                } else {
                    doc.put(key.toUpperCase(), doc.get(key));
                }
                doc.remove(key);
            }
        }
        return doc;
    }

    /**
     * 通过document 删除
     *
     * @param conn               数据库连接
     * @param tableName          表名
     * @param tableColumnsConfig 所有字段配置信息
     * @param doc                写入的数据
     * @param keyIds             主键ID，支持多个以,分隔
     * @param symbol             字符标识 如 [,] 等
     * @return
     */
    public static int deleteByDoc(Connection conn, String tableName, HashMap<String, Document> tableColumnsConfig, Document doc, String keyIds, String symbol) throws Exception {
        // Deletes the rows matching the document's key values. ClickHouse gets an "alter table ...
        // delete where" statement and other databases get a standard DELETE. It returns
        // executeUpdate's count.
        if (StringUtils.isBlank(keyIds)) {
            throw new Exception("主键Keyids不能为空!");
        }
        List<Object> keyValues = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        String dbType = getDbType(conn);
        tableName = formatBySymbol(tableName, symbol);
        if (dbType.equals("clickhouse")) {
            sql.append("alter table " + tableName + " delete  where ");
        } else {
            sql.append("delete from ").append(tableName).append(" where ");
        }
        Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);
        List<String> argValueKeyIds = new ArrayList<String>();
        // Fills argValueKeyIds with only the non-null key names, in the order of their "=?"
        // placeholders. Binding that list therefore matches the WHERE clause.
        String sqlWhere = getSqlWhereBoyDocAndKeyIds(conn, upperDoc, keyIds, argValueKeyIds, symbol);
        for (String fdName : argValueKeyIds) {
            keyValues.add(upperDoc.get(fdName));
        }
        sql.append(sqlWhere);
        LogUtil.debug("执行删除sql语句:" + sql);
        PreparedStatement pstmt = null;
        try {
            pstmt = getPreparedStatement(conn, sql.toString());
            ETLDocToStatement.setDocValueToStatement(argValueKeyIds, tableColumnsConfig, upperDoc, pstmt);
            return pstmt.executeUpdate();
        } catch (Exception ex) {
            LogUtil.info("执行SQL语句时报错:" + sql);
            throw ex;
        } finally {
            close(pstmt);
        }
    }

    /**
     * 根据Document进行insert
     *
     * @param doc                               写入的数据
     * @param tableName                         表名
     * @param readOnlyInsertNodeWriteTableColumnConfigs     所有字段配置信息
     * @param tableColumnsConfig                表所有字段配置,从数据库读取后缓存
     * @param hadValueCanUpdateFields           允许更新的非空字段
     * @param notNullCanUpdateFields            允许更新的空字段
     * @param insertIntoSymbol      如insert into,insert ignore into等值
     * @param symbol                字符标识 如 [,] 等
     * @return
     */
    public static int insert(ETLJdbcDataWriteParamsEntry jdbcDataWriteParamsEntry) throws Exception {


        // Inserts one document, taking the connection, table, document, column lists and SQL
        // symbols from the parameters entry.
        Connection conn = jdbcDataWriteParamsEntry.getConn();
        String tableName = jdbcDataWriteParamsEntry.getTableName();
        Document doc = jdbcDataWriteParamsEntry.getDataDoc();
        HashMap<String, Document> tableColumnsConfig = jdbcDataWriteParamsEntry.getTableColumnsConfig();
        List<String> readOnlyInsertNodeWriteTableColumnConfigs = jdbcDataWriteParamsEntry.getReadOnlyInsertNodeWriteTableColumnConfigs();
        String symbol = jdbcDataWriteParamsEntry.getSymbol();
        String insertIntoSymbol = jdbcDataWriteParamsEntry.getInsertIntoSymbol();
        List<String> hadValueCanUpdateFields = jdbcDataWriteParamsEntry.getHadValueCanUpdateFields();
        List<String> notNullCanUpdateFields = jdbcDataWriteParamsEntry.getNotNullCanUpdateFields();


        String dbType = getDbType(conn);
        Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);

        List<String> insertFields = new ArrayList<>();
        for (String columnName : readOnlyInsertNodeWriteTableColumnConfigs) {
            // A column listed in notNullCanUpdateFields is inserted only if the document has that
            // key, even when its value is null. A column listed in hadValueCanUpdateFields is
            // inserted only if its value is not blank. Example: columns [A,B,C], notNull [B],
            // hadValue [C] and doc {A:1, C:" "} insert only A.
            if (
                (!notNullCanUpdateFields.contains(columnName) || upperDoc.containsKey(columnName))
                    &&
                    (!hadValueCanUpdateFields.contains(columnName) || !StringUtils.isBlank(DocumentUtil.getString(upperDoc, columnName)))
            ) {
                insertFields.add(columnName);
            }
        }

        String sql = getInsertSql(conn, tableName, insertFields, tableColumnsConfig, symbol, insertIntoSymbol);
        String debugSql = "";
        if (AppContext.getDebug()) {
            // Formats the column list and the document as two parameter entries, each shown with
            // its class name, not as individual bound values.
            debugSql = formatParamsToSql(sql, insertFields, upperDoc);
            LogUtil.debug("SQL插入语句:" + debugSql);
        }

        PreparedStatement pstmt = null;
        int i = 0;
        try {
            pstmt = getPreparedStatement(conn, sql);
            ETLDocToStatement.setDocValueToStatement(insertFields, tableColumnsConfig, upperDoc, pstmt);

            i = pstmt.executeUpdate();
            // When executeUpdate returns 0 on hive or impala, the row is still counted as 1 in the
            // result.
            if (i == 0 && (dbType.equalsIgnoreCase("hive") || dbType.equalsIgnoreCase("impala"))) {
                i = 1;
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            if (StringUtils.isBlank(debugSql)) {
                debugSql = formatParamsToSql(sql, insertFields, upperDoc);
            }
            // The rethrown exception carries the SQL text and the original message. The original
            // stack trace is written only by ExceptionUtil.log above.
            throw new Exception("执行Insert时出错SQL=" + debugSql + " 错误信息:" + e.getMessage());
        } finally {
            close(pstmt);
        }
        return i;
    }

    /**
     * 获得insert sql
     *
     * @param conn
     * @param tableName
     * @param allInsertFields
     * @param tableColumnsConfig
     * @param symbol
     * @param insertIntoSymbol
     * @return
     * @throws Exception
     */
    private static String getInsertSql(Connection conn, String tableName, List<String> allInsertFields, HashMap<String, Document> tableColumnsConfig, String symbol, String insertIntoSymbol) throws Exception {
        // Quotes the table and each column name with formatBySymbol and adds one "?" for each
        // column. Example: fields [ID,NAME] with colIds "id","name" and symbol "`,`" give "insert
        // into `t`(`id`,`name`)values(?,?)". A field missing from tableColumnsConfig throws, and
        // the message lists the whole config.
        tableName = formatBySymbol(tableName, symbol);
        StringBuilder sql = new StringBuilder();
        if (StringUtils.isNotBlank(insertIntoSymbol)) {
            // When a prefix such as "insert ignore into" is given, it replaces both "insert into"
            // and the table name, and the column list follows the space directly.
            sql.append(insertIntoSymbol).append(" ");
        } else {
            sql.append("insert into ").append(tableName);
        }
        sql.append("(");
        StringBuilder valueStr = new StringBuilder();
        int i = 0;
        for (String columnName : allInsertFields) {
            // i works as a "first item written" flag, so commas go only between items and never
            // before the first.
            if (i == 1) {
                sql.append(",");
                valueStr.append(",");
            }
            Document columnDoc = tableColumnsConfig.get(columnName);
            if (columnDoc == null) {
                throw new Exception("ETL数据库表(" + tableName + ")缺少字段(" + columnName + "),当前读取的表字段配置为:" + tableColumnsConfig.toString());
            }
            // The SQL uses the stored colId as the real column name, not the upper-cased config
            // key.
            String dbFieldName = columnDoc.getString("colId");
            dbFieldName = formatBySymbol(dbFieldName, symbol);
            sql.append(dbFieldName);
            valueStr.append("?");
            i = 1;
        }
        sql.append(")values(").append(valueStr).append(")");
        LogUtil.debug(sql.toString());
        return sql.toString();
    }

    /**
     * 根据Document进行更新
     *
     * @param doc                   写入的数据
     * @param tableName             表名
     * @param tableColumnsConfig    所有字段配置信息
     * @param keyIds                主键ID，支持多个以,分隔
     * @param hadValueCanUpdateFields   允许更新的非空字段
     * @param notNullCanUpdateFields    允许更新的空字段
     * @param allNodeWriteTableColumnConfigs    所有要写入的字段
     * @param symbol                字符标识 如 [,] 等
     * @return
     */
    public static int update(ETLJdbcDataWriteParamsEntry jdbcDataWriteParamsEntry) throws Exception {

        // Updates one document by its keys and returns executeUpdate's count. The SET columns pass
        // the same two-list filter as insert. The WHERE clause comes from
        // getSqlWhereBoyDocAndKeyIds.
        Connection conn = jdbcDataWriteParamsEntry.getConn();
        String tableName = jdbcDataWriteParamsEntry.getTableName();
        Document doc = jdbcDataWriteParamsEntry.getDataDoc();
        String keyIds = jdbcDataWriteParamsEntry.getKeyIds();
        HashMap<String, Document> tableColumnsConfig = jdbcDataWriteParamsEntry.getTableColumnsConfig();
        List<String> allNodeWriteTableColumnConfigs = jdbcDataWriteParamsEntry.getReadOnlyUpdateNodeWriteTableColumnConfigs();
        List<String> hadValueCanUpdateFields = jdbcDataWriteParamsEntry.getHadValueCanUpdateFields();
        List<String> notNullCanUpdateFields = jdbcDataWriteParamsEntry.getNotNullCanUpdateFields();
        String symbol = jdbcDataWriteParamsEntry.getSymbol();

        Document upperDoc = DocumentUtil.documentFieldsToUpperCase(doc);
        List<String> needUpdateunionKeyIds = new ArrayList<>();
        // This must run before binding: it collects the key names that got placeholders, and those
        // are appended after the SET fields so the binding order matches the SQL.
        String sqlWhere = getSqlWhereBoyDocAndKeyIds(conn, upperDoc, keyIds, needUpdateunionKeyIds, symbol);

        List<String> updateFields = new ArrayList<>();
        for (String columnName : allNodeWriteTableColumnConfigs) {
            if (
                (!notNullCanUpdateFields.contains(columnName) || upperDoc.containsKey(columnName))
                    &&
                    (!hadValueCanUpdateFields.contains(columnName) || !StringUtils.isBlank(DocumentUtil.getString(upperDoc, columnName)))
            ) {
                updateFields.add(columnName);
            }
        }
        // keyIds is passed as "", so getUpdateSql uses the sqlWhere built above and not its own
        // key loop.
        String sql = getUpdateSql(conn, tableName, updateFields, tableColumnsConfig, "", sqlWhere, symbol);
        updateFields.addAll(needUpdateunionKeyIds);
        String debugSql = "";
        if (AppContext.getDebug()) {
            debugSql = formatParamsToSql(sql, updateFields, upperDoc);
            LogUtil.debug(debugSql);
        }
        int i = 0;
        PreparedStatement pstmt = null;
        try {
            pstmt = getPreparedStatement(conn, sql.toString());
            ETLDocToStatement.setDocValueToStatement(updateFields, tableColumnsConfig, upperDoc, pstmt);
            i = 0;
            i = pstmt.executeUpdate();
            if (AppContext.getDebug()) {
                LogUtil.debug("Update sql执行结果=" + i);
            }
        } catch (Exception e) {

            if (StringUtils.isBlank(debugSql)) {
                debugSql = formatParamsToSql(sql, updateFields, upperDoc);
                LogUtil.info("sql=" + debugSql);
            }
            throw e;
        } finally {
            close(pstmt);
        }
        return i;
    }

    /**
     * Advances the cursor from its current position until the end, so rows the cursor has already
     * passed are left out. listDocsByPage relies on this to skip rows.
     */
    public static List<Document> resultSet2Docs(ResultSet rs) throws Exception {
        List<Document> listDocs = new ArrayList<Document>();
        while (rs.next()) {
            listDocs.add(resultSet2Doc(rs));
        }
        return listDocs;
    }


    /**
     * Converts the current row without moving the cursor. Each column is stored under its label,
     * or under its column name when the label is empty.
     */
    public static Document resultSet2Doc(ResultSet rs) throws Exception {
        Document doc = new Document();
        ResultSetMetaData rsmd = rs.getMetaData(); //获得结果集数据项
        int cols = rsmd.getColumnCount();
        for (int i = 1; i <= cols; i++) {
            String columnName = rsmd.getColumnLabel(i); //优先使用字段别名
            if (null == columnName || 0 == columnName.length()) {
                columnName = rsmd.getColumnName(i);
            }
            //获取数据库表对应字段类型
            int fdType = rsmd.getColumnType(i);
            if ((java.sql.Types.CLOB == fdType) || (java.sql.Types.NCLOB == fdType)) {
                doc.put(columnName, rs.getString(i));//CLOB  NCLOB  相当于String
            } else if (java.sql.Types.BLOB == fdType) { //BLOB 相当于java.lang.byte[]
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The BLOB is looked up by column label and not by index, then read one byte at a
                // time into a byte array. A null BLOB is stored as null.
                Blob blob = rs.getBlob(columnName);
                if (blob != null) {
                    InputStream ins = blob.getBinaryStream();
                    int b = -1;
                    while ((b = ins.read()) != -1) {
                        baos.write(b);
                    }
                    //读取的数据保存到baos中，然后转化成byte[]
                    doc.put(columnName, baos.toByteArray());
                    ins.close();
                } else {
                    doc.put(columnName, null);
                }
            } else if (java.sql.Types.LONGVARBINARY == fdType) {
                byte[] byteArray = rs.getBytes(columnName);
                doc.put(columnName, byteArray);
            } else if (java.sql.Types.TIMESTAMP == fdType) {
                Timestamp vobj = rs.getTimestamp(i);
                // ETLTimeStampFormatUtil formats the timestamp according to the connection's
                // database type, which is looked up again for every timestamp column.
                doc.put(columnName, ETLTimeStampFormatUtil.formatTimeStrampTime(
                    getDbType(
                        rs.getStatement().getConnection()),
                    vobj));
            } else if (java.sql.Types.DATE == fdType) {//date 相当java.sql.Date
                Object timeObject = rs.getObject(i);
                // A DATE value whose text is exactly 4 characters, such as a year "2020", is kept
                // as that text. Other dates become "yyyy-MM-dd" strings. A null date adds no key
                // at all, unlike the other branches, which store null.
                if (timeObject != null && timeObject.toString().length() == 4) {//read year
                    String timeStr = timeObject.toString();
                    doc.put(columnName, timeStr);
                } else {
                    Date timeObj = rs.getDate(i);
                    if (timeObj != null) {
                        String timeStr = DateTimeUtil.formatDateTime(timeObj, "yyyy-MM-dd");
                        doc.put(columnName, timeStr);
                    }
                }
            } else if (java.sql.Types.NUMERIC == fdType || java.sql.Types.DECIMAL == fdType) {//NUMERIC:Number(0)      DECIMAL:Decimal
                BigDecimal bgdec = rs.getBigDecimal(i);
                if (bgdec != null) {
                    // toPlainString turns, for example, a BigDecimal 1E+3 into "1000" and not
                    // "1E+3".
                    doc.put(columnName, bgdec.toPlainString());//防止科学计数法发生，拿去数据统一转字符串处理
                } else {
                    doc.put(columnName, null);
                }
            } else if (java.sql.Types.BIGINT == fdType) {
                doc.put(columnName, rs.getString(i));//BIGINT 按字符串读取
            } else if (java.sql.Types.BIT == fdType) {//处理bit类型
                Object obj = rs.getObject(i);
                if (obj instanceof Boolean) {
                    doc.put(columnName, rs.getBoolean(i));
                } else {//驱动返回的不是Boolean时按整数读取
                    doc.put(columnName, rs.getInt(i));
                }
            } else {
                doc.put(columnName, rs.getObject(i));
            }
        }
        return doc;
    }

    /**
     * Builds "<column>=?" pairs for the fields that have a config entry and skips unknown fields
     * with an info log. ClickHouse uses "alter table t update" and other databases use "update t
     * set". The table name is used as given. Non-blank keyIds become "where k1=? and k2=?" with
     * the key names exactly as passed. Otherwise sqlWhere is appended, with " where " added in
     * front unless it already contains "where".
     */
    private static String getUpdateSql(Connection conn, String tableName, List<String> fields, HashMap<String, Document> tableColumnsConfig,
                                       String keyIds, String sqlWhere, String symbol) throws Exception {
        StringBuilder sql = new StringBuilder();
        String rdbType = getDbType(conn);
        if (rdbType.equalsIgnoreCase("clickhouse")) {
            sql.append("alter table " + tableName + " update ");
            int i = 0;
            for (String columnName : fields) {
                Document tableFieldConfigMap = tableColumnsConfig.get(columnName);
                if (tableFieldConfigMap != null) {
                    if (i == 1) {
                        sql.append(",");
                    }
                    String dbFieldName = tableFieldConfigMap.getString("colId");
                    dbFieldName = formatBySymbol(dbFieldName, symbol);
                    sql.append(dbFieldName).append("=").append("?");
                    i = 1;
                } else {
                    LogUtil.info("输出节点中配置了表中不存在字段:" + columnName);
                }
            }
        } else {
            sql.append("update ").append(tableName).append(" set ");
            int i = 0;
            for (String columnName : fields) {
                Document tableFieldConfigMap = tableColumnsConfig.get(columnName);
                if (tableFieldConfigMap != null) {
                    if (i == 1) {
                        sql.append(",");
                    }
                    String dbFieldName = tableFieldConfigMap.getString("colId");
                    dbFieldName = formatBySymbol(dbFieldName, symbol);
                    sql.append(dbFieldName).append("=").append("?");
                    i = 1;
                } else {
                    LogUtil.info("输出节点中配置了表中不存在字段:" + columnName);
                }
            }

        }
        if (StringUtils.isNotBlank(keyIds)) {
            sql.append(" where ");
            int i = 0;
            String[] keyIdArray = keyIds.split(",");
            for (String keyId : keyIdArray) {
                if (i == 1) {
                    sql.append(" and ");
                }
                sql.append(keyId + "=?");
                i = 1;
            }
        } else if (StringUtils.isNotBlank(sqlWhere)) {
            if (sqlWhere.contains("where")) {
                sql.append(sqlWhere);
            } else {
                sql.append(" where ").append(sqlWhere);
            }
        }
        return sql.toString();
    }

    /**
     * 根据条件获得条件语法
     *
     * @param conn            连接
     * @param doc             数据
     * @param keyIds          主键ID [支持多个]
     * @param updateKeyIds    更新使用的keyids
     * @param symbol
     * @return
     */
    private static String getSqlWhereBoyDocAndKeyIds(Connection conn, Document doc, String keyIds, List<String> updateKeyIds, String symbol) throws Exception {
        // Expects doc to already have upper-case keys. Example: keyIds "id,code", symbol "[,]" and
        // doc {ID:1, CODE:null} give "[id]=? and [code] is null ", and updateKeyIds receives only
        // ID. Key names in the SQL keep their given case, while the list holds the upper-case
        // names used to look up values.
        String dbType = RdbUtil.getDbType(conn);
        StringBuilder sqlWhere = new StringBuilder();
        List<String> unionKeyIdArray = CommonUtil.splitAsList(keyIds);
        int j = 0;
        for (String unKeyId : unionKeyIdArray) {
            if (j > 0) {
                sqlWhere.append(" and ");
            }
            if (doc.get(unKeyId.toUpperCase()) == null || (dbType.equals("oracle") && StringUtils.isBlank(DocumentUtil.getString(doc, unKeyId.toUpperCase())))) {
                sqlWhere.append(formatBySymbol(unKeyId, symbol)).append(" is null ");
            } else {
                updateKeyIds.add(unKeyId.toUpperCase());
                sqlWhere.append(formatBySymbol(unKeyId, symbol)).append("=?");
            }
            j++;
        }
        return sqlWhere.toString();
    }

    /**
     * 将参数转为Sql 语句
     *
     * @param sql    原始sql
     * @param params 参数
     * @return
     */
    private static String formatParamsToSql(String sql, Object... params) {
        // Each non-null parameter is rendered as its class name and value, each null as "null",
        // with entries joined by commas after the marker " 传入参数=>".
        String paramsStr = "";
        for (Object fdValue : params) {
            if (fdValue != null) {
                if (StringUtils.isBlank(paramsStr)) {
                    paramsStr = "类型:" + fdValue.getClass().getName() + " 值:" + fdValue;
                } else {
                    paramsStr = paramsStr + ",类型:" + fdValue.getClass().getName() + " 值:" + fdValue;
                }
            } else {
                paramsStr = StringUtils.isBlank(paramsStr) ? "null" : paramsStr + ",null";
            }
        }
        return sql + " 传入参数=>" + paramsStr;
    }

    /**
     * Pages by capping the result at pageNo*pageSize rows and positioning the cursor just before
     * the page's first row. Example: pageNo 3 and pageSize 10 give maxRows 30 and startNo 20, so
     * absolute(20) leaves resultSet2Docs reading rows 21 to 30. A pageNo below 1 is treated as 1.
     */
    public static List<Document> listDocsByPage(Connection conn, String sql, int pageNo, int pageSize, Object... params) throws Exception {
        List<Document> docs = new ArrayList<Document>();
        String dbType = RdbUtil.getDbType(conn);
        ResultSet rs = null;
        try {
            PreparedStatement pstmt;
            // For hdb the statement is prepared with default options. Every other type gets a
            // scroll-insensitive statement so absolute and previous can move the cursor.
            if (dbType.equals("hdb")) {
                pstmt = conn.prepareStatement(sql);
            } else {
                pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }//判断是否为hdb
            int i = 1;
            for (Object p : params) {
                pstmt.setObject(i, p);
                i++;
            }
            if (pageNo < 1) {
                pageNo = 1;
            }
            int maxCount = pageNo * pageSize;
            int startNo = (pageNo - 1) * pageSize;
            pstmt.setMaxRows(maxCount);
            rs = pstmt.executeQuery();
            if (startNo < 1) {
                // For the first page it moves to row 1 and back, leaving the cursor before the
                // first row so row 1 is included.
                rs.absolute(1);
                rs.previous();
            } else {
                rs.absolute(startNo);
            }
            docs = resultSet2Docs(rs);

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionUtil.log(e);
            LogUtil.info("SQL执行出错:" + sql);
            // Only the message is rethrown, in a new Exception. The stack trace was printed and
            // logged just above.
            throw new Exception(e.getMessage());
        } finally {
            close(rs);
        }

        return docs;
    }

    /**
     * Wraps the name in double quotes for oracle and in single quotes for postgresql, and returns
     * other names unchanged.
     */
    public static String handleTableName(Connection conn, String sourceTableName) throws Exception {
        String dbType = getDbType(conn);
        if (dbType.equals("oracle")) {
            return "\"" + sourceTableName + "\"";
        } else if (dbType.equals("postgresql")) {
            return "'" + sourceTableName + "'";
        } else {
            return sourceTableName;
        }
    }

    /**
     * 判断数据库链接是否为sybase
     *
     * @param connection
     * @return
     */
    public static boolean isSybase(Connection connection) {

        // Returns true only for a jTDS connection whose getServerType() returns 2. Connections
        // from any other driver return false.
        if (connection instanceof JtdsConnection) {
            int serverType = ((JtdsConnection) connection).getServerType();
            if (serverType == 2) {
                return true;
            }
        }
        return false;
    }


}
