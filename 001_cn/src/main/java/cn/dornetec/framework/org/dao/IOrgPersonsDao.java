package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

/**
 * 用户Dao
 */
public interface IOrgPersonsDao extends IBaseDao<P_OrgPersonsEntry> {

	P_OrgPersonsEntry getByUserId(String userId) throws Exception;

	P_OrgPersonsEntry getByVxUid(String vxUid) throws Exception;
}
