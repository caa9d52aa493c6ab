package cn.dornetec.framework.dm.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import java.util.List;

import org.bson.conversions.Bson;

/**
 * 数据模型配置的Dao
 */
public interface IModelConfigDao extends IBaseDao<P_ModelConfigEntry> {

	/** 模型id为modelId的数据模型配置,没有时为null */
	P_ModelConfigEntry getModelByModelId(String modelId) throws Exception;

	/** 集合名 */
	String getTableName();

	List<P_ModelConfigEntry> listByFilters(Bson filters) throws Exception;

	/** 按请求的分页参数分页列出,filters为null时为所有模型 */
	IBasePageBean<P_ModelConfigEntry> listByPage(Bson filters) throws Exception;

	/** 应用applicationId中分类为categoryId的模型 */
	List<P_ModelConfigEntry> listModelsByCategoryId(String applicationId, String categoryId) throws Exception;
}
