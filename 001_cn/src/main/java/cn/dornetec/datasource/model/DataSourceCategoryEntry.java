/*
 * Bean for one node of the data source category tree. A new entry starts under root and carries,
 * for its database type, lists of driver classes and JDBC URLs.
 */
package cn.dornetec.datasource.model;

import cn.dornetec.framework.core.base.BaseEntry;

import java.util.List;

/**
 * 数据源分类(数据库类型),type为1关系数据库,2非关系数据库,3消息中间件
 */
public class DataSourceCategoryEntry extends BaseEntry {

	private String categoryId;
	private String nodeId;
	private String nodeText;
	/**
	 * Defaults to root, so an entry created without a parent is a top-level node.
	 */
	private String parentNodeId = "root";
	/**
	 * A primitive int that is 0 when unset, which is none of the documented values 1, 2 or 3.
	 */
	private int type;
	private String description;
	private String src;
	/**
	 * A list, so one category can name several driver classes; it stays null until set.
	 */
	private List<String> driverClass;
	/**
	 * Several URLs may be listed for one category; null until set.
	 */
	private List<String> jdbcUrl;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public List<String> getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(List<String> driverClass) {
		this.driverClass = driverClass;
	}

	public List<String> getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(List<String> jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
