/*
 * Describes a reusable node template stored in the P_ETLProcessNodeTemplate table of SYSDB; it is
 * the entity type of the template DAO, which finds templates by categoryId and by templateName.
 */
package cn.dornetec.etl.process.pmodel.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * @description ETL结构元素模板实体类
 */
@DBName(name = "SYSDB")
@Table(name= "P_ETLProcessNodeTemplate")
public class P_ETLProcessNodeTemplateEntry extends BaseEntry{
	/**
	 * All six fields lack an initialiser and stay null until set; templateName is the value the
	 * DAO's name lookup matches exactly, so two templates sharing a name make that lookup
	 * ambiguous.
	 */
	private String categoryId;
	private String templateName;
	private String pNodeAlias;
	private String pNodeName;
	private String pNodeType;  //DBInReader,Computer,Router等
	private String remark;
	
	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getTemplateName() {
		return templateName;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	public String getpNodeAlias() {
		return pNodeAlias;
	}
	public void setpNodeAlias(String pNodeAlias) {
		this.pNodeAlias = pNodeAlias;
	}
	public String getpNodeName() {
		return pNodeName;
	}
	public void setpNodeName(String pNodeName) {
		this.pNodeName = pNodeName;
	}
	public String getpNodeType() {
		return pNodeType;
	}
	public void setpNodeType(String pNodeType) {
		this.pNodeType = pNodeType;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
}
