/*
 * Plain bean for one link between a permission and a resource, carrying copies of the permission's
 * id and name plus the resource's id, type, name, description and, for services, the request
 * method.
 */
package cn.dornetec.framework.permission.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 权限与资源(如服务)的关系
 */
public class P_PermissionMapResourceEntry extends BaseEntry {

	private String appId;
	/**
	 * The key that listAllByPermissionId, listPageByPermissionId and isExistsResourceId match on
	 * in the Mongo Dao.
	 */
	private String permissionId;
	/**
	 * A copy of the name stored on the link; PermissionLogic.getPermissionsNameByResId returns
	 * this stored value as is, without re-reading the permission config.
	 */
	private String permissionName;
	/** 资源的id,服务时为服务配置的id */
	private String resourceId;
	/** 资源类型,如SERVICE */
	private String resourceType;
	private String resourceName;
	/** 资源的说明,服务时为其url */
	private String resourceDesc;
	/** 服务的请求方法 */
	private String serviceMethod;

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

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceDesc() {
		return resourceDesc;
	}

	public void setResourceDesc(String resourceDesc) {
		this.resourceDesc = resourceDesc;
	}

	public String getServiceMethod() {
		return serviceMethod;
	}

	public void setServiceMethod(String serviceMethod) {
		this.serviceMethod = serviceMethod;
	}
}
