/*
 * Bean for one node of an application service category tree, mapped to the AppServiceCategory
 * table by @Table and handled by IAppServiceCategoryDao.
 */
package cn.dornetec.designer.category.model;

import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 分类树的一个节点,categoryId为分类树的id
 */
@Table(name = "AppServiceCategory")
public class AppServiceCategoryEntry extends BaseEntry {

	private String categoryId;
	private String nodeId;
	private String nodeText;
	/**
	 * Defaults to root, so a node created without a parent sits at the top level.
	 */
	private String parentNodeId = "root";
	private String appId;
	private String applicationId;
	/**
	 * 0 when unset; the DAO's regex lookups take an int system argument alongside appId.
	 */
	private int system;
	/**
	 * 0 when unset.
	 */
	private int sort;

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

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public int getSystem() {
		return system;
	}

	public void setSystem(int system) {
		this.system = system;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
