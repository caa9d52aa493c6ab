/*
 * Declares data access for gray-release strategy entries: counting, listing all or by id list,
 * lookup by configId or by record id, deletion, saving and paging. Save returns the written
 * Document instead of a count.
 */
package cn.dornetec.gateway.config.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.gateway.config.model.P_GrayReleaseConfigEntry;

import java.util.List;

import org.bson.Document;

public interface IGrayReleaseConfigDao extends IBaseDao<P_GrayReleaseConfigEntry> {
	int getCount() throws Exception;
	List<P_GrayReleaseConfigEntry> listAll() throws  Exception;
	
	List<P_GrayReleaseConfigEntry> listByIds(String ids) throws  Exception;

	/**
	 * Matches the configId field, which is distinct from the record id used by getById.
	 */
	P_GrayReleaseConfigEntry getByConfigId(String configId) throws  Exception;
	
	P_GrayReleaseConfigEntry getById(String id) throws  Exception;
	
	int delete(P_GrayReleaseConfigEntry obj) throws  Exception;
	
	int deleteByIds(String ids) throws  Exception;
	
	Document save(P_GrayReleaseConfigEntry obj) throws  Exception;

	IBasePageBean<P_GrayReleaseConfigEntry> listByPage() throws  Exception;
}
