package cn.dornetec.framework.attachment.dao;

import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

/**
 * 附件记录Dao
 */
public interface IAttachmentRecordDao extends IBaseDao<P_AttachmentRecordEntry> {

	/** 属于这个文档的附件 */
	List<P_AttachmentRecordEntry> listAll(String parentDocId) throws Exception;

	P_AttachmentRecordEntry getById(String id) throws Exception;
}
