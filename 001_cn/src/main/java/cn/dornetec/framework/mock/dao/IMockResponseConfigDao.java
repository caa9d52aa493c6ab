/*
 * DAO contract for mock response configurations, adding a lookup by document id to the base DAO.
 */
package cn.dornetec.framework.mock.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.mock.model.P_MockResponseConfigEntry;

/**
 * 模拟响应配置的Dao
 */
public interface IMockResponseConfigDao extends IBaseDao<P_MockResponseConfigEntry> {

	P_MockResponseConfigEntry getById(String id) throws Exception;
}
