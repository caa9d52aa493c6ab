/*
 * Adds one string to BaseEntry's fields for the readers of a notice; the getter and setter pass it
 * through unchanged.
 */
package cn.dornetec.designer.notice.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 平台的一条通知消息
 */
public class P_AppNoticesEntry extends BaseEntry {

	/** 已读过这条消息的用户,多个用逗号分隔 */
	private String readUser;

	public String getReadUser() {
		return readUser;
	}

	public void setReadUser(String readUser) {
		this.readUser = readUser;
	}
}
