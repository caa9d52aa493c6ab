/*
 * Runs SQL statements stored as configurations, looked up by sqlConfigId. Each public call loads
 * the config through SqlConfigUtil and fails when it is missing. parseSql then turns the SQL into
 * a prepared statement with its parameters taken from doc, and the statement runs on a connection
 * from RdbUtil for the config's data source. The connection is closed in finally, and the elapsed
 * milliseconds are added to RdbSqlConfigCache even when the call fails. insert, update and delete
 * all run executeUpdate; only the stored SQL decides what they do.
 */
package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.util.SystemVarintUtil;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;
import cn.dornetec.framework.dm.service.RdbSqlConfigCache;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 按SQL配置(sqlConfigId)读写关系数据库(动态脚本以此类名导入): SQL中的#{字段}为参数(?),其值取自文档(以$或#开头的为系统变量),
 * ${字段}直接替换为文档中的值(见SystemVarintUtil.replaceSqlParams);每次执行的耗时记入RdbSqlConfigCache
 */
public class RdbMapperUtil {

	/**
	 * Group 1 is the text between the braces, which may not contain '}'. For example, "#{ name }"
	 * yields " name ", which is then trimmed to "name".
	 */
	private static final Pattern PARAM = Pattern.compile("#\\{([^}]+)\\}");

	/** 执行SQL的数据源: SQL配置的dbConnId,为空时为其数据模型的数据源 */
	private static String getDbConnId(P_RdbSqlConfigEntry sqlConfig) throws Exception {
		// An explicit dbConnId on the SQL config takes precedence over the data source of the
		// config's model.
		if (StringUtils.isNotBlank(sqlConfig.getDbConnId())) {
			return sqlConfig.getDbConnId();
		}
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(sqlConfig.getModelId());
		if (modelConfig == null) {
			throw new Exception("SQL配置(" + sqlConfig.getConfigId() + ")没有指定数据源!");
		}
		return modelConfig.getDbConnId();
	}

	private static P_RdbSqlConfigEntry getSqlConfig(String sqlConfigId) throws Exception {
		P_RdbSqlConfigEntry sqlConfig = SqlConfigUtil.getSqlConfig(sqlConfigId);
		if (sqlConfig == null) {
			throw new Exception("SQL配置(" + sqlConfigId + ")不存在!");
		}
		return sqlConfig;
	}

	/** SQL配置的语句: #{字段}换为?,其值依次放入params */
	private static String parseSql(P_RdbSqlConfigEntry sqlConfig, Document doc, List<Object> params) throws Exception {
		// ${} substitution runs before the pattern match, so only the #{} markers left afterwards
		// become ? placeholders.
		Matcher matcher = PARAM.matcher(SystemVarintUtil.replaceSqlParams(sqlConfig.getSql(), doc));
		StringBuffer sql = new StringBuffer();
		while (matcher.find()) {
			String fdName = matcher.group(1).trim();
			// Values are added in the order the markers appear, matching the ? order, and a field
			// missing from doc binds null. For example, "a=#{a} and b=#{$x}" binds doc.get("a")
			// and then the value of system variable $x.
			params.add(fdName.startsWith("$") || fdName.startsWith("#") ? SystemVarintUtil.prarserFieldValue(doc, fdName) : doc.get(fdName));
			matcher.appendReplacement(sql, "?");
		}
		return matcher.appendTail(sql).toString();
	}

	public static Document selectOne(String sqlConfigId, Document doc) throws Exception {
		List<Document> docs = selectList(sqlConfigId, doc);
		// The full result list is fetched and only its first row is returned.
		return docs.isEmpty() ? null : docs.get(0);
	}

	public static List<Document> selectList(String sqlConfigId, Document doc) throws Exception {
		P_RdbSqlConfigEntry sqlConfig = getSqlConfig(sqlConfigId);
		List<Object> params = new ArrayList<Object>();
		String sql = parseSql(sqlConfig, doc, params);
		// Timing starts after parsing but before the connection is obtained, so connection time
		// counts toward the recorded runtime.
		long startTime = System.currentTimeMillis();
		Connection conn = RdbUtil.getConnection(getDbConnId(sqlConfig));
		try {
			return RdbUtil.listDocs(conn, sql, params.toArray());
		} finally {
			RdbUtil.closeConn(conn);
			// Runs in finally, so failed executions are recorded as well.
			RdbSqlConfigCache.addRunTime(sqlConfigId, System.currentTimeMillis() - startTime);
		}
	}

	/** 查询结果的第pageNo页(从1开始),每页pageSize行 */
	public static IBasePageBean<Document> selectListByPage(String sqlConfigId, int pageNo, int pageSize, Document doc) throws Exception {
		P_RdbSqlConfigEntry sqlConfig = getSqlConfig(sqlConfigId);
		List<Object> params = new ArrayList<Object>();
		String sql = parseSql(sqlConfig, doc, params);
		PageBean<Document> pageBean = new PageBean<Document>();
		pageBean.setPageNo(Math.max(1, pageNo));
		pageBean.setPageSize(pageSize);
		long startTime = System.currentTimeMillis();
		Connection conn = RdbUtil.getConnection(getDbConnId(sqlConfig));
		try {
			// The count wraps the configured SQL as subquery t. It runs before limit and offset
			// are appended, so it binds only the SQL's own parameters.
			pageBean.setTotal(Long.parseLong(RdbUtil.getColumnValue(conn, "select count(*) from (" + sql + ") t", params.toArray())));
			params.add(pageSize);
			// Offset is (pageNo - 1) * pageSize. For example, pageNo 3 with pageSize 10 gives
			// limit 10 offset 20. The limit ? offset ? suffix needs a database that accepts that
			// syntax.
			params.add((pageBean.getPageNo() - 1) * pageSize);
			pageBean.setPageDocs(RdbUtil.listDocs(conn, sql + " limit ? offset ?", params.toArray()));
			return pageBean;
		} finally {
			RdbUtil.closeConn(conn);
			RdbSqlConfigCache.addRunTime(sqlConfigId, System.currentTimeMillis() - startTime);
		}
	}

	/** 执行增删改的SQL,返回影响的行数 */
	private static int executeUpdate(String sqlConfigId, Document doc) throws Exception {
		P_RdbSqlConfigEntry sqlConfig = getSqlConfig(sqlConfigId);
		List<Object> params = new ArrayList<Object>();
		String sql = parseSql(sqlConfig, doc, params);
		long startTime = System.currentTimeMillis();
		Connection conn = RdbUtil.getConnection(getDbConnId(sqlConfig));
		try {
			int r = RdbUtil.executeUpdateSql(conn, sql, params.toArray());
			// Commit happens before the finally block closes the connection, and only when
			// auto-commit is off.
			RdbUtil.commit(conn);
			return r;
		} finally {
			RdbUtil.closeConn(conn);
			RdbSqlConfigCache.addRunTime(sqlConfigId, System.currentTimeMillis() - startTime);
		}
	}

	public static int insert(String sqlConfigId, Document doc) throws Exception {
		return executeUpdate(sqlConfigId, doc);
	}

	public static int update(String sqlConfigId, Document doc) throws Exception {
		return executeUpdate(sqlConfigId, doc);
	}

	public static int delete(String sqlConfigId, Document doc) throws Exception {
		return executeUpdate(sqlConfigId, doc);
	}
}
