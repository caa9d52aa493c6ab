/*
 * Declares storage for service control strategies: paging, listing per app or for all apps,
 * loading by several ids or one id, saving and bulk delete.
 */
package cn.dornetec.framework.scsplugs.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;

import java.util.List;

import org.bson.Document;

/**
 * 服务控制策略Dao
 */
public interface IServiceControlStrategyDao extends IBaseDao<P_ServiceControlStrategyEntry> {

	IBasePageBean<P_ServiceControlStrategyEntry> listByPage() throws Exception;

	/** 应用的所有策略,appId为*时为所有应用的 */
	List<P_ServiceControlStrategyEntry> listAllConfigs(String appId) throws Exception;

	List<P_ServiceControlStrategyEntry> listByIds(String ids) throws Exception;

	/**
	 * Named getBeanById here, unlike getById in the permission config Dao.
	 */
	P_ServiceControlStrategyEntry getBeanById(String id) throws Exception;

	Document save(P_ServiceControlStrategyEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
