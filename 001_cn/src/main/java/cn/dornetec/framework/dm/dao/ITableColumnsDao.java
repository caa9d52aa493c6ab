/*
 * Reports the fields of a physical table as a JSON array of column settings, either from a table
 * name or from the table a data model is bound to.
 */
package cn.dornetec.framework.dm.dao;

import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

/**
 * 数据库表的字段: 实现类为TableColumnsDao.M(MongoDB集合中的文档的字段)和TableColumnsDao.R(关系数据库表的列);
 * 结果为字段配置(colId、colName、colType、colLength等)的JSON数组
 */
public interface ITableColumnsDao {

	/** 数据模型(modelId)所绑定的表的字段 */
	default String getTableColumnsByModelId(String modelId) throws Exception {
		// modelId must name an existing model, because the config is used with no null check; its
		// connection, database and table are then passed to the abstract method.
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		return getTableColumnsByTableName(modelConfig.getDbConnId(), modelConfig.getDbName(), modelConfig.getTableName());
	}

	/** 数据源connId中库dbName(关系数据库时为数据源的库)的表tableName的字段 */
	String getTableColumnsByTableName(String connId, String dbName, String tableName) throws Exception;
}
