/*
 * Splits a possibly qualified table name into the catalog, schema and bare table name for a
 * connection, following different rules per database type. getConnSchema first fills a missing
 * schema through getSchemaByConn and then applies the rule for the connection's type. Blank parts
 * are returned as null in the entry.
 */
package cn.dornetec.etl.process.engine.service.db;

import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.sql.Connection;

import org.apache.commons.lang.StringUtils;

public class ETLConnSchemaUtil {
	public static ETLConnSchemaEntry getConnSchema(Connection conn,String tableName,String schemaUserId) throws Exception{
		ETLConnSchemaEntry connSchemaEntry=new ETLConnSchemaEntry();
		// A schema passed by the caller takes priority; only a blank one is derived from the name
		// or the connection.
		if(StringUtils.isBlank(schemaUserId))
			schemaUserId=getSchemaByConn(conn, tableName);
		String dbType=RdbUtil.getDbType(conn);
		String catalog = conn.getCatalog();
		// Oracle: the name is upper-cased and any prefix is removed; the prefix becomes the schema
		// only through getSchemaByConn, when no schema was passed in.
		if(dbType.equalsIgnoreCase("oracle")){
			if(StringUtils.isNotBlank(tableName)){
				tableName=tableName.toUpperCase();
				if(tableName.indexOf(".") !=-1)
					tableName=StringUtils.substringAfter(tableName, ".");
			}
		}else if(dbType.equalsIgnoreCase("mysql")){
			// MySQL: the prefix names a database, so it becomes the catalog: "sales.orders" gives
			// catalog "sales" and table "orders".
			if(StringUtils.isNotBlank(tableName) && tableName.contains(".")){
				String realTableName=StringUtils.substringAfter(tableName, ".");
				catalog =StringUtils.substringBefore(tableName, ".");
				tableName=realTableName;
			}
		}else if(dbType.equalsIgnoreCase("sqlserver")){
			if(StringUtils.isNotBlank(tableName) && tableName.contains(".")){
				// The catalog is the text before the first dot and the table the text after the
				// last, so "db.dbo.orders" gives catalog "db" and table "orders"; the middle part
				// is dropped.
				String realTableName=StringUtils.substringAfterLast(tableName, ".");
				catalog =StringUtils.substringBefore(tableName, ".");
				tableName=realTableName;
			}
		}else if(dbType.equalsIgnoreCase("postgresql")){
			if(StringUtils.isNotBlank(tableName) && tableName.contains(".")){
				String realTableName=StringUtils.substringAfterLast(tableName, ".");
				// PostgreSQL and Impala: the prefix replaces the schema, even one the caller
				// passed in.
				schemaUserId =StringUtils.substringBefore(tableName, ".");
				tableName=realTableName;
			}
		}else if(dbType.equalsIgnoreCase("impala")){
			if(StringUtils.isNotBlank(tableName) && tableName.contains(".")){
				String realTableName=StringUtils.substringAfterLast(tableName, ".");
				schemaUserId =StringUtils.substringBefore(tableName, ".");
				tableName=realTableName;
			}
		}
		// Blank schema and catalog are set to null rather than left as empty strings.
		if(StringUtils.isBlank(schemaUserId ))
			schemaUserId=null;
		if(StringUtils.isBlank(catalog))
			catalog=null;		
		connSchemaEntry.setDbType(dbType);
		connSchemaEntry.setSchemaUserId(schemaUserId);
		connSchemaEntry.setTableName(tableName);
		connSchemaEntry.setCatalog(catalog);
		return connSchemaEntry;
	}
	/**
	 * 获取连接所对应的模式 schemaUserId
	 * @param conn
	 * @param tableName
	 * @return
	 * @throws Exception
	 */
	private static String getSchemaByConn(Connection conn,String tableName) throws Exception{
		String schemaUserId="";
		// For an Oracle qualified name the upper-cased prefix is the schema, and the connection is
		// not asked.
		if(RdbUtil.getDbType(conn).equalsIgnoreCase("oracle") && StringUtils.isNotBlank(tableName) && tableName.indexOf(".") !=-1){
			schemaUserId=StringUtils.substringBefore(tableName, ".");
			return schemaUserId.toUpperCase();
		}
		// Catching Throwable also covers drivers that do not implement getSchema; null is then
		// returned.
		try {
			schemaUserId=conn.getSchema();
			return schemaUserId;
		} catch (Throwable e) {
			return null;
		}
	}
}
