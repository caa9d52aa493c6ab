/*
 * Plain bean for one link between a permission and a user, role or department, holding the
 * permission's id and name and the org entry's code, name and type.
 */
package cn.dornetec.framework.permission.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 权限与组织(用户、角色、部门)的关系
 */
public class P_PermissionsMapOrgEntry extends BaseEntry {

	private String appId;
	/**
	 * Together with orgResCode, the pair that getByPermissionIdAndOrgResCode matches on.
	 */
	private String permissionId;
	private String permissionName;
	/** 用户的userId、角色编码或部门编码 */
	private String orgResCode;
	/**
	 * Display name kept beside the code; none of the shown Dao queries filter on it.
	 */
	private String orgResName;
	/** USER|ROLE|DEPT */
	private String orgResType;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPermissionId() {
		return permissionId;
	}

	public void setPermissionId(String permissionId) {
		this.permissionId = permissionId;
	}

	public String getPermissionName() {
		return permissionName;
	}

	public void setPermissionName(String permissionName) {
		this.permissionName = permissionName;
	}

	public String getOrgResCode() {
		return orgResCode;
	}

	public void setOrgResCode(String orgResCode) {
		this.orgResCode = orgResCode;
	}

	public String getOrgResName() {
		return orgResName;
	}

	public void setOrgResName(String orgResName) {
		this.orgResName = orgResName;
	}

	public String getOrgResType() {
		return orgResType;
	}

	public void setOrgResType(String orgResType) {
		this.orgResType = orgResType;
	}
}
