/*
 * Maps one rule to the P_ETLProcessRule table in SYSDB. It holds the rule's source text in
 * ruleCode beside the class path and the ownership fields, and only stores these values; nothing
 * here compiles or loads the code.
 */
package cn.dornetec.etl.rule.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 流程中的一个规则: Java代码(实现IETLBaseEvent)及其编译后的类路径,按ruleId调用
 */
@DBName(name = "SYSDB")
@Table(name = "P_ETLProcessRule")
public class P_ETLProcessRuleEntry extends BaseEntry {

	private String ruleId;
	private String ruleName;
	private String categoryId;
	/**
	 * Source text as entered; classPath is stored separately, and nothing in this class keeps the
	 * two in step.
	 */
	private String ruleCode;
	private String classPath;
	private String applicationId;
	/** 1为应用公开的规则,0为只有创建者可选 */
	private int publicType;
	private String system;

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getRuleCode() {
		return ruleCode;
	}

	public void setRuleCode(String ruleCode) {
		this.ruleCode = ruleCode;
	}

	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public int getPublicType() {
		return publicType;
	}

	public void setPublicType(int publicType) {
		this.publicType = publicType;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}
}
