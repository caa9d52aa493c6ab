/*
 * Stores process model configurations in MongoDB, and coordinates what happens when a process is
 * deleted. Lookups resolve a caller's identifier as a processId, a document id or a configId. List
 * and count queries exclude documents whose appId is an empty string, and then apply the
 * application filter from ETLApplicationUtil. Deletion first checks with the scheduler whether the
 * process is still running on a schedule. If it is not, deletion clears the process's records in
 * six related DAOs before it removes the configuration itself.
 */
package cn.dornetec.etl.process.pmodel.dao.impl;

import cn.dornetec.etl.application.service.ETLApplicationUtil;
import cn.dornetec.etl.process.engine.dao.IETLProcessDispatchProjectDao;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeLastRunTimeDao;
import cn.dornetec.etl.process.monitor.dao.IETLProcessMonitorDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.etl.process.task.dao.IETLProcessTaskQueueDao;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import com.mongodb.client.model.Filters;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl",beanId = "ETLProcessModelConfigDao",beanName = "数据流程Dao实例类",beanType = "Dao",autowired = true,singleton = true,hotMode = true)
public class ETLProcessModelConfigDaoImpl extends MongoBaseDao<P_ETLProcessModelConfig> implements IETLProcessModelConfigDao {
    /**
     * The six DAO fields below are used only by delete, to remove data keyed by the process's
     * processId.
     */
    private IETLProcessNodeDao processNodeDao;
    private IActionUrlConfigDao actionUrlConfigDao;
    private IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao;
    private IETLProcessMonitorDao processMonitorDao;
    private IETLProcessTaskQueueDao etlProcessTaskQueueDao;
    private IETLProcessDispatchProjectDao etlProcessDispatchProjectDao;

    @Override
    public P_ETLProcessModelConfig getByProcessId(String processId) throws Exception {
        // a 24-character value is treated as a processId, anything else as a process number
        if(processId.length()==24) {
            Bson filter = Filters.eq("processId", processId);
            return MongoUtil.getBean(getCollection(), filter,P_ETLProcessModelConfig.class);
        }else {
            // For example, "P001" is not 24 characters long, so it is matched against configId.
            return getByProcessNo(processId);
        }
    }

    @Override
    public List<P_ETLProcessModelConfig> getByProcessIds(Set<String> processIds) throws Exception {
        // Matches every processId in the set. Results come back in collection order, not in the
        // order of the set.
        Bson filter = Filters.in("processId",processIds);
        return MongoUtil.listBeans(getCollection(), filter,P_ETLProcessModelConfig.class);
    }

    @Override
    public P_ETLProcessModelConfig getById(String id) throws Exception {
        // The id is first tried as a processId.
        Bson filter = Filters.eq("processId", id);
        P_ETLProcessModelConfig obj =  MongoUtil.getBean(getCollection(), filter,P_ETLProcessModelConfig.class);
        if(obj==null) {
            // If the processId lookup yields null, the same string is tried as the document id.
            // Callers may therefore pass either kind of id.
            obj = MongoUtil.getBeanById(getCollection(), id, P_ETLProcessModelConfig.class);
        }
        return obj;
    }

