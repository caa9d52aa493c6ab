package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 注册的API(P_ActionUrlConfig)的Dao
 */
public interface IActionUrlConfigDao extends IBaseDao<P_ActionUrlConfigEntry> {

	P_ActionUrlConfigEntry getConfigByFilters(Bson filters) throws Exception;

	/** filters为null时为所有API */
	IBasePageBean<Document> listDocsByPage(Bson filters) throws Exception;

	long getCountByAppId(String appId) throws Exception;

	long getCountByCategoryId(String appId, String categoryId) throws Exception;

	long getCountByFilters(Bson filters) throws Exception;
}
