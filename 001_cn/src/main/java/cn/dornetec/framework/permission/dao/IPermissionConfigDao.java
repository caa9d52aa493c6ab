/*
 * Declares the storage operations for permission configs: paging, listing all ordered by
 * permission id, lookup by id, a field-value existence check, saving and bulk delete.
 */
package cn.dornetec.framework.permission.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.permission.model.P_PermissionConfigEntry;

import java.util.List;

import org.bson.Document;

/**
 * 权限配置Dao
 */
public interface IPermissionConfigDao extends IBaseDao<P_PermissionConfigEntry> {

	IBasePageBean<P_PermissionConfigEntry> listByPage() throws Exception;

	/** 所有权限,按权限Id排序 */
	List<P_PermissionConfigEntry> listAll() throws Exception;

	P_PermissionConfigEntry getById(String id) throws Exception;

	boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception;

	/**
	 * Returns a Document rather than the entry; the Mongo implementation hands back what saveBean
	 * gives.
	 */
	Document save(P_PermissionConfigEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
