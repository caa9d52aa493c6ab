/*
 * Stores warning trigger history entries in a Mongo collection, where each entry carries a
 * parentId linking it to its parent and a reqdate field. Id-based reads, deletes and saves call
 * MongoUtil directly. listByPage, clear and getCount build equality filters on those fields and
 * pass them to the paging helper or MongoUtil.
 */
package cn.dornetec.gateway.waring.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.gateway.waring.dao.IGatewayWaringTriggerHistoryDao;
import cn.dornetec.gateway.waring.model.GatewayWaringTriggerHistoryEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Registered under bean id GatewayWaringTriggerHistory, separate from the relational
 * implementation, whose id has an rdb prefix.
 */
@BeanConfig(appId = "gateway", beanId = "GatewayWaringTriggerHistory",beanName = "预警规则历史消息记录",beanType = "Dao",autowired = false, singleton = true,hotMode = true)
public class GatewayWaringTriggerHistoryImpl extends MongoBaseDao<GatewayWaringTriggerHistoryEntry> implements IGatewayWaringTriggerHistoryDao  {
    @Override
    public List<GatewayWaringTriggerHistoryEntry> listByIds(final String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(),ids,GatewayWaringTriggerHistoryEntry.class);
    }

    @Override
    public GatewayWaringTriggerHistoryEntry getById(final String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(),id,GatewayWaringTriggerHistoryEntry.class);
    }

    @Override
    public int delete(final GatewayWaringTriggerHistoryEntry obj) throws Exception {
        return MongoUtil.deleteByBean(getCollection(),obj);
    }

    @Override
    public int deleteByIds(final String ids) throws Exception {
        // Each matched entry is deleted one at a time, and the returned count is the number of
        // entries loaded; ids that match no entry add nothing.
        final List<GatewayWaringTriggerHistoryEntry> objs = listByIds(ids);
        int i=0;
        for(final GatewayWaringTriggerHistoryEntry obj:objs){
            delete(obj);
            i++;
        }
        return i;
    }

    @Override
    public Document save(final GatewayWaringTriggerHistoryEntry obj) throws Exception {
        return MongoUtil.save(getCollection(),obj);
    }

    @Override
    public IBasePageBean<GatewayWaringTriggerHistoryEntry> listByPage(String parentId) throws Exception {
        // Paging covers only entries whose parentId equals the argument exactly.
        final Bson filters = Filters.eq("parentId",parentId);
        return MongoPageUtil.listByPage(this,filters);
    }

    @Override
    public void clear(String parentId) throws Exception {
        final Bson filters = Filters.eq("parentId",parentId);
        // Removes every entry of that parent in a single filtered delete, without loading the
        // entries first.
        MongoUtil.deleteByFilters(getCollection(),filters);
    }

    @Override
    public long getCount(String reqdate, String parentId) throws Exception {
        // Both conditions must hold, so an entry with the same parentId but a different reqdate is
        // not counted.
        final Bson filters = Filters.and(Filters.eq("reqdate",reqdate),Filters.eq("parentId",parentId));
        return MongoUtil.getCount(getCollection(),filters);
    }
}
