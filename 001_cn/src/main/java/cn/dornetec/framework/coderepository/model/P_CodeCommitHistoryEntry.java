/*
 * Carries the metadata of one commit of a design element: which element (commitConfigId), when it
 * was committed, who committed it, and which field of the saved document holds the code. All
 * fields are strings with plain accessors, and this class enforces no format on commitDateTime.
 */
package cn.dornetec.framework.coderepository.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 设计元素的一次提交: 提交时元素的文档连同这些字段保存
 */
public class P_CodeCommitHistoryEntry extends BaseEntry {

	/** 提交的设计元素的id */
	private String commitConfigId;
	private String commitDateTime;
	private String commitUserId;
	/** 代码所在的字段 */
	private String commitCodeField;

	public String getCommitConfigId() {
		return commitConfigId;
	}

	public void setCommitConfigId(String commitConfigId) {
		this.commitConfigId = commitConfigId;
	}

	public String getCommitDateTime() {
		return commitDateTime;
	}

	public void setCommitDateTime(String commitDateTime) {
		this.commitDateTime = commitDateTime;
	}

	public String getCommitUserId() {
		return commitUserId;
	}

	public void setCommitUserId(String commitUserId) {
		this.commitUserId = commitUserId;
	}

	public String getCommitCodeField() {
		return commitCodeField;
	}

	public void setCommitCodeField(String commitCodeField) {
		this.commitCodeField = commitCodeField;
	}
}
