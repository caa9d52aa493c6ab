/*
 * Declares storage of application configurations: lookups by record id or appId, and listings of
 * all apps, the current user's apps or apps of given types. It also declares a page listing, a
 * designer-permission check, a uniqueness check for any field, saving, and deleting by ids.
 */
package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * 应用配置Dao
 */
public interface IApplicationConfigDao extends IBaseDao<P_ApplicationConfigEntry> {

	P_ApplicationConfigEntry getAppById(String id) throws Exception;

	/**
	 * appId is the application's own key, distinct from the record id used by getAppById.
	 */
	P_ApplicationConfigEntry getAppByAppId(String appId) throws Exception;

	List<P_ApplicationConfigEntry> listAllApps() throws Exception;

	/** 当前用户创建或参与设计的应用 */
	List<P_ApplicationConfigEntry> listMyApps() throws Exception;

	/** 应用分类(appType)为这些分类之一的应用,多个用逗号分隔 */
	List<P_ApplicationConfigEntry> listAppsByTypes(String appTypes) throws Exception;

	IBasePageBean<Document> listDocsByPage() throws Exception;

	/** 没有指定设计者,或当前用户是创建者、设计者或超级管理员时为true */
	boolean isDesignerUser(P_ApplicationConfigEntry appConfig) throws Exception;

	/** 除id这条记录外,字段fieldName的值为fieldValue的应用存在时为true */
	boolean isExistAppId(String id, String fieldName, String fieldValue) throws Exception;

	Document save(P_ApplicationConfigEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
