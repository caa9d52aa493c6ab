/*
 * Declares reads of an application's menu tree, whose menus share a categoryId and point to a
 * parent nodeId.
 */
package cn.dornetec.designer.appmenu.dao;

import cn.dornetec.designer.appmenu.model.P_AppMenuItemConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

/**
 * 应用菜单项Dao: 每个菜单分类(categoryId)的菜单树
 */
public interface IAppMenuItemConfigDao extends IBaseDao<P_AppMenuItemConfigEntry> {

	/** 菜单nodeId的子菜单,按sort排序 */
	List<P_AppMenuItemConfigEntry> listSubMenusByNodeId(String categoryId, String nodeId) throws Exception;

	/** 菜单没有子菜单(是叶子菜单)时为true */
	boolean isLeafMenu(String categoryId, String nodeId) throws Exception;

	/**
	 * The single menu whose own nodeId matches, within tree categoryId.
	 */
	P_AppMenuItemConfigEntry getByNodeId(String categoryId, String nodeId) throws Exception;
}
