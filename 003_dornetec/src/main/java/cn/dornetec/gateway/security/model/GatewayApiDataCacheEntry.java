/*
 * Maps one cached API response to the P_GatewayApiDataCacheEntry table of SYSDB, holding the
 * response body text along with a view id, cache key, cache time and parent id.
 */
package cn.dornetec.gateway.security.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

@DBName(name = "SYSDB")
@Table(name = "P_GatewayApiDataCacheEntry")
public class GatewayApiDataCacheEntry extends BaseEntry {
    private String responseBody;
    private String viewId;
    /**
     * The DAO finds, saves and deletes entries by this value, so it acts as the entry's lookup
     * key.
     */
    private String cacheKey;
    private int cacheTime;
    /**
     * Shared by all entries that deleteByParentId removes together.
     */
    private String parentId;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public int getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }
}
