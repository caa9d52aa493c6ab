/*
 * Declares data access for the platform configuration category tree: a lookup by categoryId, the
 * children of one parent, and saving.
 */
package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.setting.model.PlatformConfigCategoryEntry;

import java.util.List;

import org.bson.Document;

/**
 * 平台配置分类Dao
 */
public interface IPlatformConfigCategoryDao extends IBaseDao<PlatformConfigCategoryEntry> {

	PlatformConfigCategoryEntry getByCategoryId(String categoryId) throws Exception;

	/**
	 * Children whose parentId equals the argument; the Mongo implementation orders them by sort
	 * ascending.
	 */
	List<PlatformConfigCategoryEntry> listSubCategorys(String parentId) throws Exception;

	Document save(PlatformConfigCategoryEntry obj) throws Exception;
}
