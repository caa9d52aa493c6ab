/*
 * Plain bean for one attachment's record: the document it belongs to, its name, path and size, the
 * owning application, and the id of its storage directory.
 */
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
	/** 附件上传到的应用 */
	private String appId;
	/** 附件存放目录的configId(如AttachmentsPath),存放在MongoDB中时为MongoFile;filePath相对于这个目录 */
	private String baseDirId;
	/**
	 * A long, so sizes beyond the int range fit; it is 0 when never set.
	 */
	private long fileSize;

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

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getBaseDirId() {
		return baseDirId;
	}

	public void setBaseDirId(String baseDirId) {
		this.baseDirId = baseDirId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
