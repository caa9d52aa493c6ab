/*
 * Reads and writes data-model configurations and answers queries over them. They can be found by
 * modelId or document id, by type and application, or by category, and can be paged or counted
 * with filters. It also lists the tables of a MongoDB database or relational data source and
 * checks whether a field value is already taken before a save. getTableName names the collection
 * the configurations are kept in.
 */
package cn.dornetec.framework.dm.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 数据模型配置的Dao
 */
public interface IModelConfigDao extends IBaseDao<P_ModelConfigEntry> {

	/** 模型id为modelId的数据模型配置,没有时为null */
	P_ModelConfigEntry getModelByModelId(String modelId) throws Exception;

	List<P_ModelConfigEntry> listAllModels() throws Exception;

	List<P_ModelConfigEntry> listModelsByIds(String ids) throws Exception;

	P_ModelConfigEntry getModelById(String id) throws Exception;

	int deleteByModelId(String modelId) throws Exception;

	/** 删除数据模型及其字段,删除前放入回收站 */
	int delete(P_ModelConfigEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;

	/** 字段fieldName为fieldValue的数据模型是否已存在,id不为空时不算这条记录自己 */
	boolean isExistTableId(String id, String fieldName, String fieldValue) throws Exception;

	Document save(P_ModelConfigEntry modelConfigEntry) throws Exception;

	/** 模型类型(逗号分隔,all为全部)的数据模型 */
	List<P_ModelConfigEntry> listModelsByType(String modelType) throws Exception;

	/** 模型类型(逗号分隔,all为全部)与应用(逗号分隔,空为全部)的数据模型 */
	List<P_ModelConfigEntry> listModelsByType(String modelType, String appId) throws Exception;

	List<String> getAllMongoDbName(String clientConfigId) throws Exception;

	IBasePageBean<P_ModelConfigEntry> listByPage() throws Exception;

	IBasePageBean<P_ModelConfigEntry> listByPage(Bson filters) throws Exception;

	/** 库中所有的表: dbType为M(MongoDB的库dbName)、R(数据源dbConnId)或temp(数据源dbConnId的库dbName) */
	List<Document> listAllTables(String dbType, String dbName, String dbConnId) throws Exception;

	IBasePageBean<P_ModelConfigEntry> listByPage(String appId, String categoryId, String dbType, String modelType, String keyword) throws Exception;

	long getCountByModeType(String appId, String categoryId, String dbType, String modelType) throws Exception;

	List<P_ModelConfigEntry> listModelsByCategoryId(String applicationId, String categoryId) throws Exception;

	List<P_ModelConfigEntry> listByFilters(Bson filters) throws Exception;

	/** 集合名 */
	String getTableName();
}
