/*
 * Declares lookups of stored JavaBean code by record id or by beanId, and saving an entry, which
 * returns the stored document.
 */
package cn.dornetec.framework.coderepository.dao;

import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import org.bson.Document;

/**
 * JavaBean代码库Dao
 */
public interface ICodeRepositoryEntryDao extends IBaseDao<P_CodeRepositoryEntry> {

	P_CodeRepositoryEntry getByBeanId(String beanId) throws Exception;

	Document save(P_CodeRepositoryEntry obj) throws Exception;

	P_CodeRepositoryEntry getById(String id) throws Exception;
}
