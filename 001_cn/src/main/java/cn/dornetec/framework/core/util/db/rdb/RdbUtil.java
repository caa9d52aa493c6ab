/*
 * JDBC helpers built around Document. getConnection returns either a pooled connection registered
 * with the thread context or a plain driver connection. Statement helpers bind positional
 * parameters, close their statements on failure, and map result rows to Document by column label,
 * and from there to beans through DocumentUtil. saveDoc writes with an update first and an insert
 * when no row was hit. Commit and connection closing stay with the caller.
 */
package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.datasource.DataSourceConnector;
import cn.dornetec.framework.core.datasource.RdbDataSource;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.bson.Document;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import java.util.Collections;
import java.util.Map;

/**
 * 关系数据库的读写
 */
public class RdbUtil {

	/**
	 * 数据源的链接: 链接池数据源(RDB)从其链接池获取,调用者没有关闭时在线程的上下文关闭时关闭;其他为JDBC短链接,用完后由调用者关闭
	 */
	public static Connection getConnection(String configId) throws Exception {
		DataSource dataSource = RdbDataSource.getDataSource(configId);
		if (dataSource == null) {
			// Without a pool for configId, each call opens a new driver connection that is not
			// registered with the thread context.
			return DataSourceConnector.getDriverConnection(RdbDataSource.getDataSourceConfig(configId));
		}
		Connection conn = dataSource.getConnection();
		// Registering the pooled connection in the thread's list lets the context close it later
		// when the caller does not.
		AppContext.getThreadConnections().add(conn);
		return conn;
	}

	/**
	 * 空的分页结果,页码pageNo和每页条数pageSize取自请求参数
	 */
	public static <T> IBasePageBean<T> getPageBean(Class<T> clazz) {
		PageBean<T> pageBean = new PageBean<T>();
		// A missing or non-numeric pageNo defaults to 1, and 0 or negative values are raised to 1;
		// pageSize falls back to PageBean's own default.
		pageBean.setPageNo(Math.max(1, NumberUtils.toInt(RequestUtil.getString("pageNo"), 1)));
		pageBean.setPageSize(Math.max(1, NumberUtils.toInt(RequestUtil.getString("pageSize"), pageBean.getPageSize())));
		return pageBean;
	}

	/** 数据源的一个新的JDBC连接(不取自链接池),用完后由调用者关闭 */
	public static Connection getNewConnection(String configId) throws Exception {
		return DataSourceConnector.getDriverConnection(RdbDataSource.getDataSourceConfig(configId));
	}

	/**
	 * 连接的数据库类型(小写): mysql(含MariaDB)、postgresql、greenplum、oracle、sqlserver、db2、clickhouse、hive、
	 * impala、hdb(HANA)、dm,其他为数据库产品名的小写
	 */
	public static String getDbType(Connection conn) throws Exception {
		String productName = conn.getMetaData().getDatabaseProductName().toLowerCase();
		// The first contained key wins, so the array order decides when a product name contains
		// several keys; mariadb maps to mysql and "dm dbms" to dm.
		String[][] types = { { "greenplum", "greenplum" }, { "postgresql", "postgresql" }, { "mysql", "mysql" }, { "mariadb", "mysql" },
				{ "oracle", "oracle" }, { "sql server", "sqlserver" }, { "db2", "db2" }, { "clickhouse", "clickhouse" }, { "hive", "hive" },
				{ "impala", "impala" }, { "hdb", "hdb" }, { "dm dbms", "dm" } };
		for (String[] type : types) {
			if (productName.contains(type[0])) {
				return type[1];
			}
		}
		// An unmatched product is returned as its full lower-cased name.
		return productName;
	}

	/** 切换连接的当前模式(schema),为空时不切换 */
	public static void changeSchema(Connection conn, String schema) throws Exception {
		if (StringUtils.isNotBlank(schema)) {
			conn.setSchema(schema);
		}
	}

	/** 非自动提交的连接提交事务 */
	public static void commit(Connection conn) throws Exception {
		if (conn != null && !conn.getAutoCommit()) {
			conn.commit();
		}
	}

	/** 关闭结果集及其语句 */
	public static void close(ResultSet rs) throws SQLException {
		if (rs != null) {
			// The statement is taken before rs.close(), since JDBC methods on a closed result set
			// throw.
			Statement stmt = rs.getStatement();
			rs.close();
			close(stmt);
		}
	}

	public static void close(Statement stmt) throws SQLException {
		if (stmt != null) {
			stmt.close();
		}
	}

