/*
 * Gives static access to the menu DAO by asking BeanFactory for the IAppMenuItemConfigDao bean on
 * each call.
 */
package cn.dornetec.designer.appmenu.service;

import cn.dornetec.designer.appmenu.dao.IAppMenuItemConfigDao;
import cn.dornetec.framework.core.container.BeanFactory;

/**
 * 应用菜单
 */
public class AppMenuUtil {

	public static IAppMenuItemConfigDao getAppMenuItemConfigDao() {
		return BeanFactory.getBean(IAppMenuItemConfigDao.class);
	}
}
