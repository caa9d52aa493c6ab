/*
 * Implements strategy storage on a Mongo collection by passing each operation to MongoUtil or
 * MongoPageUtil, with the collection taken from MongoBaseDao. Strategies are found either by id or
 * by their ruleId field. SchedulerTaskDaoImpl uses the ruleId lookup to turn a task's expression
 * into the schedule that takes effect, and it checks the strategy's state along the way.
 */
package cn.dornetec.framework.scheduler.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "SchedulerStrategyDao", beanName = "定时策略管理Dao实例类", beanType = "Dao",autowired = false, singleton = true,hotMode = true)
public class SchedulerStrategyDaoImpl extends MongoBaseDao<P_SchedulerStrategyEntry> implements ISchedulerStrategyDao {

    @Override
    public P_SchedulerStrategyEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_SchedulerStrategyEntry.class);
    }

    @Override
    public int save(P_SchedulerStrategyEntry task) throws Exception {
        Document doc = MongoUtil.save(getCollection(), task);
        if (doc != null) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(getCollection(),ids);
    }

    @Override
    public int delete(P_SchedulerStrategyEntry task) throws Exception {
        return MongoUtil.deleteByBean(getCollection(), task);
    }

    @Override
    public IBasePageBean<P_SchedulerStrategyEntry> listByPage() throws Exception {
        return MongoPageUtil.listByPage(this);
    }

    @Override
    public P_SchedulerStrategyEntry getByRuleId(String ruleId) throws Exception {
        Bson filters = Filters.eq("ruleId",ruleId);
        return MongoUtil.getBean(getCollection(),filters,P_SchedulerStrategyEntry.class);
    }

    @Override
    public List<P_SchedulerStrategyEntry> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(),P_SchedulerStrategyEntry.class);
    }

    @Override
    public List<P_SchedulerStrategyEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(),ids,P_SchedulerStrategyEntry.class);
    }
}
