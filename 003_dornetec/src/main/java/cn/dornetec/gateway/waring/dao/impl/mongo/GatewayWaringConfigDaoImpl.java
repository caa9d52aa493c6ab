/*
 * Stores warning rule configuration entries in a Mongo collection, using MongoUtil helpers on the
 * collection that MongoBaseDao supplies. Save and delete both call
 * WaringRuleConfigServiceUtil.removeAllWaringRuleConfig with the entry before they write to the
 * collection. deleteByIds goes through delete for each entry, so that call runs once per entry
 * removed.
 */
package cn.dornetec.gateway.waring.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.gateway.waring.dao.IGatewayWaringConfigDao;
import cn.dornetec.gateway.waring.model.GatewayWaringConfigEntrys;
import cn.dornetec.gateway.waring.service.WaringRuleConfigServiceUtil;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "gateway", beanId = "GatewayWaringConfigDao",beanName = "路由警告规则Dao实现类",beanType = "Dao",autowired = false, singleton = true,hotMode = true)
public class GatewayWaringConfigDaoImpl extends MongoBaseDao<GatewayWaringConfigEntrys>  implements IGatewayWaringConfigDao {


    
    @Override
    public List<GatewayWaringConfigEntrys> listByIds(final String ids) throws Exception {
          return MongoUtil.listBeansByIds(getCollection(),ids,GatewayWaringConfigEntrys.class);
    }

    @Override
    public GatewayWaringConfigEntrys getById(final String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(),id,GatewayWaringConfigEntrys.class);
    }

    @Override
    public int delete(final GatewayWaringConfigEntrys obj) throws Exception {
        // The helper call comes first; if it throws, the Mongo delete is never attempted.
        WaringRuleConfigServiceUtil.removeAllWaringRuleConfig(obj);
        return MongoUtil.deleteByBean(getCollection(),obj);
    }

    @Override
    public int deleteByIds(final String ids) throws Exception {
        // Entries are loaded first so each one passes through delete and its helper call; ids that
        // match nothing simply do not appear in the list.
        final List<GatewayWaringConfigEntrys> objs = listByIds(ids);
        int i=0;
        for(final GatewayWaringConfigEntrys obj:objs){
            delete(obj);
             i++;
        }
        // The result counts the entries loaded and handed to delete, not the values delete
        // returns; for example, three matched ids give 3.
        return i;
    }

    @Override
    public Document save(final GatewayWaringConfigEntrys obj) throws Exception {
        WaringRuleConfigServiceUtil.removeAllWaringRuleConfig(obj);
        return MongoUtil.save(getCollection(),obj);
    }

    @Override
    public List<GatewayWaringConfigEntrys> listByFilters(final Bson filters) throws Exception {
        // A null filter lists the whole collection instead of passing null to the filtered query.
        if(filters==null){
            return MongoUtil.listAllBeans(getCollection(),GatewayWaringConfigEntrys.class);
        }
        return MongoUtil.listBeans(getCollection(),filters,GatewayWaringConfigEntrys.class);
    }

    @Override
    public IBasePageBean<GatewayWaringConfigEntrys> listByPage(final Bson filters) throws Exception {
        return MongoPageUtil.listByPage(this,filters);
    }
}
