/*
 * Holds a role as a code and a display name.
 */
package cn.dornetec.framework.org.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 角色
 */
public class P_OrgRolesEntry extends BaseEntry {

	/**
	 * Sort key in listAll and lookup key in getByRoleCode.
	 */
	private String roleCode;
	private String roleName;

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
