/*
 * Holds a user as stored, including the md5 password, the scan-login binding and the department
 * the user belongs to.
 */
package cn.dornetec.framework.org.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 用户(人员)
 */
public class P_OrgPersonsEntry extends BaseEntry {

	/** 登录的用户id */
	private String userId;
	private String userName;
	/** 密码的md5值 */
	private String password;
	/** 扫码登录绑定的微信uid */
	private String vxUid;
	/** 可用的系统模块,逗号分隔 */
	private String modules;
	/** token有效期: 数字为小时数,minute#数字为分钟数 */
	private String tokenExpiresTime;
	/** 所属部门的编码 */
	private String departmentCode;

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVxUid() {
		return vxUid;
	}

	public void setVxUid(String vxUid) {
		this.vxUid = vxUid;
	}

	public String getModules() {
		return modules;
	}

	public void setModules(String modules) {
		this.modules = modules;
	}

	public String getTokenExpiresTime() {
		return tokenExpiresTime;
	}

	public void setTokenExpiresTime(String tokenExpiresTime) {
		this.tokenExpiresTime = tokenExpiresTime;
	}

	public String getDepartmentCode() {
		return departmentCode;
	}

	public void setDepartmentCode(String departmentCode) {
		this.departmentCode = departmentCode;
	}
}
