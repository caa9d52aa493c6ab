/*
 * Formats a SQL string with Druid's formatter in the dialect of the data source named by dbConnId.
 * The connection is opened only to learn its database type name. When DbType.of does not recognise
 * that name and returns null, DbType.other is used so formatting still goes ahead, and the result
 * is returned as JSON under formatSql.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;

import java.sql.Connection;
import java.util.Objects;

import org.bson.Document;

/** 
 * Description:  SQL格式化Rest接口实现<br/>
 */
@BeanConfig(appId = "etl", beanId = "ETLSqlFormatRest", beanName = "SQL格式化服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url="/rest/etl/process")
public class ETLSqlFormatRest {

	@RestConfig(configName = "根据数据库类型格式化SQL语句", method = "POST", url = "/formatSql")
	@Params(value = {
			@Param(id = "dbConnId", name = "数据源id", required = true),
			@Param(id = "sql", name = "SQL语句", required = true)
		})
	public DocAndView formatSql()throws Exception {
		String sql = RequestUtil.getString("sql");
		String dbConnId = RequestUtil.getString("dbConnId");

		Connection conn = RdbUtil.getConnection(dbConnId);
		String connDbType = ETLRdbUtil.getDbType(conn);
		DbType dbType = DbType.of(connDbType);
		String formatSql = SQLUtils.format(sql,Objects.isNull(dbType) ?DbType.other:dbType);
		Document doc=new Document();
		doc.put("formatSql", formatSql);
		return ViewUtil.getJsonView(doc);
	}
}
