/*
 * Declares data access for system template and code configuration entries: paging, lookups by id
 * or id list, saving, deleting, and reading a template body by configId.
 */
package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.setting.model.P_PlatformTemlateConfig;

import java.util.List;

import org.bson.Document;

/**
 * 系统模板及代码配置Dao
 */
public interface IPlatformTemlateConfigDao extends IBaseDao<P_PlatformTemlateConfig> {

	IBasePageBean<P_PlatformTemlateConfig> listByPage() throws Exception;

	P_PlatformTemlateConfig getById(String id) throws Exception;

	List<P_PlatformTemlateConfig> listByIds(String ids) throws Exception;

	/** 模板的内容,没有这个模板时为空串 */
	String getByConfigId(String configId) throws Exception;

	/**
	 * Returns the Document produced by the base class save; no fields are checked first.
	 */
	Document save(P_PlatformTemlateConfig obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
