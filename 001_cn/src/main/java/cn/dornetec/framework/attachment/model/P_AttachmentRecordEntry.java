package cn.dornetec.framework.attachment.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 一个附件的记录
 */
public class P_AttachmentRecordEntry extends BaseEntry {

	/** 附件所属文档的id */
	private String parentDocId;
	private String fileName;
	private String filePath;
	private String baseDirId;

	public String getParentDocId() {
		return parentDocId;
	}

	public void setParentDocId(String parentDocId) {
		this.parentDocId = parentDocId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getBaseDirId() {
		return baseDirId;
	}

	public void setBaseDirId(String baseDirId) {
		this.baseDirId = baseDirId;
	}
}
