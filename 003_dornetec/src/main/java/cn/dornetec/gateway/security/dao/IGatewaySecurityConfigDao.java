/*
 * Declares the data operations for gateway security configuration entries: filtered, id-list,
 * single-id and paged lookups, single and multi-id deletes, and a save that returns the written
 * Document.
 */
package cn.dornetec.gateway.security.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IGatewaySecurityConfigDao extends IBaseDao<GatewaySecurityConfigEntry> {

    List<GatewaySecurityConfigEntry> listByFilters(Bson filters) throws Exception;

    List<GatewaySecurityConfigEntry> listByIds(String ids) throws Exception;

    GatewaySecurityConfigEntry getById(String id) throws Exception;

    int delete(GatewaySecurityConfigEntry obj) throws Exception;

    /**
     * Takes all ids in one String, as listByIds does, and returns an int count.
     */
    int deleteByIds(String ids) throws Exception;

    Document save(GatewaySecurityConfigEntry obj) throws Exception;

    IBasePageBean<GatewaySecurityConfigEntry> listByPage(Bson filters) throws Exception;

}
