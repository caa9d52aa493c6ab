/*
 * Plain data holder with four String fields and their accessors. It carries no logic, so the
 * values of catalog and schemaUserId for each database type come from whatever code builds it.
 */
package cn.dornetec.etl.process.engine.service.db;

/**
 * 一个数据库连接上的表所在的位置:数据库类型、catalog、模式(schema)和不带前缀的表名
 */
public class ETLConnSchemaEntry {

	private String dbType;
	private String catalog;
	private String schemaUserId;
	private String tableName;

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getSchemaUserId() {
		return schemaUserId;
	}

	public void setSchemaUserId(String schemaUserId) {
		this.schemaUserId = schemaUserId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
