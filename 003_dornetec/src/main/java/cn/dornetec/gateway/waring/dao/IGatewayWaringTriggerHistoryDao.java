/*
 * Declares data access for warning trigger history entries, which are grouped by a parent id. It
 * covers counting by request date and parent, clearing all entries of a parent, paging by parent,
 * and id-based lookup, delete and save. A Mongo and a relational implementation both provide it.
 */
package cn.dornetec.gateway.waring.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.gateway.waring.model.GatewayWaringTriggerHistoryEntry;

import java.util.List;

import org.bson.Document;

public interface  IGatewayWaringTriggerHistoryDao extends IBaseDao<GatewayWaringTriggerHistoryEntry> {

    long getCount(String reqdate, String parentId) throws Exception;

    List<GatewayWaringTriggerHistoryEntry> listByIds(final String ids)
            throws Exception;

    GatewayWaringTriggerHistoryEntry getById(final String id) throws Exception;

    int delete(GatewayWaringTriggerHistoryEntry obj) throws Exception;

    void clear(String parentId) throws Exception;

    int deleteByIds(final String ids) throws Exception;

    Document save(GatewayWaringTriggerHistoryEntry obj) throws Exception;

    IBasePageBean<GatewayWaringTriggerHistoryEntry> listByPage(String parentId) throws Exception;

}
