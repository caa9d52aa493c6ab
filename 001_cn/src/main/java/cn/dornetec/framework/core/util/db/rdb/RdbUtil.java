package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.datasource.DataSourceConnector;
import cn.dornetec.framework.core.datasource.RdbDataSource;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.bson.Document;

/**
 * 关系数据库的读写
 */
public class RdbUtil {

	/**
	 * 数据源的链接: 链接池数据源(RDB)从其链接池获取,其他为JDBC短链接,用完后由调用者关闭
	 */
	public static Connection getConnection(String configId) throws Exception {
		DataSource dataSource = RdbDataSource.getDataSource(configId);
		return dataSource != null ? dataSource.getConnection() : DataSourceConnector.getDriverConnection(RdbDataSource.getDataSourceConfig(configId));
	}

	/**
	 * 空的分页结果,页码pageNo和每页条数pageSize取自请求参数
	 */
	public static <T> IBasePageBean<T> getPageBean(Class<T> clazz) {
		PageBean<T> pageBean = new PageBean<T>();
		pageBean.setPageNo(Math.max(1, NumberUtils.toInt(RequestUtil.getString("pageNo"), 1)));
		pageBean.setPageSize(Math.max(1, NumberUtils.toInt(RequestUtil.getString("pageSize"), pageBean.getPageSize())));
		return pageBean;
	}

	/** 执行带参数的SQL查询,每行为一个文档(列名为键) */
	public static List<Document> listDocs(Connection conn, String sql, Object... params) throws Exception {
		List<Document> docs = new ArrayList<Document>();
		try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Document doc = new Document();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					doc.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				docs.add(doc);
			}
		}
		return docs;
	}

	/** 查询结果第一行第一列的值,没有结果时为null */
	public static String getColumnValue(Connection conn, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			return rs.next() && rs.getObject(1) != null ? rs.getObject(1).toString() : null;
		}
	}

	/** 查询结果的第一行转为clazz的JavaBean,没有结果时为null */
	public static <T> T getBean(Connection conn, Class<T> clazz, String sql, Object... params) throws Exception {
		List<Document> docs = listDocs(conn, sql, params);
		return docs.isEmpty() ? null : DocumentUtil.doc2Bean(docs.get(0), clazz);
	}

	/** 表中keyId列的值在ids(逗号分隔)之中的行,转为clazz的JavaBean */
	public static <T> List<T> listBeansByKeyIds(Connection conn, String tableName, String ids, String keyId, Class<T> clazz) throws Exception {
		List<String> idList = CommonUtil.splitAsList(ids);
		if (idList.isEmpty()) {
			return new ArrayList<T>();
		}
		String sql = "select * from " + tableName + " where " + keyId + " in (" + String.join(",", Collections.nCopies(idList.size(), "?")) + ")";
		return DocumentUtil.docs2Beans(listDocs(conn, sql, idList.toArray()), clazz);
	}

	/** 执行带参数的insert、update、delete或DDL语句,返回影响的行数 */
	public static int executeUpdateSql(Connection conn, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = prepare(conn, sql, params)) {
			return ps.executeUpdate();
		}
	}

	/** 文档存入表中: 按主键列keyId更新,没有这一行时插入;文档的键为列名(Mongo的_id除外) */
	public static int saveDoc(Connection conn, String tableName, Document doc, String keyId) throws Exception {
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> item : doc.entrySet()) {
			if (!item.getKey().equals("_id") && !item.getKey().equals(keyId)) {
				columns.add(item.getKey());
				values.add(item.getValue());
			}
		}
		values.add(doc.get(keyId));
		int r = executeUpdateSql(conn, "update " + tableName + " set " + String.join("=?,", columns) + "=? where " + keyId + "=?", values.toArray());
		if (r == 0) {
			columns.add(keyId);
			r = executeUpdateSql(conn, "insert into " + tableName + " (" + String.join(",", columns) + ") values ("
					+ String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
		}
		return r;
	}

	/** 拼入SQL文本的字符串值: 单引号写为两个单引号 */
	public static String formatSqlValue(String value) {
		return StringUtils.replace(value, "'", "''");
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
