/*
 * Turns a saved design element into a commit-history record through the history DAO obtained from
 * BeanFactory.
 */
package cn.dornetec.framework.coderepository.service;

import cn.dornetec.framework.coderepository.dao.ICodeCommitHistoryDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;

import org.bson.Document;

/**
 * 记录设计元素的提交历史
 */
public class CommitHistoryUtil {

	/**
	 * 把保存的设计元素obj(代码在其codeFieldId字段中)记为configId的一次新提交
	 */
	public static Document add(String configId, String codeFieldId, Object obj) throws Exception {
		Document doc = DocumentUtil.bean2Doc(obj);
		// The element's id is removed first, so the history record is stored under an id of its
		// own rather than the element's.
		DocumentUtil.removeDocumentId(doc);
		return BeanFactory.getBean(ICodeCommitHistoryDao.class).save(configId, codeFieldId, doc);
	}
}
