/*
 * Bean for one entry of an application menu, kept flat per categoryId and linked to its parent
 * through parentNodeId. The display fields sit beside the link, permission and script fields, and
 * children holds sub-menus in a list that starts empty rather than null.
 */
package cn.dornetec.designer.appmenu.model;

import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用左侧菜单的一项,children为其子菜单
 */
public class P_AppMenuItemConfigEntry extends BaseEntry {

	/**
	 * Id of the menu within its tree; its sub-menus store this value in parentNodeId.
	 */
	private String nodeId;
	/**
	 * The DAO's sub-menu and leaf queries match this field.
	 */
	private String parentNodeId;
	private String menuName;
	private String label;
	private String text;
	private String value;
	private String key;
	private String icon;
	private String menuPath;
	private String props;
	private String count;
	/**
	 * leafFlag and isLeaf are two separate booleans, both false by default, and nothing in this
	 * class keeps them the same.
	 */
	private boolean leafFlag;
	private boolean isLeaf;
	/**
	 * Starts as an empty list, so children can be added without a null check, though setChildren
	 * can still replace it with null.
	 */
	private List<P_AppMenuItemConfigEntry> children = new ArrayList<P_AppMenuItemConfigEntry>();
	/** 菜单的链接,可含{host}、{ip}、{port} */
	private String url;
	/** 有其中一个权限(多个用逗号分隔)的用户才显示这个菜单,为空时都显示 */
	private String permission;
	/** 有其中一个权限的用户不显示这个菜单 */
	private String excPermission;
	/** 读取菜单时执行的脚本,返回的字段覆盖菜单的字段 */
	private String eventCode;
	/**
	 * A free-text remark, plus the creator and editor names kept as text on the entry.
	 */
	private String remark;
	private String creatorName;
	private String editorName;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getParentNodeId() {
		return parentNodeId;
	}

	public void setParentNodeId(String parentNodeId) {
		this.parentNodeId = parentNodeId;
	}

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getMenuPath() {
		return menuPath;
	}

	public void setMenuPath(String menuPath) {
		this.menuPath = menuPath;
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	/**
	 * The getter uses the get prefix, so bean tools see the property as leafFlag.
	 */
	public boolean getLeafFlag() {
		return leafFlag;
	}

	public void setLeafFlag(boolean leafFlag) {
		this.leafFlag = leafFlag;
	}

	/**
	 * Named getIsLeaf after the field, so bean tools see the property as isLeaf rather than leaf.
	 */
	public boolean getIsLeaf() {
		return isLeaf;
	}

	public void setIsLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	public List<P_AppMenuItemConfigEntry> getChildren() {
		return children;
	}

	public void setChildren(List<P_AppMenuItemConfigEntry> children) {
		this.children = children;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getExcPermission() {
		return excPermission;
	}

	public void setExcPermission(String excPermission) {
		this.excPermission = excPermission;
	}

	public String getEventCode() {
		return eventCode;
	}

	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getEditorName() {
		return editorName;
	}

	public void setEditorName(String editorName) {
		this.editorName = editorName;
	}
}
