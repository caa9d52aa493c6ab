/*
 * Declares data access for platform settings: a filtered page, lookups by id or id list, all
 * entries in one category, and lookup by configId as an entry or as a value. Values flagged as
 * encrypted come back decrypted only through the value lookup.
 */
package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.setting.model.P_PlatformConfigEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 平台设置Dao
 */
public interface IPlatformConfigDao extends IBaseDao<P_PlatformConfigEntry> {

	/**
	 * The caller builds the filter, unlike the other setting Daos, whose paging takes no argument.
	 */
	IBasePageBean<P_PlatformConfigEntry> listByPage(Bson filters) throws Exception;

	P_PlatformConfigEntry getById(String id) throws Exception;

	List<P_PlatformConfigEntry> listByIds(String ids) throws Exception;

	/**
	 * Only entries whose categoryId matches exactly, ordered by configId ascending in the Mongo
	 * implementation.
	 */
	List<P_PlatformConfigEntry> listByCategoryId(String categoryId) throws Exception;

	P_PlatformConfigEntry getBeanByConfigId(String configId) throws Exception;

	/** 设置的值(加密保存的值为解密后的值),没有这个设置时为null */
	String getByConfigId(String configId) throws Exception;

	Document save(P_PlatformConfigEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
