/*
 * Declares data access for users. In the Mongo implementation, the list methods replace each
 * password with "-", while the single-entry lookups return the stored value unmasked.
 */
package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 用户Dao
 */
public interface IOrgPersonsDao extends IBaseDao<P_OrgPersonsEntry> {

	P_OrgPersonsEntry getByUserId(String userId) throws Exception;

	/**
	 * Finds the user bound to the given scan-login uid.
	 */
	P_OrgPersonsEntry getByVxUid(String vxUid) throws Exception;

	P_OrgPersonsEntry getById(String id) throws Exception;

	/** 列出的用户不带密码(为-) */
	IBasePageBean<P_OrgPersonsEntry> listByPage() throws Exception;

	/**
	 * Pages users matching any Bson filter, for example the combined filter from
	 * OrgPersonMapDeptLogic.getDeptPersonsFilters.
	 */
	IBasePageBean<P_OrgPersonsEntry> listByPage(Bson filters) throws Exception;

	/** 部门中的用户(所属部门为deptCode),不含兼职用户 */
	IBasePageBean<P_OrgPersonsEntry> listByDeptCode(String deptCode) throws Exception;

	/**
	 * Returns all matches unpaged and sorted by userId, with passwords masked the same way as the
	 * paged lists.
	 */
	List<P_OrgPersonsEntry> listByFilters(Bson filters) throws Exception;

	boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception;

	Document save(P_OrgPersonsEntry obj) throws Exception;

	/** 删除用户,多个userId用逗号分隔 */
	int deleteByUserId(String userId) throws Exception;
}
