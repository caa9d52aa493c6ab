package cn.dornetec.apiportal.dao;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;

/**
 * API门户中应用的API(服务配置)的Dao
 */
public interface IApiProtalApiConfigDao extends IBaseDao<P_ActionUrlConfigEntry> {

	/** 应用appId的API数 */
	int getTotalCountByAppId(String appId) throws Exception;
}
