/*
 * Serves a SQL-read process node through four endpoints. One builds a select statement from a
 * table's columns. One works out a SQL statement's column list, from a sample row or by parsing
 * the statement. One lists a table's column metadata. One previews a page of query results against
 * a column configuration. Each endpoint opens a connection by dbConnId. The two that run user SQL
 * first replace the ${beginRow}, ${endRow} and ${pageSize} placeholders literally and only then
 * pass the text to ETLProcessNodeCommonUtil.replaceSqlVariant for the remaining variables.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbMetaDataUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.parser.SQLParserFeature;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.alibaba.druid.sql.parser.Token;
import com.alibaba.druid.util.StringUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.bson.Document;

/**
 * Description: SQL读取数据节点服务<br/>
 */
@BeanConfig(appId = "etl", beanId = "ETLSqlReadNodeRest", beanName = "SQL读取数据节点服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/sqlreadnode")
public class ETLSqlReadNodeRest {

	@RestConfig(configName = "根据SQL节点生成Select的SQL语句", method = "POST", url = "/getSelectSql")
	@Params(value = {
			@Param(id = "dbConnId", name = "数据源id", required = true),
			@Param(id = "tableName", name = "唯一id", required = true),
			@Param(id = "schemaUserId", name = "用户ID", required = false)
	})
	public DocAndView getSelectSql() throws Exception {
		String dbConnId = RequestUtil.getString("dbConnId");
		String tableName = RequestUtil.getString("tableName");
		String schemaUserId = RequestUtil.getString("schemaUserId");

		Connection conn = RdbUtil.getConnection(dbConnId);
		// The schema is switched before column lookup so that tableName resolves inside the
		// requested schema.
		RdbUtil.changeSchema(conn, schemaUserId);

		List<String> tableColumns = ETLRdbMetaDataUtil.getAllColumnsNameByTable(conn, tableName);
		StringBuilder sql = new StringBuilder();
		// For example, columns id and name on table t build "select \nid,\nname\nfrom t" before
		// formatting. With no columns the select list is left empty.
		for (String colId : tableColumns) {
			if (sql.length() > 0) sql.append(",\n");
			sql.append(colId);
		}
		sql.insert(0, "select \n");
		sql.append("\nfrom ");
		sql.append(tableName);

		String connDbType = ETLRdbUtil.getDbType(conn);
		DbType dbType = DbType.of(connDbType);
		String formatSql = SQLUtils.format(sql.toString(), Objects.isNull(dbType) ? DbType.other : dbType);
		Document doc = new Document();
		doc.put("code", formatSql);
		return ViewUtil.getJsonView(doc);
	}

