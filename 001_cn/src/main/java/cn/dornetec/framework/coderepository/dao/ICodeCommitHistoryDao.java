/*
 * Declares the storage operations for commit-history records of design elements: lookup by id or
 * by a string of ids, paging and deleting by the element's configId, and two save forms. One save
 * form takes an entry bean; the other stores a raw document together with the element id and the
 * name of the code field.
 */
package cn.dornetec.framework.coderepository.dao;

import cn.dornetec.framework.coderepository.model.P_CodeCommitHistoryEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * 设计元素(如代码、规则)每次提交的历史记录Dao
 */
public interface ICodeCommitHistoryDao extends IBaseDao<P_CodeCommitHistoryEntry> {

	List<P_CodeCommitHistoryEntry> listByIds(String ids) throws Exception;

	/** 分页列出设计元素configId的提交记录 */
	IBasePageBean<Document> listByConfigId(String configId) throws Exception;

	/** 提交记录,提交的代码在commitCode中 */
	Document getById(String id) throws Exception;

	int deleteByConfigId(String configId) throws Exception;

	Document save(P_CodeCommitHistoryEntry obj) throws Exception;

	/** 把设计元素commitConfigId的文档doc(代码在其codeFieldId字段中)记为一次新的提交 */
	Document save(String commitConfigId, String codeFieldId, Document doc) throws Exception;
}