    @Override
    public List<P_ETLProcessModelConfig> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(),ids,P_ETLProcessModelConfig.class);
    }

    @Override
    public Document save(P_ETLProcessModelConfig obj) throws Exception {
        return MongoUtil.save(getCollection(),obj);
    }

    @Override
    public IBasePageBean<P_ETLProcessModelConfig> listByPage(Bson filters) throws Exception {
        return MongoPageUtil.listByPage(this,filters);
    }

    @Override
    public List<P_ETLProcessModelConfig> listAll(String applicationId, String state) throws Exception {
        // The appId check drops records whose appId is the empty string.
        Bson filters = Filters.ne("appId","");
        // Passing "*" lists every state. state must not be null, because equals is called on it.
        if(!state.equals("*")) {
            filters = Filters.and(filters,Filters.eq("state",state));
        }
        // The application filter is applied last, on top of the appId and state conditions.
        filters = ETLApplicationUtil.getApplicationFilters(filters,applicationId);
        return MongoUtil.listBeans(getCollection(),filters,P_ETLProcessModelConfig.class);
    }

    @Override
    public P_ETLProcessModelConfig getByProcessNo(String processNo) throws Exception {
        Bson filter = Filters.eq("configId", processNo);
        return MongoUtil.getBean(getCollection(), filter,P_ETLProcessModelConfig.class);
    }

    @Override
    public int getCountByCategoryId(String applicationId, String categoryId) throws Exception {
        Bson filters = Filters.ne("appId","");
        // A blank categoryId or "*" leaves out the category condition, so that all categories are
        // counted.
        if(StringUtils.isNotBlank(categoryId) && !categoryId.equals("*")) {
            filters = Filters.and(Filters.eq("categoryId", categoryId), filters);
        }
        filters = ETLApplicationUtil.getApplicationFilters(filters,applicationId);
        return MongoUtil.getCount(getCollection(), filters);
    }

    @Override
    public int getCountByState(String state) throws Exception {
        // Unlike the other counts, this one applies no appId or application filter.
        Bson filter = Filters.eq("state",state);
        return MongoUtil.getCount(getCollection(), filter);
    }

    @Override
    public int getCountByUserId(String applicationId, String userId) throws Exception {
        // This count has no appId check, only the creator condition and the application filter.
        Bson filters = Filters.eq("creator", userId);
        filters = ETLApplicationUtil.getApplicationFilters(filters,applicationId);
        return MongoUtil.getCount(getCollection(), filters);
    }

    @Override
    public List<P_ETLProcessModelConfig> listByCategoryId(String applicationId, String categoryId) throws Exception {
        Bson filters = Filters.ne("appId","");
        // The category rule is the same as in getCountByCategoryId, so a list and its count agree
        // for the same arguments.
        if(StringUtils.isNotBlank(categoryId) && !categoryId.equals("*")) {
            filters = Filters.and(Filters.eq("categoryId", categoryId), filters);
        }
        filters = ETLApplicationUtil.getApplicationFilters(filters,applicationId);
        return MongoUtil.listBeans(getCollection(), filters,P_ETLProcessModelConfig.class);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        int i = 0;
        List<P_ETLProcessModelConfig> objs = listByIds(ids);
        for(P_ETLProcessModelConfig obj:objs) {
            // Each delete may return 0 when a process is still scheduled. For example, if three
            // ids are given and one is scheduled, only the other two deletions are counted.
            i+=delete(obj);
        }
        return i;
    }

    @Override
    public int delete(P_ETLProcessModelConfig obj) throws Exception {
        // The process's expression field is used as the rule id for looking up its scheduling
        // strategy.
        String expressionId = obj.getExpression();
        // a process that is still scheduled must not be deleted
        if(obj.getState().equals("1")) {
            ISchedulerStrategyDao schedulerStrategyDao = BeanFactory.getBean(ISchedulerStrategyDao.class);
            P_SchedulerStrategyEntry schedulerRuleConfig = schedulerStrategyDao.getByRuleId(expressionId);
            // If no strategy exists for the rule id, the scheduler is not consulted and deletion
            // proceeds.
            if(schedulerRuleConfig!=null) {
                String expression = schedulerRuleConfig.getExpression();
                P_SchedulerTaskConfigEntry schObj = new P_SchedulerTaskConfigEntry();
                schObj.setExpression(expression);
                // The scheduler entry is identified by the rule's expression together with the
                // process's document id.
                schObj.setId(obj.getId());
                boolean r = SchedulerContext.checkExists(schObj);
                if(r) {
                    LogUtil.info("流程("+obj.getConfigName()+")还在调度中禁止删除");
                    // Returning 0 here leaves the configuration and all of its related records
                    // untouched.
                    return 0;
                }
            }

        }
        // Related records are removed before the configuration. This uses the one-argument node
        // delete, which drops every node of the process.
        processNodeDao.deleteByNodeId(obj.getProcessId());
        actionUrlConfigDao.deleteByProcessId(obj.getProcessId());
        processNodeLastRunTimeDao.delete(obj.getProcessId());
        // The empty string is passed as the second argument of the monitor delete.
        processMonitorDao.deleteProcessInstance(obj.getProcessId(), "");
        etlProcessTaskQueueDao.deleteByProcessId(obj.getProcessId());
        // The single processId is wrapped in an Object array, as deleteByKey takes an array of
        // values.
        etlProcessDispatchProjectDao.deleteByKey("processId", Arrays.asList(obj.getProcessId()).toArray());
        return MongoUtil.deleteByBean(getCollection(),obj);
    }

    @Override
    public List<P_ETLProcessModelConfig> listDependentSubProcess(String processId) throws Exception {
        // processId is used as a regular expression, so any parentProcessId containing a match
        // qualifies, not only an exact one.
        Bson filters = Filters.and(Filters.regex("parentProcessId",processId), Filters.eq("state","3"));
        return MongoUtil.listBeans(getCollection(),filters,P_ETLProcessModelConfig.class);
    }

    @Override
    public int deleteByProcessId(String processId) throws Exception {
        // If no process matches, nothing is deleted and 0 is returned.
        P_ETLProcessModelConfig obj = getByProcessId(processId);
        if(obj==null) {
            return 0;
        }
        return delete(obj);
    }

    @Override
    public P_ETLProcessModelConfig getByProcessConfigId(String configId) throws Exception {
        // This uses the same configId filter as getByProcessNo.
        Bson filter = Filters.eq("configId", configId);
        return MongoUtil.getBean(getCollection(), filter,P_ETLProcessModelConfig.class);
    }

    @Override
    public int getCountByFilters(Bson filters) throws Exception {
        // Counts with the caller's filter alone, without the appId or application conditions.
        return MongoUtil.getCount(getCollection(),filters);
    }

    @Override
    public int getCount() throws Exception {
        return MongoUtil.getCount(getCollection());
    }
}
