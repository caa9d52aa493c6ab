/*
 * Holds one link between a user and a department, beyond the user's own departmentCode.
 */
package cn.dornetec.framework.org.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 用户与部门的关系(兼职)
 */
public class P_OrgPersonMapDeptEntry extends BaseEntry {

	/**
	 * Collected by getDeptPersonsFilters into the userId $in clause.
	 */
	private String userId;
	private String userName;
	/**
	 * Matched by IOrgPersonMapDeptDao.listByDeptCode.
	 */
	private String departmentCode;
	private String departmentName;
	/** 兼职标记,保存时为0 */
	private String partTimeFlag;
	/** 关系类型,保存时为0 */
	private String mapType;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDepartmentCode() {
		return departmentCode;
	}

	public void setDepartmentCode(String departmentCode) {
		this.departmentCode = departmentCode;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getPartTimeFlag() {
		return partTimeFlag;
	}

	public void setPartTimeFlag(String partTimeFlag) {
		this.partTimeFlag = partTimeFlag;
	}

	public String getMapType() {
		return mapType;
	}

	public void setMapType(String mapType) {
		this.mapType = mapType;
	}
}
