/*
 * Holds the code of one JavaBean, keyed by beanId, together with a version string. The code DAO
 * looks entries up by beanId or by record id.
 */
package cn.dornetec.framework.coderepository.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * JavaBean的代码
 */
public class P_CodeRepositoryEntry extends BaseEntry {

	private String beanId;
	private String code;
	private String version;

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
