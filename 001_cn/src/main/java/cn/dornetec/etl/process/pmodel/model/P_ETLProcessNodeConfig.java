/*
 * Describes one node of an ETL process, stored in the P_ETLProcessNodeConfig table of SYSDB and
 * extending BaseEntry. processId ties the node to its process and pNodeId identifies it, while
 * pNodeType, pNodeRole and routerOrder give its kind, its part in the process and its place in
 * handling order. It shares the pNodeAlias, pNodeName, pNodeType and remark fields with the node
 * template entry class.
 */
package cn.dornetec.etl.process.pmodel.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * @description ETL结构元素实体类
 */
@DBName(name = "SYSDB")
@Table(name= "P_ETLProcessNodeConfig")
public class P_ETLProcessNodeConfig extends BaseEntry{
	private String processId;
	private String pNodeId;
	private String pNodeAlias;
	private String pNodeName;
	private String pNodeType;  //DBInReader,Computer,Router等
	private String pNodeTypeName;
	private String pNodeRole; //MainProcess,  SonProcess, processOwner, dependentProcess, nextProcess, standbyProcess,AccountCheckProcess
	private String remark;
	/**
	 * routerOrder starts at 1, so every node saved without an explicit order shares that position;
	 * nothing here rejects duplicate, zero or negative values.
	 */
	private int routerOrder=1;  //处理顺序位置
	/**
	 * applicationId defaults to an empty string, while the other String fields start as null.
	 */
	private String applicationId = "";

	public String getpNodeTypeName() {
		return pNodeTypeName;
	}

	public void setpNodeTypeName(String pNodeTypeName) {
		this.pNodeTypeName = pNodeTypeName;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getpNodeRole() {
		return pNodeRole;
	}

	public void setpNodeRole(String pNodeRole) {
		this.pNodeRole = pNodeRole;
	}

	public String getpNodeAlias() {
		return pNodeAlias;
	}
	public void setpNodeAlias(String pNodeAlias) {
		this.pNodeAlias = pNodeAlias;
	}
	public int getRouterOrder() {
		return routerOrder;
	}
	public void setRouterOrder(int routerOrder) {
		this.routerOrder = routerOrder;
	}
	public String getpNodeId() {
		return pNodeId;
	}
	public void setpNodeId(String pNodeId) {
		this.pNodeId = pNodeId;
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
	public String getProcessId() {
		return processId;
	}
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
}