	@RestConfig(configName = "分析SQL语句获取字段列表", method = "POST", url = "/parsesql/columns")
	@Params(value = {
			@Param(id = "dbConnId", name = "数据源id", required = true),
			@Param(id = "sql", name = "SQL语句", required = true, tip = "SQL语句不能为空,请先生成SQL语句!"),
			@Param(id = "processId", name = "流程Id", required = false),
			@Param(id = "nodeId", name = "节点Id", required = false),
			@Param(id = "initLastEndTime", name = "最后结束时间(初始值)", required = false)
	})
	public DocAndView getColumnsFromSql() throws Exception {
		String dbConnId = RequestUtil.getString("dbConnId");
		String initLastEndTime = RequestUtil.getString("initLastEndTime");
		String processId = RequestUtil.getString("processId");
		String nodeId = RequestUtil.getString("nodeId");
		String sql = RequestUtil.getString("sql");

		Connection conn = RdbUtil.getConnection(dbConnId);
		// Fixed paging values keep the sample query small: beginRow 0, endRow 2, pageSize 2.
		sql = sql.replace("${beginRow}", "0");
		sql = sql.replace("${endRow}", "2");
		sql = sql.replace("${pageSize}", "2");
		sql = ETLProcessNodeCommonUtil.replaceSqlVariant(null, sql, processId, nodeId, initLastEndTime, 0);
		// This type name from RdbUtil is what the Druid parser below receives as its dialect.
		String dbType = RdbUtil.getDbType(conn);

		// Only one row is fetched. If it exists, column names and value types come from it;
		// otherwise the statement text is parsed.
		List<Document> docs = ETLRdbUtil.listTopDocs(conn, sql, 1);
		if (docs.size() == 0) {
			List<String> columns = new ArrayList<>();
			//没有数据记录时,解析SQL语句提取字段
			if (sql.contains("*")) {
				throw new RuntimeException("不支持语句中带 '*' ，必须明确指定查询的列");
			}
			SQLStatementParser parser = SQLParserUtils.createSQLStatementParser(sql, dbType, new SQLParserFeature[0]);
			// Only the lexer's first token is checked before full parsing. A statement starting
			// with update is rejected, and the message names that token.
			if (!Token.SELECT.equals(parser.getExprParser().getLexer().token())) {
				throw new RuntimeException("不支持 " + parser.getExprParser().getLexer().token() + " 语法,仅支持 SELECT 语法");
			}
			List<SQLStatement> stmtList = parser.parseStatementList();

			if (stmtList.size() > 1) {
				throw new RuntimeException("不支持多条SQL语句,当前是" + stmtList.size() + "条语句");

			}
			List<SQLSelectItem> items = null;
			for (SQLStatement stmt : stmtList) {
				if (stmt instanceof SQLSelectStatement) {
					SQLSelectStatement sstmt = (SQLSelectStatement) stmt;
					SQLSelect sqlselect = sstmt.getSelect();

					// getFirstQueryBlock means that for a UNION only the first branch's select
					// list supplies the columns.
					SQLSelectQueryBlock query = sqlselect.getFirstQueryBlock();
					items = query.getSelectList();
					query.getFrom();
				}
			}

			for (SQLSelectItem s : items) {
				// An alias wins over the expression text. For example, "select a.id, name as n"
				// gives columns "a.id" and "n". Repeated names are kept once, at their first
				// position.
				String column = StringUtils.isEmpty(s.getAlias()) ? s.toString() : s.getAlias();
				if (!columns.contains(column)) {
					columns.add(column);
				}
			}
			StringBuilder jsonStr = new StringBuilder();
			int i = 1;
			for (String column : columns) {
				if (jsonStr.length() > 0) jsonStr.append(",");
				// With no row to inspect, every parsed column is reported as String. id is the
				// column's 1-based position.
				String colType = "String";
				jsonStr.append("{\"id\":" + i + ",\"colId\":\"" + escapeJson(column) + "\"," +
						"\"colName\":\"" + escapeJson(column) + "\",\"colType\":\"" + colType + "\",\"colLength\":\"\"}");
				i++;
			}
			jsonStr.insert(0, "[").append("]");
			// The array is built by hand, for example
			// [{"id":1,"colId":"n","colName":"n","colType":"String","colLength":""}].
			return ViewUtil.getJsonView(jsonStr);
		}

		Document doc = docs.get(0);
		StringBuilder jsonStr = new StringBuilder();
		int i = 1;
		for (String fdName : doc.keySet()) {
			if (jsonStr.length() > 0) jsonStr.append(",");
			String colType = "String";
			if (doc.containsKey(fdName)) {
				Object obj = doc.get(fdName);
				if (obj != null) {
					// The type is the Java simple class name of the sample value, such as Integer
					// or String. A null value keeps the String default.
					colType = obj.getClass().getSimpleName();
				}
			}
			jsonStr.append("{\"id\":" + i + ",\"colId\":\"" + escapeJson(fdName) + "\"," +
					"\"colName\":\"" + escapeJson(fdName) + "\",\"colType\":\"" + colType + "\",\"colLength\":\"\"}");
			i++;
		}
		jsonStr.insert(0, "[").append("]");
		return ViewUtil.getJsonView(jsonStr);
	}
	
