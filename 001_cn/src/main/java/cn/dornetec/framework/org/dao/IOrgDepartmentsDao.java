/*
 * DAO contract for department records, extending the base DAO with lookups by id and by department
 * code, paged and full listing, listing by parent code, save and deletion by an ids string.
 */
package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.org.model.P_OrgDepartmentsEntry;

import java.util.List;

import org.bson.Document;

/**
 * 部门Dao
 */
public interface IOrgDepartmentsDao extends IBaseDao<P_OrgDepartmentsEntry> {

	IBasePageBean<P_OrgDepartmentsEntry> listByPage() throws Exception;

	/** 所有部门,按编码排序 */
	List<P_OrgDepartmentsEntry> listAll() throws Exception;

	/** 上级部门(或机构)编码为deptCode的部门 */
	List<P_OrgDepartmentsEntry> listSubDeptsByDeptCode(String deptCode) throws Exception;

	P_OrgDepartmentsEntry getById(String id) throws Exception;

	P_OrgDepartmentsEntry getByDeptCode(String deptCode) throws Exception;

	boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception;

	Document save(P_OrgDepartmentsEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
