/*
 * Stores and queries P_SchedulerStrategyEntry records in the Mongo collection given by
 * MongoBaseDao's getCollection, mostly by handing each call to MongoUtil or MongoPageUtil. Lookups
 * by id, by ruleId or by id fragment, deletes and saves are single calls, while the two
 * source-filtered methods leave out entries whose source is the string "2", either paged or as a
 * full list.
 */
package cn.dornetec.framework.scheduler.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 定时策略管理Dao的Mongo实现类
 */
@BeanConfig(appId = "core", beanId = "SchedulerStrategyDao", beanName = "定时策略管理Dao实例类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class SchedulerStrategyDaoImpl extends MongoBaseDao<P_SchedulerStrategyEntry> implements ISchedulerStrategyDao {

    @Override
    public P_SchedulerStrategyEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id,P_SchedulerStrategyEntry.class);
    }

    @Override
    public int save(P_SchedulerStrategyEntry bean) throws Exception {
        // save turns the helper's result into the DAO's int contract: 1 when MongoUtil.save hands
        // back a document, 0 when it returns null.
        Document doc = MongoUtil.save(getCollection(),bean);
        if (doc != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public int deleteByIds(String idFrag) throws Exception {
        return MongoUtil.deleteByIds(getCollection(), idFrag);
    }

    @Override
    public int delete(P_SchedulerStrategyEntry bean) throws Exception {
        return MongoUtil.deleteByBean(getCollection(),bean);
    }

    @Override
    public IBasePageBean<P_SchedulerStrategyEntry> listByPage() throws Exception {
        // An empty filter matches every strategy, whatever its source.
        Bson filter = new Document();
        // listByPage takes no arguments, so page number and size come from MongoPageUtil and this
        // DAO instance, not from the caller.
        return MongoPageUtil.listByPage(this,filter);
    }

    @Override
    public P_SchedulerStrategyEntry getByRuleId(String ruleId) throws Exception {
        // ruleId must match exactly; if several entries share one ruleId, MongoUtil.getBean
        // decides which one is returned.
        Bson filters = Filters.eq("ruleId",ruleId);
        return MongoUtil.getBean(getCollection(), filters, P_SchedulerStrategyEntry.class);

    }

    @Override
    public List<P_SchedulerStrategyEntry> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(),P_SchedulerStrategyEntry.class);
    }

    @Override
    public List<P_SchedulerStrategyEntry> listByIds(String idFrag) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(),idFrag, P_SchedulerStrategyEntry.class);
    }


    @Override
    public IBasePageBean<P_SchedulerStrategyEntry> getSourcePage() throws Exception {
        List<Bson> filters = new ArrayList<Bson>();
        // Mongo's $not over $eq also matches documents with no source field, or with a non-string
        // source such as the number 2, so only the exact string "2" is left out.
        filters.add(Filters.not(Filters.eq("source","2")));
        Bson filter = MongoFiltersUtil.getOrBsonByBsonArray(filters);
        return  MongoPageUtil.listByPage(this,filter);
    }

    @Override
    public List<P_SchedulerStrategyEntry> listAllSource() throws Exception {
        // Uses the same condition as getSourcePage but without paging, so every matching entry is
        // loaded at once.
        return MongoUtil.listBeans(getCollection(),Filters.not(Filters.eq("source","2")), P_SchedulerStrategyEntry.class);
    }
}
