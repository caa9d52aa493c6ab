/*
 * Declares data access for user-configured data sources: listing all of them or filtering by type,
 * category and creator, single lookups by id or configId, paging, saving and deleting by ids. The
 * filtered lists combine their conditions with AND, and the Mongo implementation sorts them by
 * configId.
 */
package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.util.List;

import org.bson.Document;

/**
 * 数据源配置Dao
 */
public interface IDataSourceConfigDao extends IBaseDao<P_DataSourceConfig> {

	/**
	 * Every data source, with no type, category or creator condition.
	 */
	List<P_DataSourceConfig> listAll() throws Exception;

	P_DataSourceConfig getById(String id) throws Exception;

	/**
	 * Matches configId exactly; if several entries shared one configId, only one would come back.
	 */
	P_DataSourceConfig getByConfigId(String configId) throws Exception;

	List<P_DataSourceConfig> listByIds(String ids) throws Exception;

	/** 数据源类型不分大小写,多个用逗号分隔,为空时为所有数据源 */
	List<P_DataSourceConfig> listByConfigType(String configType) throws Exception;

	/** 分类下的数据源,configType同listByConfigType */
	List<P_DataSourceConfig> listByCategoryId(String categoryId, String configType) throws Exception;

	/** 分类下这些用户(多个用逗号分隔,为空时不分用户)创建的数据源 */
	List<P_DataSourceConfig> listByCategoryIdAndUser(String categoryId, String configType, String creators) throws Exception;

	IBasePageBean<P_DataSourceConfig> listByPage() throws Exception;

	Document save(P_DataSourceConfig obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
