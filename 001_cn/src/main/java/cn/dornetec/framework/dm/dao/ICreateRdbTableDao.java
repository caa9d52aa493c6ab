/*
 * Builds and runs the CREATE TABLE statement of a data model on its relational database, with
 * models looked up by modelId.
 */
package cn.dornetec.framework.dm.dao;

/**
 * 数据模型在关系数据库中的建表语句
 */
public interface ICreateRdbTableDao {

	/** 数据模型的建表语句: 已保存的(sqlCode)或按字段配置生成的,reCreate时总是重新生成 */
	String getCreateTableSql(String modelId, boolean reCreate) throws Exception;

	String getTableName(String modelId) throws Exception;

	/** 在数据模型的数据源上执行其建表语句 */
	int executeSqlTable(String modelId) throws Exception;
}
