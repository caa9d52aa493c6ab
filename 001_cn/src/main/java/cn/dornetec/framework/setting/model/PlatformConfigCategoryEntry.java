/*
 * Holds one node of the platform configuration category tree: its id, name, parent link and
 * sibling sort key. Parent links and sort order let the category service build its menu
 * recursively from root.
 */
package cn.dornetec.framework.setting.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 平台配置的分类,custom为用户自定义配置的分类
 */
public class PlatformConfigCategoryEntry extends BaseEntry {

	private String categoryId;
	private String categoryName;
	/**
	 * Defaults to root, so a category saved without a parent becomes a top-level node, as the
	 * custom category does.
	 */
	private String parentId = "root";
	/**
	 * Siblings are listed by this field ascending; the int default 0 places unset categories first
	 * or tied with each other.
	 */
	private int sort;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
