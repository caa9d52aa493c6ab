package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.util.List;

/**
 * 数据源配置Dao
 */
public interface IDataSourceConfigDao extends IBaseDao<P_DataSourceConfig> {

	List<P_DataSourceConfig> listAll() throws Exception;
}
