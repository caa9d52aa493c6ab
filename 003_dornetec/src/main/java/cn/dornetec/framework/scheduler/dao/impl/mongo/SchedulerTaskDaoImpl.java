/*
 * Stores scheduler task configurations in a Mongo collection and adds scheduling logic on top of
 * plain storage. Paged listing fills in each task's run count from SchedulerCache.
 * listCurrentServerScheduler keeps only the tasks whose executeServer names this server or holds
 * the all or single marker. getRealExpression resolves a task's expression through the strategy
 * DAO, which is fetched from BeanFactory on each call, into either the expression to schedule or
 * the marker "STOP".
 */
package cn.dornetec.framework.scheduler.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.dao.ISchedulerTaskDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerCache;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "SchedulerTaskDao", beanName = "定时任务管理Dao类", beanType = "Dao",autowired = false, singleton = true,hotMode = true)
public class SchedulerTaskDaoImpl extends MongoBaseDao<P_SchedulerTaskConfigEntry> implements ISchedulerTaskDao {

    @Override
    public List<P_SchedulerTaskConfigEntry> listAll() throws Exception {
        return MongoUtil.listAllBeans(getCollection(),P_SchedulerTaskConfigEntry.class);
    }

    @Override
    public List<P_SchedulerTaskConfigEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(),ids,P_SchedulerTaskConfigEntry.class);
    }

    @Override
    public P_SchedulerTaskConfigEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(),id,P_SchedulerTaskConfigEntry.class);
    }

    @Override
    public Document save(P_SchedulerTaskConfigEntry appConfigEntry) throws Exception {
        return MongoUtil.save(getCollection(),appConfigEntry);
    }

    @Override
    public IBasePageBean<P_SchedulerTaskConfigEntry> listByPage() throws Exception {
        // Run counts are not stored in the collection. Each entry on the returned page gets its
        // current count from SchedulerCache, so only that page's entries are filled and nothing is
        // written back.
        IBasePageBean<P_SchedulerTaskConfigEntry> pageBean = MongoPageUtil.listByPage(this);
        List<P_SchedulerTaskConfigEntry> objs = pageBean.getPageBeans();
        for(P_SchedulerTaskConfigEntry obj:objs){
            obj.setRunNum(SchedulerCache.getRunNum(obj));
        }
        return pageBean;
    }

    @Override
    public List<P_SchedulerTaskConfigEntry> listCurrentServerScheduler() throws Exception {
        List<P_SchedulerTaskConfigEntry> schList = listAll();
        List<P_SchedulerTaskConfigEntry> returnSchList = new ArrayList<>();
        for(P_SchedulerTaskConfigEntry schObj:schList){
            String currentServerId = ServerContext.getCurrentServerId();
            String executeServer = schObj.getExecuteServer();
            String currentServerIP = ServerContext.getCurrentServerIP();
            // The all and single markers, compared ignoring case, make a task eligible on every
            // server without checking any server list.
            if(executeServer.equalsIgnoreCase(SchedulerContext.getExecuteServer_all()) || executeServer.equalsIgnoreCase(SchedulerContext.getExecuteServer_single())){
                returnSchList.add(schObj);
                continue;
            }
            String[] serverArray = executeServer.split(",");
            for(String serverItem:serverArray){
                if(serverItem.equalsIgnoreCase(currentServerIP) || serverItem.equalsIgnoreCase(currentServerId)){
                    returnSchList.add(schObj);
                    break;
                }
            }
        }
        return returnSchList;
    }

    @Override
    public String getRealExpression(String id) throws Exception {
        P_SchedulerTaskConfigEntry schedulerTaskConfig = getById(id);
        return getRealExpression(schedulerTaskConfig);
    }

    @Override
    public String getRealExpression(P_SchedulerTaskConfigEntry schedulerTaskConfig) throws Exception {
        // If no strategy DAO bean is registered, the task is treated as stopped rather than
        // falling back to its raw expression.
        ISchedulerStrategyDao schedulerStrategyDao = BeanFactory.getBean(ISchedulerStrategyDao.class);
        if(schedulerStrategyDao==null){
            return "STOP";
        }
        String expression = schedulerTaskConfig.getExpression();
        // The task's expression doubles as a ruleId. If the expression is "R1" and a strategy with
        // ruleId R1 is in state "1", that strategy's expression is returned. Any other state
        // returns "STOP", and with no matching strategy "R1" itself is returned.
        P_SchedulerStrategyEntry schedulerStrategyEntry = schedulerStrategyDao.getByRuleId(expression);
        if(schedulerStrategyEntry!=null){
            String state = schedulerStrategyEntry.getState();
            if(state.equals("1")){
                return schedulerStrategyEntry.getExpression();
            }else{
                return "STOP";
            }
        }else{
            return expression;
        }
    }

    @Override
    public String getRealExpressionName(P_SchedulerTaskConfigEntry schedulerTaskConfig) throws Exception {
        // Uses the same ruleId lookup as getRealExpression but returns the strategy's rule name,
        // or the raw expression when no strategy matches; the strategy's state is not checked
        // here.
        ISchedulerStrategyDao schedulerStrategyDao = BeanFactory.getBean(ISchedulerStrategyDao.class);
        String expression = schedulerTaskConfig.getExpression();
        P_SchedulerStrategyEntry schedulerStrategyEntry = schedulerStrategyDao.getByRuleId(expression);
        if(schedulerStrategyEntry!=null){
            return schedulerStrategyEntry.getRuleName();
        }else{
            return expression;
        }
    }

    @Override
    public int delete(P_SchedulerTaskConfigEntry task) throws Exception {
        return MongoUtil.deleteByBean(getCollection(), task);
    }

    @Override
    public void deleteAll() throws Exception {
        // An empty Document filter matches every document, so this removes all task configurations
        // in the collection.
        MongoUtil.deleteByFilters(getCollection(), new Document());
    }

    @Override
    public int getCountByFilters(Bson filters) throws Exception {
        return MongoUtil.getCount(getCollection(), filters);
    }
}
