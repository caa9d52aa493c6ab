/*
 * Declares lookups, saves and deletes for attachment records on top of the generic base DAO.
 */
package cn.dornetec.framework.attachment.dao;

import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * 附件记录Dao
 */
public interface IAttachmentRecordDao extends IBaseDao<P_AttachmentRecordEntry> {

	/** 属于这个文档的附件 */
	List<P_AttachmentRecordEntry> listAll(String parentDocId) throws Exception;

	/** 分页列出所有附件记录 */
	IBasePageBean<P_AttachmentRecordEntry> listByPage() throws Exception;

	P_AttachmentRecordEntry getById(String id) throws Exception;

	/** 多个id用逗号分隔 */
	List<P_AttachmentRecordEntry> listByIds(String ids) throws Exception;

	/**
	 * Returns the saved record as a BSON Document.
	 */
	Document save(P_AttachmentRecordEntry obj) throws Exception;

	int delete(P_AttachmentRecordEntry obj) throws Exception;

	/**
	 * Takes its ids as one String, like listByIds.
	 */
	int deleteByIds(String ids) throws Exception;
}
