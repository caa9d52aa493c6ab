/*
 * DAO contract for organisation records, extending the base DAO with lookups by id and by company
 * code, paged and full listing, save and deletion by an ids string.
 */
package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.org.model.P_OrgCompanysEntry;

import java.util.List;

import org.bson.Document;

/**
 * 机构Dao
 */
public interface IOrgCompanysDao extends IBaseDao<P_OrgCompanysEntry> {

	IBasePageBean<P_OrgCompanysEntry> listByPage() throws Exception;

	/** 所有机构,按编码排序 */
	List<P_OrgCompanysEntry> listAll() throws Exception;

	P_OrgCompanysEntry getById(String id) throws Exception;

	P_OrgCompanysEntry getByCompanyCode(String companyCode) throws Exception;

	boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception;

	Document save(P_OrgCompanysEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
