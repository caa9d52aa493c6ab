/*
 * Holds one row of table P_AppLangConfig: a tag id and name, a language id and the tag's value,
 * exposed through plain accessors with no logic.
 */
package cn.dornetec.framework.setting.model;

import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 多语言标签
 */
@Table(name = "P_AppLangConfig")
public class P_AppLangConfigEntry extends BaseEntry {

	private String tagId;
	private String tagName;
	/**
	 * Fields have no defaults, so any field that is never set stays null when the entry is saved.
	 */
	private String langId;
	/**
	 * Holds the text for this tag, which is filled in by callers.
	 */
	private String tagValue;

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getLangId() {
		return langId;
	}

	public void setLangId(String langId) {
		this.langId = langId;
	}

	public String getTagValue() {
		return tagValue;
	}

	public void setTagValue(String tagValue) {
		this.tagValue = tagValue;
	}
}
