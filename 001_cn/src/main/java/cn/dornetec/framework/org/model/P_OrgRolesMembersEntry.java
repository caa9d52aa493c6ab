/*
 * Holds one member-to-role row.
 */
package cn.dornetec.framework.org.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 角色成员: 用户(USER)、部门等成员与角色的关系
 */
public class P_OrgRolesMembersEntry extends BaseEntry {

	/**
	 * Filter key for listing a role's members.
	 */
	private String roleCode;
	private String roleName;
	/** 成员的编码,用户时为userId */
	private String memberCode;
	private String memberName;
	/** 成员类型,如USER */
	private String memberType;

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

	public String getMemberCode() {
		return memberCode;
	}

	public void setMemberCode(String memberCode) {
		this.memberCode = memberCode;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getMemberType() {
		return memberType;
	}

	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}
}
