/*
 * Stores API response cache entries in a MongoDB collection reached through MongoBaseDao,
 * addressing them mostly by the cacheKey field rather than by id. Reads and deletes go straight to
 * MongoUtil with Filters.eq on cacheKey or parentId. Save converts the bean to a Document and
 * stamps it before writing. listByPage hands the DAO itself to MongoPageUtil, so paging reuses the
 * same collection.
 */
package cn.dornetec.gateway.security.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.gateway.security.dao.IGatewayApiDataCacheDao;
import cn.dornetec.gateway.security.model.GatewayApiDataCacheEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "gateway", beanId = "GatewayApiDataCacheDao", beanName = "网关缓存Dao实现类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class GatewayApiDataCacheDaoImpl extends MongoBaseDao<GatewayApiDataCacheEntry> implements IGatewayApiDataCacheDao {

    @Override
    public List<GatewayApiDataCacheEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, GatewayApiDataCacheEntry.class);
    }

    @Override
    public GatewayApiDataCacheEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, GatewayApiDataCacheEntry.class);
    }

    @Override
    public int delete(GatewayApiDataCacheEntry obj) throws Exception {
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public int deleteByCacheKey(String cacheKey) throws Exception {
        Bson filters = Filters.eq("cacheKey", cacheKey);
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }

    @Override
    public Document save(GatewayApiDataCacheEntry obj) throws Exception {
        // Matches on cacheKey, not on the entry's id, so saving two beans with the same cacheKey
        // targets the same stored document.
        Bson filters = Filters.eq("cacheKey", obj.getCacheKey());
        Document doc = DocumentUtil.bean2Doc(obj);
        // creatTime, spelled as stored, is overwritten with the current time on every save, so it
        // marks the latest write rather than the first.
        doc.put("creatTime", DateTimeUtil.getNow());
        MongoUtil.updateByFilters(getCollection(), filters, doc, true);
        // Returns the locally built Document including the fresh creatTime, not a copy read back
        // from the database.
        return doc;
    }

    @Override
    public List<GatewayApiDataCacheEntry> listByFilters(Bson filters) throws Exception {
        // A null filter lists the whole collection instead of being passed on to listBeans.
        if (filters == null){
            return MongoUtil.listAllBeans(getCollection(), GatewayApiDataCacheEntry.class);
        }
        return MongoUtil.listBeans(getCollection(),filters,GatewayApiDataCacheEntry.class);
    }

    @Override
    public IBasePageBean<GatewayApiDataCacheEntry> listByPage(Bson filters) throws Exception {
        return MongoPageUtil.listByPage(this,filters);
    }

    @Override
    public GatewayApiDataCacheEntry getByCacheKey(String cacheKey) throws Exception {
        Bson filters = Filters.eq("cacheKey", cacheKey);
        return MongoUtil.getBean(getCollection(), filters, GatewayApiDataCacheEntry.class);
    }

    @Override
    public int deleteByParentId(String parentId) throws Exception {
        Bson filters = Filters.eq("parentId", parentId);
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }
}
