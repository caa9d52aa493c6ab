package cn.dornetec.framework.attachment.service;

/**
 * 附件的存放
 */
public interface IAttachmentUpload {

	/** 附件根目录: 平台配置中以dirId为configId的目录 */
	String getAttachmentBaseDir(String dirId) throws Exception;
}