	/**
	 * Backslashes are doubled first so that the backslashes added for quotes and control
	 * characters are not doubled again. For example, a"b becomes a\"b.
	 */
	private static String escapeJson(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	@RestConfig(configName = "根据表名获取字段列表", method = "POST", url = "/table/fields")
	@Params(value = {
			@Param(id = "dbConnId", name = "数据源id", required = true),
			@Param(id = "tableName", name = "数据库表名", required = true)
		})
	public DocAndView getFieldsFromTableName()throws Exception {
		String dbConnId = RequestUtil.getString("dbConnId");
		String tableName = RequestUtil.getString("tableName");

		Connection conn = RdbUtil.getConnection(dbConnId);
		List<Document> tableColumns = ETLRdbMetaDataUtil.listColumnsMetaInfoByTableName(conn,tableName,"");
		//id为空时生成新id,并去掉缺省值
		for(Document doc:tableColumns){
			// isBlank treats a null, empty or whitespace-only id as missing.
			if(org.apache.commons.lang3.StringUtils.isBlank(doc.getString("id"))){
				doc.put("id", DocumentUtil.getNewDocumentId());
			}
			doc.remove("defaultValue");
		}
		return ViewUtil.getJsonView(tableColumns);
	}
	
	@RestConfig(configName = "根据SQL语句预览数据", method = "POST", url = "/previewdata")
	@Params(value = {
			@Param(id = "dbConnId", name = "数据源id", required = true),
			@Param(id = "sql", name = "SQL语句", required = true, tip = "SQL语句不能为空,请先生成SQL语句!"),
			@Param(id = "tableColumns", name = "字段列配置", required = false),
			@Param(id = "processId", name = "流程Id", required = false),
			@Param(id = "nodeId", name = "节点Id", required = false),
			@Param(id = "initLastEndTime", name = "最后结束时间(初始值)", required = false),
			@Param(id = "topNum", name = "显示多少条数据", defaultValue = "100", required = false)
		})
	public DocAndView previewSqlData(String dbConnId,String sql,String tableColumns,String processId,String nodeId,String initLastEndTime,int topNum) throws Exception{
		Connection conn = RdbUtil.getConnection(dbConnId);
		//分页参数
		int pageNo=DocumentUtil.getInteger(AppContext.getContextDocument(),"pageNo");
		int pageSize=DocumentUtil.getInteger(AppContext.getContextDocument(),"pageSize");
		String total = "0";
		String dbType = ETLRdbUtil.getDbType(conn);
		int endRow = pageNo*pageSize ;
		int beginRow = (pageNo-1) * pageSize  ;
		// For sqlserver, a statement without a lowercase " offset " (spaces included) gets a
		// 1-based beginRow. With the example above it becomes 11.
		if(dbType.equals("sqlserver") && !sql.toLowerCase().contains(" offset ")){//sqlserver 数据库处理
			beginRow = beginRow + 1  ;
		}

		sql= sql.replace("${beginRow}", String.valueOf(beginRow));
		sql= sql.replace("${endRow}", String.valueOf(endRow));
		sql= sql.replace("${pageSize}", String.valueOf(pageSize));
		sql = ETLProcessNodeCommonUtil.replaceSqlVariant(null,sql, processId, nodeId, initLastEndTime,0);

		// The substituted statement is wrapped as subquery a, so total counts the rows that this
		// exact statement returns, paging values included.
		String countSql = "select count(*) as total from ("+sql+") a";
		total=ETLRdbUtil.getColumnValue(conn, countSql, new Object[] {});
		
		List<Document> docs=ETLRdbUtil.listTopDocs(conn,sql,topNum);
		List<Document> colDocs=new ArrayList<>();
		//获取列字段信息.
		if( org.apache.commons.lang3.StringUtils.isNotBlank(tableColumns) 
				&& tableColumns.startsWith("[") && tableColumns.endsWith("]")) { 
			List<Document> tableColumnsDocs = JsonUtil.jsonArray2docs(tableColumns);
			Iterator<Document> docsIt = tableColumnsDocs.iterator();
			while(docsIt.hasNext()){
				Document colDocItem = docsIt.next();
				String colId = colDocItem.getString("colId");
				String colName = colDocItem.getString("colName");
				// Only colId and colName are passed back to the client for each column.
				Document colDoc=new Document();
				colDoc.put("colId", colId);
				colDoc.put("colName", colName);
				colDocs.add(colDoc);
			}
			// The full configuration entries, not the trimmed ones, are passed on together with
			// the fetched rows.
			ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(null, null, tableColumnsDocs, nodeId, docs, true);
		}
		
		// This check runs after the count and the row fetch have already executed. A missing
		// configuration, a value that is not an array, and an empty array all end here.
		if(colDocs.size() == 0) {
			return ViewUtil.getErrorView( "字段配置中的字段不能为空!");
		}
		Document returnDoc = new Document();
		returnDoc.put("rowsData", docs);
		returnDoc.put("columns", colDocs);
		returnDoc.put("total",Long.parseLong(total));
		return ViewUtil.getJsonView(returnDoc);
	}
}
