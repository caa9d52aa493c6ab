/*
 * Describes one response code of an API as a bean extending BaseEntry, so it also carries the id
 * and creator/editor stamps and can be turned into JSON by toJson. The fields are only set and
 * read through accessors.
 */
package cn.dornetec.framework.config.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * API的一个响应编码
 */
public class P_ServiceResponseConfigEntry extends BaseEntry {

	private String code;
	private String message;
	/**
	 * Defaults to "string" so an entry with no declared content type still has one, while
	 * contentModelRef stays null until set.
	 */
	private String contentDataType = "string";
	private String contentModelRef;
	private String description;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getContentDataType() {
		return contentDataType;
	}

	public void setContentDataType(String contentDataType) {
		this.contentDataType = contentDataType;
	}

	public String getContentModelRef() {
		return contentModelRef;
	}

	public void setContentModelRef(String contentModelRef) {
		this.contentModelRef = contentModelRef;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
