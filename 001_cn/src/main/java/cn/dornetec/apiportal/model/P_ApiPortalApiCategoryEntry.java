/*
 * Bean for one node of an API category tree, read by ApiPortalApiCategoryDaoImpl. Nodes of the
 * same tree share categoryId and point upward through parentNodeId.
 */
package cn.dornetec.apiportal.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * API门户中API的分类树的一个节点
 */
public class P_ApiPortalApiCategoryEntry extends BaseEntry {

	private String appId;
	private String categoryId;
	/**
	 * Identifies the node within its tree; its children store this value in parentNodeId.
	 */
	private String nodeId;
	private String nodeText;
	/**
	 * The DAO's child lookups match this field against the parent's nodeId.
	 */
	private String parentNodeId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeText() {
		return nodeText;
	}

	public void setNodeText(String nodeText) {
		this.nodeText = nodeText;
	}

	public String getParentNodeId() {
		return parentNodeId;
	}

	public void setParentNodeId(String parentNodeId) {
		this.parentNodeId = parentNodeId;
	}
}
