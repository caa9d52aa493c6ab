/*
 * Looks up an application's configuration by appId.
 */
package cn.dornetec.framework.config.service;

import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.container.BeanFactory;

/**
 * 应用配置的读取(按appId)
 */
public class ApplicationConfigCacheUtil {

	/**
	 * Holds no cache of its own: each call fetches the Dao bean from the container and delegates
	 * to getAppByAppId, and any exception propagates to the caller.
	 */
	public static P_ApplicationConfigEntry getApplicationConfig(String appId) throws Exception {
		return BeanFactory.getBean(IApplicationConfigDao.class).getAppByAppId(appId);
	}
}
