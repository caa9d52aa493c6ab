/*
 * Mongo implementation in which every query uses one filter shape from getFilters: categoryId plus
 * one node field. Child and leaf queries match parentNodeId against the given node, while
 * getByNodeId matches the node's own nodeId.
 */
package cn.dornetec.designer.appmenu.dao.impl;

import cn.dornetec.designer.appmenu.dao.IAppMenuItemConfigDao;
import cn.dornetec.designer.appmenu.model.P_AppMenuItemConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.conversions.Bson;

/**
 * 应用菜单项Dao的Mongo实现类,菜单项存放在系统库的P_AppMenuItemConfig表中
 */
@BeanConfig(appId = "core", beanId = "AppMenuItemConfigDao", beanName = "应用菜单项Dao", beanType = "Dao")
public class AppMenuItemConfigDaoImpl extends MongoBaseDao<P_AppMenuItemConfigEntry> implements IAppMenuItemConfigDao {

	/**
	 * field selects parentNodeId for child queries or nodeId for a direct lookup. For example,
	 * (c1, parentNodeId, n5) matches the menus of tree c1 directly under n5.
	 */
	private static Bson getFilters(String categoryId, String field, String nodeId) {
		return Filters.and(Filters.eq("categoryId", categoryId), Filters.eq(field, nodeId));
	}

	@Override
	public List<P_AppMenuItemConfigEntry> listSubMenusByNodeId(String categoryId, String nodeId) throws Exception {
		// Sorts by sort in ascending order (1), so lower sort values come first.
		return MongoUtil.listBeans(getCollection(), getFilters(categoryId, "parentNodeId", nodeId), "sort", 1, P_AppMenuItemConfigEntry.class);
	}

	@Override
	public boolean isLeafMenu(String categoryId, String nodeId) throws Exception {
		// A menu is a leaf when no menu names it as parent, so a nodeId that does not exist also
		// reports true.
		return MongoUtil.getCount(getCollection(), getFilters(categoryId, "parentNodeId", nodeId)) == 0;
	}

	@Override
	public P_AppMenuItemConfigEntry getByNodeId(String categoryId, String nodeId) throws Exception {
		// Matches on the menu's own nodeId rather than on parentNodeId.
		return MongoUtil.getBean(getCollection(), getFilters(categoryId, "nodeId", nodeId), P_AppMenuItemConfigEntry.class);
	}
}
