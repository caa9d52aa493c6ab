/*
 * Declares data access for warning rule configuration entries: lookup by an id string, a single id
 * or a BSON filter, paged listing by filter, delete and delete by ids, and a save that returns the
 * stored document.
 */
package cn.dornetec.gateway.waring.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.gateway.waring.model.GatewayWaringConfigEntrys;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface  IGatewayWaringConfigDao extends IBaseDao<GatewayWaringConfigEntrys> {

    /**
     * The Mongo implementation treats a null filter as a request for every entry in the
     * collection.
     */
    public List<GatewayWaringConfigEntrys> listByFilters(final Bson filters) throws Exception;

    List<GatewayWaringConfigEntrys> listByIds(final String ids)
            throws Exception;

    GatewayWaringConfigEntrys getById(final String id) throws Exception;

    int delete(GatewayWaringConfigEntrys obj) throws Exception;

    int deleteByIds(final String ids) throws Exception;

    Document save(GatewayWaringConfigEntrys obj) throws Exception;

    IBasePageBean<GatewayWaringConfigEntrys> listByPage(Bson filters) throws Exception;
}
