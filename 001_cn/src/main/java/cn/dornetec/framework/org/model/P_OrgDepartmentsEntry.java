/*
 * Holds one department; the parent code and the stored paths place it in the company tree.
 */
package cn.dornetec.framework.org.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 部门
 */
public class P_OrgDepartmentsEntry extends BaseEntry {

	/**
	 * Key that children store in parentDepartmentCode and that the code maps in
	 * OrgDepartmentsLogic index.
	 */
	private String departmentCode;
	private String departmentName;
	/** 上级部门的编码,顶级部门为其所属机构的编码 */
	private String parentDepartmentCode;
	/** 从顶级部门到本部门的编码路径,如 D1/D2 */
	private String departmentCodePath;
	/** 从顶级部门到本部门的名称路径 */
	private String departmentNamePath;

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

	public String getParentDepartmentCode() {
		return parentDepartmentCode;
	}

	public void setParentDepartmentCode(String parentDepartmentCode) {
		this.parentDepartmentCode = parentDepartmentCode;
	}

	public String getDepartmentCodePath() {
		return departmentCodePath;
	}

	public void setDepartmentCodePath(String departmentCodePath) {
		this.departmentCodePath = departmentCodePath;
	}

	public String getDepartmentNamePath() {
		return departmentNamePath;
	}

	public void setDepartmentNamePath(String departmentNamePath) {
		this.departmentNamePath = departmentNamePath;
	}
}
