/*
 * Declares data access for roles. The role code is both the sort key for listing and the key for
 * single lookups, next to lookup by document id.
 */
package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.org.model.P_OrgRolesEntry;

import java.util.List;

import org.bson.Document;

/**
 * 角色Dao
 */
public interface IOrgRolesDao extends IBaseDao<P_OrgRolesEntry> {

	/**
	 * Pages over every role with no filter.
	 */
	IBasePageBean<P_OrgRolesEntry> listByPage() throws Exception;

	/** 所有角色,按编码排序 */
	List<P_OrgRolesEntry> listAll() throws Exception;

	P_OrgRolesEntry getById(String id) throws Exception;

	/**
	 * Returns the role whose roleCode matches, for callers that hold a code rather than a document
	 * id.
	 */
	P_OrgRolesEntry getByRoleCode(String roleCode) throws Exception;

	boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception;

	Document save(P_OrgRolesEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
