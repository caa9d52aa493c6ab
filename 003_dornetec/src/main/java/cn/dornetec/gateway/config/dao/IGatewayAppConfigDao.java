package cn.dornetec.gateway.config.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.gateway.config.model.P_GatewayAppConfigEntry;

import java.util.List;

/**
 * DAO for gateway app configs. The implementation filters paged lists by creator for non-admins,
 * but not counts.
 */
public interface IGatewayAppConfigDao extends IBaseDao<P_GatewayAppConfigEntry> {
	/**
	 * 获取网关应用的总数
	 * @return
	 * @throws Exception
	 */
	int getAppCount() throws Exception ;
	/**
	 * 通过id获取一个网关配置对象
	 * @param id
	 * @return
	 * @throws Exception
	 */
	P_GatewayAppConfigEntry getById(String id) throws  Exception;
	
	/**
	 * 通过 gatewayAppId获取一个网关配置对象
	 * 
	 * @param gatewayAppId 网关应用id
	 * @return 网关配置对象
	 */
	P_GatewayAppConfigEntry getByGatewayAppId(String gatewayAppId) throws  Exception;
	/**
	 * 获取记录列表
	 * 
	 * @return
	 */
	List<P_GatewayAppConfigEntry> listAll() throws  Exception ;

	/**
	 * 获取指定用户创建的记录列表
	 * @return
	 */
	public List<P_GatewayAppConfigEntry> listByUserId(String userId) throws Exception;

	/**
	 * 删除记录
	 * 
	 * @return
	 */
	int delete(P_GatewayAppConfigEntry obj) throws  Exception;
	
	/**
	 * Deletes each stored record among ids and returns how many were found.
	 */
	int deleteByIds(String ids) throws  Exception;

	/**
	 * Returns 1 when a document is stored, else 0.
	 */
	int save(P_GatewayAppConfigEntry obj) throws  Exception;

	/**
	 * 获取分页列表记录
	 * 
	 * @return
	 */
	IBasePageBean<P_GatewayAppConfigEntry> listByPage() throws  Exception;

}
