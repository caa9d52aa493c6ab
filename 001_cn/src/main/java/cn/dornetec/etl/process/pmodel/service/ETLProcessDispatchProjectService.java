/*
 * Writes a scheduling record for one process, but only when its config has a schedule rule id in
 * its expression field. The rule id is resolved through the scheduler strategy DAO to the actual
 * strategy expression, from which the next run time is computed. The start time and elapsed time
 * are set only when given. The bean is converted to a document and written against the single
 * filter processId, so each process targets one record.
 */
package cn.dornetec.etl.process.pmodel.service;

import cn.dornetec.etl.process.engine.dao.IETLProcessDispatchProjectDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessDispatchProject;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import com.mongodb.client.model.Filters;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.springframework.stereotype.Service;

@Service
public class ETLProcessDispatchProjectService {

    /**
     * 保存流程调度记录
     * @param jobStartDateTime
     * @param startTimeMillis
     * @param processNodeConfig
     * @throws Exception
     */
    public void save(String jobStartDateTime, String startTimeMillis, P_ETLProcessModelConfig processNodeConfig) throws Exception {
        // A blank expression means the process has no schedule, so nothing is written and the
        // method returns before any DAO is looked up.
        if (StringUtils.isBlank(processNodeConfig.getExpression())) {//如果没有定义调度规则,则不进行记录
            return;
        }
        ISchedulerStrategyDao schedulerStrategyDao = BeanFactory.getBean(ISchedulerStrategyDao.class);
        IETLProcessDispatchProjectDao etlProcessDispatchProjectDao = BeanFactory.getBean(IETLProcessDispatchProjectDao.class);

        String processId = processNodeConfig.getProcessId();
        P_ETLProcessDispatchProject etlProcessDispatchProject = new P_ETLProcessDispatchProject();
        //获得调度规则并设置到数据项目对象
        P_SchedulerStrategyEntry schedulerStrategy = schedulerStrategyDao.getByRuleId(processNodeConfig.getExpression());
        etlProcessDispatchProject.setApplicationId(processNodeConfig.getApplicationId());
        etlProcessDispatchProject.setProcessId(processId);
        etlProcessDispatchProject.setProcessName(processNodeConfig.getConfigName());

        // The config's expression holds a rule id, not a schedule; the schedule expression itself
        // comes from the strategy entry fetched by that id.
        etlProcessDispatchProject.setNextRunTime(SchedulerContext.getNextValidTimeAfter(schedulerStrategy.getExpression()));

        if (StringUtils.isNotBlank(jobStartDateTime)) {
            etlProcessDispatchProject.setJobStartTime(jobStartDateTime);
        }
        if (StringUtils.isNotBlank(startTimeMillis)) {
            // Elapsed milliseconds are measured from the caller's start stamp to now, e.g. start
            // "1000" and current time 4500 give 3500; a non-numeric value makes Long.valueOf throw
            // NumberFormatException.
            etlProcessDispatchProject.setUseTime(System.currentTimeMillis() - Long.valueOf(startTimeMillis));
        }

        Document setDoc = DocumentUtil.bean2Doc(etlProcessDispatchProject);
        // The final true flag is passed to MongoUtil.updateByFilters together with the processId
        // filter, so repeated runs of the same process address the same record rather than adding
        // new ones.
        MongoUtil.updateByFilters(etlProcessDispatchProjectDao.getCollection(), Filters.eq("processId", processId), setDoc, true);
    }
}