	/** 关闭连接,关闭时的错误只记录日志 */
	public static void closeConn(Connection conn) {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException e) {
			ExceptionUtil.log(e);
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws Exception {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameter indices start at 1, so array slot i binds placeholder i + 1.
				pstmt.setObject(i + 1, params[i]);
			}
		} catch (Exception e) {
			// A binding failure closes the statement before rethrowing, so it does not stay open.
			close(pstmt);
			throw e;
		}
		return pstmt;
	}

	/** 执行增删改的SQL,返回影响的行数 */
	public static int executeUpdateSql(Connection conn, String sql, Object... params) throws Exception {
		PreparedStatement pstmt = prepare(conn, sql, params);
		try {
			return pstmt.executeUpdate();
		} finally {
			close(pstmt);
		}
	}

	/** 依次批量执行多条SQL,返回各条影响的行数 */
	public static int[] executeBatchUpdateSql(Connection conn, List<String> sqls) throws Exception {
		Statement stmt = conn.createStatement();
		try {
			for (String sql : sqls) {
				// The batch uses a plain Statement, so each SQL string runs exactly as given, with
				// no parameters.
				stmt.addBatch(sql);
			}
			return stmt.executeBatch();
		} finally {
			close(stmt);
		}
	}

	/** 执行查询的SQL,返回的结果集由调用者用close(ResultSet)关闭 */
	public static ResultSet executeQuerySql(Connection conn, String sql, Object... params) throws Exception {
		PreparedStatement pstmt = prepare(conn, sql, params);
		try {
			// On success the statement must stay open for the result set; close(ResultSet) closes
			// both.
			return pstmt.executeQuery();
		} catch (Exception e) {
			close(pstmt);
			throw e;
		}
	}

	/** 查询结果的所有行 */
	public static List<Document> listDocs(Connection conn, String sql, Object... params) throws Exception {
		ResultSet rs = executeQuerySql(conn, sql, params);
		try {
			List<Document> docs = new ArrayList<Document>();
			while (rs.next()) {
				docs.add(resultSet2Doc(rs));
			}
			return docs;
		} finally {
			close(rs);
		}
	}

	/** 查询结果的第一行,没有时为null */
	public static Document getDoc(Connection conn, String sql, Object... params) throws Exception {
		ResultSet rs = executeQuerySql(conn, sql, params);
		try {
			return rs.next() ? resultSet2Doc(rs) : null;
		} finally {
			close(rs);
		}
	}

	/** 查询结果第一行第一列的值(字符串),没有时为null */
	public static String getColumnValue(Connection conn, String sql, Object... params) throws Exception {
		ResultSet rs = executeQuerySql(conn, sql, params);
		try {
			// The value comes back as a string, for example the count(*) that callers parse with
			// Long.parseLong.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			close(rs);
		}
	}

	/** 结果集的当前行,字段名为列的别名 */
	public static Document resultSet2Doc(ResultSet rs) throws Exception {
		Document doc = new Document();
		ResultSetMetaData rsmd = rs.getMetaData();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			// Keys are column labels, so "select a as b" yields key b, and a repeated label
			// overwrites the earlier column.
			doc.put(rsmd.getColumnLabel(i), rs.getObject(i));
		}
		return doc;
	}

	/** 放入SQL字符串常量中的值: 单引号写为两个单引号 */
	public static String formatSqlValue(String value) {
		// For example, O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}

	/** 查询结果的第一行转为clazz的JavaBean,没有结果时为null */
	public static <T> T getBean(Connection conn, Class<T> clazz, String sql, Object... params) throws Exception {
		List<Document> docs = listDocs(conn, sql, params);
		// Every row is read, and only the first is converted.
		return docs.isEmpty() ? null : DocumentUtil.doc2Bean(docs.get(0), clazz);
	}

	/** 表中keyId列的值在ids(逗号分隔)之中的行,转为clazz的JavaBean */
	public static <T> List<T> listBeansByKeyIds(Connection conn, String tableName, String ids, String keyId, Class<T> clazz) throws Exception {
		List<String> idList = CommonUtil.splitAsList(ids);
		// Empty ids return an empty list without running a query, because "in ()" is not valid
		// SQL.
		if (idList.isEmpty()) {
			return new ArrayList<T>();
		}
		// One ? per id; for example, three ids give "in (?,?,?)", each bound as a string.
		String sql = "select * from " + tableName + " where " + keyId + " in (" + String.join(",", Collections.nCopies(idList.size(), "?")) + ")";
		return DocumentUtil.docs2Beans(listDocs(conn, sql, idList.toArray()), clazz);
	}

	/** 文档存入表中: 按主键列keyId更新,没有这一行时插入;文档的键为列名(Mongo的_id除外) */
	public static int saveDoc(Connection conn, String tableName, Document doc, String keyId) throws Exception {
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> item : doc.entrySet()) {
			// _id and the key column are left out of the SET list; the key value is appended last
			// so it binds to the final ? in the WHERE clause.
			if (!item.getKey().equals("_id") && !item.getKey().equals(keyId)) {
				columns.add(item.getKey());
				values.add(item.getValue());
			}
		}
		values.add(doc.get(keyId));
		// For example, {id:1, name:a, age:2} with keyId "id" runs "update t set name=?,age=? where
		// id=?" with [a, 2, 1]. When doc has no other columns, a select counts existing rows
		// instead.
		int r = columns.isEmpty() ? listDocs(conn, "select " + keyId + " from " + tableName + " where " + keyId + "=?", values.toArray()).size()
				: executeUpdateSql(conn, "update " + tableName + " set " + String.join("=?,", columns) + "=? where " + keyId + "=?", values.toArray());
		if (r == 0) {
			// The key column goes last in the insert column list, which matches the key value
			// already at the end of values.
			columns.add(keyId);
			r = executeUpdateSql(conn, "insert into " + tableName + " (" + String.join(",", columns) + ") values ("
					+ String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
		}
		// The count comes from whichever statement ran last: the update, the select, or the
		// insert.
		return r;
	}
}
