/*
 * Declares data access for role memberships. Each row ties one member code and member type to one
 * role code, and the rows can be read from either side: by role or by member.
 */
package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.org.model.P_OrgRolesMembersEntry;

import java.util.List;

import org.bson.Document;

/**
 * 角色成员Dao
 */
public interface IOrgRolesMembersDao extends IBaseDao<P_OrgRolesMembersEntry> {

	/** 角色的所有成员 */
	List<P_OrgRolesMembersEntry> listAll(String roleCode) throws Exception;

	/**
	 * Pages only the rows whose roleCode matches, unlike listAll, which returns them all at once.
	 */
	IBasePageBean<P_OrgRolesMembersEntry> listByPage(String roleCode) throws Exception;

	/** 成员所属的所有角色,memberType为空时不按成员类型过滤 */
	List<P_OrgRolesMembersEntry> listRolesByMemberCode(String memberCode, String memberType) throws Exception;

	/** 角色中编码为memberCode的成员,没有时为null */
	P_OrgRolesMembersEntry getByMemberCode(String roleCode, String memberCode) throws Exception;

	P_OrgRolesMembersEntry getById(String id) throws Exception;

	/**
	 * Inserts or updates one membership row and returns the stored document.
	 */
	Document save(P_OrgRolesMembersEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
