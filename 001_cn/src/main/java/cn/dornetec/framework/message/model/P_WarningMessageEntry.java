/*
 * Warning message record linking a recipient user id to a read flag; the flag starts false, so a
 * new message counts as unread.
 */
package cn.dornetec.framework.message.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 发给一个用户的预警消息
 */
public class P_WarningMessageEntry extends BaseEntry {

	/** 接收消息的用户 */
	private String userId;
	/** 用户已读过时为true */
	private boolean readFlag;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean getReadFlag() {
		return readFlag;
	}

	public void setReadFlag(boolean readFlag) {
		this.readFlag = readFlag;
	}
}
