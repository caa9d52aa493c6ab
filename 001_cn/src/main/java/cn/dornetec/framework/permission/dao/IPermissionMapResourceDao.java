/*
 * Declares access to links between permissions and resources such as services: listing or paging
 * by permission, listing by resource id, a link-exists check, saving and bulk delete.
 */
package cn.dornetec.framework.permission.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.permission.model.P_PermissionMapResourceEntry;

import java.util.List;

import org.bson.Document;

/**
 * 权限与资源关系Dao
 */
public interface IPermissionMapResourceDao extends IBaseDao<P_PermissionMapResourceEntry> {

	/**
	 * Full list versus one page of the same permission's links; the Mongo implementation filters
	 * both on permissionId.
	 */
	List<P_PermissionMapResourceEntry> listAllByPermissionId(String permissionId) throws Exception;

	IBasePageBean<P_PermissionMapResourceEntry> listPageByPermissionId(String permissionId) throws Exception;

	/** 服务(资源id为服务配置的id)所关联的权限 */
	List<P_PermissionMapResourceEntry> listPermissionByServiceId(String serviceId) throws Exception;

	/** 资源是否已关联这个权限 */
	boolean isExistsResourceId(String permissionId, String resourceId) throws Exception;

	Document save(P_PermissionMapResourceEntry obj) throws Exception;

	int deleteByIds(String ids) throws Exception;
}
