/*
 * Stores gateway security configuration entries in a MongoDB collection and returns lists sorted
 * on sortNum. Both save and delete first call SecurityRuleConfigUtil.removeAllSecurityRuleConfig
 * for the entry, and only then write to the collection. deleteByIds routes each entry through
 * delete, so that step runs once per entry.
 */
package cn.dornetec.gateway.security.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.gateway.security.dao.IGatewaySecurityConfigDao;
import cn.dornetec.gateway.security.model.GatewaySecurityConfigEntry;
import cn.dornetec.gateway.security.service.SecurityRuleConfigUtil;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "gateway", beanId = "GatewaySecurityConfigDao", beanName = "网关安全设置Dao实现类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class GatewaySecurityConfigDaoImpl extends MongoBaseDao<GatewaySecurityConfigEntry> implements IGatewaySecurityConfigDao {

    @Override
    public List<GatewaySecurityConfigEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, GatewaySecurityConfigEntry.class);
    }

    @Override
    public GatewaySecurityConfigEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, GatewaySecurityConfigEntry.class);
    }

    @Override
    public int delete(GatewaySecurityConfigEntry obj) throws Exception {
        // Runs before the database delete, so if it throws, the stored entry is left in place.
        SecurityRuleConfigUtil.removeAllSecurityRuleConfig(obj);
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        List<GatewaySecurityConfigEntry> objs = listByIds(ids);
        // Counts the entries found by listByIds, not the values delete returns, so ids with no
        // stored entry add nothing; if a delete throws midway, earlier entries stay deleted.
        int i = 0;
        for (GatewaySecurityConfigEntry obj : objs) {
            delete(obj);
            i++;
        }
        return i;
    }

    @Override
    public Document save(GatewaySecurityConfigEntry obj) throws Exception {
        // Same order as delete: if the removal throws, nothing is saved.
        SecurityRuleConfigUtil.removeAllSecurityRuleConfig(obj);
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public List<GatewaySecurityConfigEntry> listByFilters(Bson filters) throws Exception {
        if (filters == null){
            // Both branches sort on sortNum with the same direction argument, so a null filter
            // changes only which entries come back, not their order.
            return MongoUtil.listAllBeans(getCollection(), "sortNum", 1, GatewaySecurityConfigEntry.class);
        }
        return MongoUtil.listBeans(getCollection(),filters, "sortNum", 1, GatewaySecurityConfigEntry.class);
    }

    @Override
    public IBasePageBean<GatewaySecurityConfigEntry> listByPage(Bson filters) throws Exception {
        return MongoPageUtil.listByPage(this,filters);
    }
}
