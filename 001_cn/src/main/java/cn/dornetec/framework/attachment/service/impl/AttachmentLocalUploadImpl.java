/*
 * Resolves an attachment base directory from platform config keyed by dirId.
 */
package cn.dornetec.framework.attachment.service.impl;

import cn.dornetec.framework.attachment.service.IAttachmentUpload;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.ConfigUtil;

/**
 * 附件存放在本机目录中,目录未配置时为程序运行目录下以dirId命名的目录
 */
@BeanConfig(appId = "core", beanId = "AttachmentLocalUpload", beanName = "本机目录附件存放", beanType = "Service", singleton = true)
public class AttachmentLocalUploadImpl implements IAttachmentUpload {

	@Override
	public String getAttachmentBaseDir(String dirId) throws Exception {
		// Fallback example: an unset "AttachmentsPath" gives user.dir + "/AttachmentsPath", with
		// no trailing slash.
		return ConfigUtil.getConfig(dirId, System.getProperty("user.dir") + "/" + dirId);
	}
}
