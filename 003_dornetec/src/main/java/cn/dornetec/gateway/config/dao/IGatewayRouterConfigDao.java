/*
 * Declares the data access contract for gateway router rules. Rules can be looked up by
 * gray-release strategy id, load-balance strategy id, state, gateway app id, an id list, a single
 * id or router URL, and can be counted, deleted, saved and paged. Unlike the app and services
 * contracts, save returns the stored BSON Document rather than a row count.
 */
package cn.dornetec.gateway.config.dao;

import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

public interface IGatewayRouterConfigDao extends IBaseDao<P_GatewayRouterConfig> {

    /**
     * 获取路由规则列表
     * @param grayReleaseId 灰度策略Id
     * @return
     * @throws Exception
     */
    List<P_GatewayRouterConfig> listByGrayReleaseId(String grayReleaseId) throws Exception;

    /**
     * 获取路由规则列表
     * @param loadBalanceId 负载均衡策略Id
     * @return
     * @throws Exception
     */
    List<P_GatewayRouterConfig> listByLoadBalanceId(String loadBalanceId) throws Exception;

    /**
     * 获取指定状态的数据列表
     *
     * @param state 数据状态
     * @return
     * @throws Exception
     */
    List<P_GatewayRouterConfig> listAllByState(String state) throws  Exception;

    List<P_GatewayRouterConfig> listAll() throws  Exception;
	
	/**
	 * ids is one string carrying several ids, handed as is to the shared Mongo helper.
	 */
	List<P_GatewayRouterConfig> listByIds(String ids) throws  Exception; 

    /**
     *
     * 通过gatewayAppId获取路由列表
     * @return
     */
    List<P_GatewayRouterConfig> listByGatewayAppId(String gatewayAppId) throws  Exception;
	
	/**
     * 获取某个网关应用的路由记录总数，gatewayAppId为*时统计所有应用
     *
     * @return
     */
    int getCountByGatewayAppId(String gatewayAppId) throws  Exception;
	
	P_GatewayRouterConfig getById(String id) throws  Exception;
	
	/**
	 * The router URL serves as a lookup key here and as the delete key in deleteByRouterUrl.
	 */
	P_GatewayRouterConfig getByRouterUrl(String routerUrl) throws  Exception;

    int deleteByRouterUrl(String routerUrl) throws  Exception;

	int delete(P_GatewayRouterConfig obj) throws  Exception;
	
	int deleteByIds(String ids) throws  Exception;

	/**
	 * Returns the Document produced by the write rather than an affected-row count.
	 */
	Document save(P_GatewayRouterConfig obj) throws  Exception;

	IBasePageBean<P_GatewayRouterConfig> listByPage() throws  Exception;
}
