/*
 * Common base for stored entities. It holds the record id plus who created and last edited the
 * record, and when, all as Strings. toJson passes the object itself to JsonUtil.toJson.
 */
package cn.dornetec.framework.core.base;

import cn.dornetec.framework.core.util.JsonUtil;

/**
 * 实体基类,id为其Mongo文档的_id
 */
public class BaseEntry {

	private String id;
	private String creator;
	/**
	 * Times are plain Strings, so their format is whatever the writer chose; nothing here parses
	 * or checks them.
	 */
	private String createTime;
	private String editor;
	private String editTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getEditor() {
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public String getEditTime() {
		return editTime;
	}

	public void setEditTime(String editTime) {
		this.editTime = editTime;
	}

	public String toJson() {
		return JsonUtil.toJson(this);
	}
}
