/*
 * Plain bean for one permission config record: owning app id, the unique permission id and its
 * display name, with getters and setters.
 */
package cn.dornetec.framework.permission.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 权限配置
 */
public class P_PermissionConfigEntry extends BaseEntry {

	private String appId;
	/** 权限的唯一Id */
	private String permissionId;
	/**
	 * PermissionLogic.getPermissionsNameByPermissionId returns this name after finding the record
	 * by permissionId.
	 */
	private String permissionName;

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
}
