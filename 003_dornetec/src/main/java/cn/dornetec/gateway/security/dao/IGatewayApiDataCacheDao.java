/*
 * Declares the data operations for cached API response entries: lookups by filter, id list, single
 * id or cache key, deletes by entry, cache key or parent id, a save that returns the written
 * Document, and a paged listing.
 */
package cn.dornetec.gateway.security.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.gateway.security.model.GatewayApiDataCacheEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IGatewayApiDataCacheDao extends IBaseDao<GatewayApiDataCacheEntry> {

    List<GatewayApiDataCacheEntry> listByFilters(Bson filters) throws Exception;

    List<GatewayApiDataCacheEntry> listByIds(String ids) throws Exception;

    GatewayApiDataCacheEntry getById(String id) throws Exception;

    GatewayApiDataCacheEntry getByCacheKey(String cacheKey) throws Exception;

    int delete(GatewayApiDataCacheEntry obj) throws Exception;

    int deleteByCacheKey(String cacheKey) throws Exception;

    /**
     * Removes every entry that shares one parent id in a single call, rather than one entry at a
     * time.
     */
    int deleteByParentId(String parentId) throws Exception;

    Document save(GatewayApiDataCacheEntry obj) throws Exception;

    IBasePageBean<GatewayApiDataCacheEntry> listByPage(Bson filters) throws Exception;

}
