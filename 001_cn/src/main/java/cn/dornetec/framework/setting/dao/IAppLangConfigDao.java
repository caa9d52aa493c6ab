/*
 * Declares data access for multi-language tag entries: paging through them, fetching one by id or
 * several from one string of ids, saving one, and deleting by ids.
 */
package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.setting.model.P_AppLangConfigEntry;

import java.util.List;

import org.bson.Document;

/**
 * 多语言标签Dao
 */
public interface IAppLangConfigDao extends IBaseDao<P_AppLangConfigEntry> {

	IBasePageBean<P_AppLangConfigEntry> listByPage() throws Exception;

	P_AppLangConfigEntry getById(String id) throws Exception;

	/**
	 * The ids arrive as one string, and the Mongo implementation passes that string unchanged to
	 * the shared id-list helper.
	 */
	List<P_AppLangConfigEntry> listByIds(String ids) throws Exception;

	Document save(P_AppLangConfigEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
