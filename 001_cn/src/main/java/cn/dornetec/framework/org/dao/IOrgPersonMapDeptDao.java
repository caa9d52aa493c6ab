/*
 * Declares data access for links between users and departments. OrgPersonMapDeptLogic reads these
 * links by department so that part-time members are counted among a department's users.
 */
package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.org.model.P_OrgPersonMapDeptEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 用户与部门关系(兼职)Dao
 */
public interface IOrgPersonMapDeptDao extends IBaseDao<P_OrgPersonMapDeptEntry> {

	IBasePageBean<P_OrgPersonMapDeptEntry> listByPage(Bson filters) throws Exception;

	/**
	 * Returns every link whose departmentCode equals deptCode, whatever its partTimeFlag.
	 */
	List<P_OrgPersonMapDeptEntry> listByDeptCode(String deptCode) throws Exception;

	P_OrgPersonMapDeptEntry getById(String id) throws Exception;

	Document save(P_OrgPersonMapDeptEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
