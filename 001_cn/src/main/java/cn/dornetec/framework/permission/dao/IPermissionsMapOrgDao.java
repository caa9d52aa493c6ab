/*
 * Declares access to links between permissions and users, roles or departments, queried from the
 * permission side, from the org side or by the exact pair.
 */
package cn.dornetec.framework.permission.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.permission.model.P_PermissionsMapOrgEntry;

import java.util.List;

import org.bson.Document;

/**
 * 权限与组织关系Dao
 */
public interface IPermissionsMapOrgDao extends IBaseDao<P_PermissionsMapOrgEntry> {

	/** 与权限关联的所有用户、角色、部门 */
	List<P_PermissionsMapOrgEntry> listByPermissionId(String permissionId) throws Exception;

	/** 用户、角色或部门所关联的所有权限 */
	List<P_PermissionsMapOrgEntry> listByOrgResCode(String orgResCode) throws Exception;

	/**
	 * Looks up the single link for one permission and one org code; the Mongo implementation reads
	 * one bean from an and-filter of both fields.
	 */
	P_PermissionsMapOrgEntry getByPermissionIdAndOrgResCode(String permissionId, String orgResCode) throws Exception;

	Document save(P_PermissionsMapOrgEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
