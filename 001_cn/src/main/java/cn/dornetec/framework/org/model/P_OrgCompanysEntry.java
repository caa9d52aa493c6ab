/*
 * Holds a company record, which forms a root of the department tree.
 */
package cn.dornetec.framework.org.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 机构(公司),是部门树的根
 */
public class P_OrgCompanysEntry extends BaseEntry {

	/** 机构编码,与部门编码、用户id不能重复 */
	private String companyCode;
	/**
	 * Display name; it replaces the company code in name paths and tree titles.
	 */
	private String companyName;

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
