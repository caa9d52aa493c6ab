package cn.dornetec.framework.dm.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

/**
 * 数据模型配置的Dao
 */
public interface IModelConfigDao extends IBaseDao<P_ModelConfigEntry> {

	/** 模型id为modelId的数据模型配置,没有时为null */
	P_ModelConfigEntry getModelByModelId(String modelId) throws Exception;
}
