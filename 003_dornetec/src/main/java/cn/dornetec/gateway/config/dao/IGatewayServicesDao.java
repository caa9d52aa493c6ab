/*
 * Declares data access for gateway service entries: fetch by id or id list, list all, delete one
 * or many, save, and page. Save and the deletes return int counts rather than documents.
 */
package cn.dornetec.gateway.config.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.gateway.config.model.P_GatewayServicesEntry;

import java.util.List;

public interface IGatewayServicesDao extends IBaseDao<P_GatewayServicesEntry> {
	P_GatewayServicesEntry getById(String id) throws  Exception;
	
	List<P_GatewayServicesEntry> listAll() throws  Exception;
	
	List<P_GatewayServicesEntry> listByIds(String ids) throws  Exception;
	
	int delete(P_GatewayServicesEntry obj) throws  Exception;
	
	int deleteByIds(String ids) throws  Exception;

	int save(P_GatewayServicesEntry obj) throws  Exception;

	IBasePageBean<P_GatewayServicesEntry> listByPage() throws  Exception;
}
