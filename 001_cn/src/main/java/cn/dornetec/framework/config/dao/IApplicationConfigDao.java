package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

/**
 * 应用配置(P_ApplicationConfig)的Dao
 */
public interface IApplicationConfigDao extends IBaseDao<P_ApplicationConfigEntry> {

	List<P_ApplicationConfigEntry> listAllApps() throws Exception;

	/** 当前用户可设计这个应用: 超级管理员,或应用的创建者 */
	boolean isDesignerUser(P_ApplicationConfigEntry appConfig) throws Exception;
}
