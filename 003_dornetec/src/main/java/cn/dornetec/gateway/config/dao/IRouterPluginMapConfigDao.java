/*
 * Declares data access for the mapping records that link routers to plugin configurations.
 * Mappings can be listed or bulk-deleted from either side of the link, by router id or by plugin
 * config id. They can also be fetched, deleted, saved and paged one by one or by id list.
 */
package cn.dornetec.gateway.config.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.gateway.config.model.P_RouterPluginMapConfig;

import java.util.List;

import org.bson.Document;

public interface IRouterPluginMapConfigDao extends IBaseDao<P_RouterPluginMapConfig> {

    /**
     * 通过路由配置id获取与插件的映射关系列表
     *
     * @param routerId 路由id
     * @return 映射关系列表
     * @throws Exception
     */
    List<P_RouterPluginMapConfig> listByRouterId(String routerId) throws Exception;

    /**
     * 通过插件配置id获取与路由的映射关系列表
     * @param configId
     * @return
     * @throws Exception
     */
    List<P_RouterPluginMapConfig> listByPluginConfigId(String configId) throws Exception;

    List<P_RouterPluginMapConfig> listByIds(String ids) throws  Exception;

	P_RouterPluginMapConfig getById(String id) throws  Exception;
	
	int delete(P_RouterPluginMapConfig obj) throws  Exception;
	
	int deleteByIds(String ids) throws  Exception;

    /**
     * Removes every mapping for one router in a single filtered delete.
     */
    int deleteByRouterId(String routerId) throws Exception;

    /**
     * Removes every mapping that points at one plugin configuration, whatever router it belongs
     * to.
     */
    int deleteByPluginConfigId(String pluginConfigId) throws Exception;

	Document save(P_RouterPluginMapConfig obj) throws  Exception;
	
	IBasePageBean<P_RouterPluginMapConfig> listByPage() throws  Exception;
}
