/*
 * Lists queued tasks that are still waiting to run, together with how long each has waited.
 * queryData filters the task queue for status "0" and optional application and process name
 * conditions, and returns the DAO's paged result. statistics collects the page's process and
 * application ids and looks up models, applications and scheduler strategies once. It then builds
 * a row only for tasks whose model and application both exist. getTotalCount returns a fixed 1
 * without querying.
 */
package cn.dornetec.etl.process.monitor.service.statistics.info;

import static com.mongodb.client.model.Filters.and;

import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.etl.process.monitor.service.statistics.AbstractETLStatisticsPage;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.etl.process.task.dao.IETLProcessTaskQueueDao;
import cn.dornetec.etl.process.task.model.ETLProcessTaskQueueEntry;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;

import com.mongodb.client.model.Filters;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.stereotype.Service;

/**
    * @description 任务等待运行信息统计查询
    */
@Service
public class ETLProcessWaitRunInfoStatisticsService extends AbstractETLStatisticsPage<Document, IBasePageBean<ETLProcessTaskQueueEntry>> {

    @Override
    public int getTotalCount(Document queryParam) throws Exception {
        return 1;
    }

    @Override
    protected IBasePageBean<ETLProcessTaskQueueEntry> queryData(Document queryParam, List<Bson> filtersArray) throws Exception {
        IETLProcessTaskQueueDao processTaskQueueDao = BeanFactory.getBean(IETLProcessTaskQueueDao.class);
        Bson filters = and(
                Filters.ne("id", ""),
                Filters.eq("status", "0")//只显示待执行的任务信息
        );
        if (StringUtils.isNotBlank(queryParam.getString("applicationId"))) {
            // The optional conditions are wrapped around the base filter, so all conditions must
            // hold.
            filters = and(Filters.eq("applicationId", queryParam.getString("applicationId")), filters);
        }
        if (StringUtils.isNotBlank(queryParam.getString("processName"))) {
            // processName is a regular expression and matches any name containing it.
            filters = and(Filters.regex("processName", queryParam.getString("processName")), filters);
        }
        return processTaskQueueDao.listByPage(filters);
    }

    @Override
    protected List<Document> statistics(IBasePageBean<ETLProcessTaskQueueEntry> queryResult) throws Exception {
        List<Document> docs = new ArrayList<>();
        List<ETLProcessTaskQueueEntry> processTaskQueues = queryResult.getPageBeans();
        // Ids are collected into sets so each lookup below runs once per page, not once per task.
        Set<String> processIdSet = new HashSet<>();
        Set<String> applicationIdSet = new HashSet<>();
        for (ETLProcessTaskQueueEntry processTaskQueue : processTaskQueues) {
            processIdSet.add(processTaskQueue.getProcessId());
            applicationIdSet.add(processTaskQueue.getApplicationId());
        }
        Map<String, P_ETLApplicationConfigEntry> applicationMap = getApplicationMap(applicationIdSet);
        Map<String, P_ETLProcessModelConfig> processModelMap = getProcessModelMap(processIdSet);
        Map<String, P_SchedulerStrategyEntry> schedulerStrategyMap = getSchedulerStrategy();
        // The current time is taken at the fixed +8 offset, the same offset used to parse
        // createTime below, so the two epoch values can be subtracted directly.
        long nowTime = LocalDateTime.now().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        for (ETLProcessTaskQueueEntry processTaskQueue : processTaskQueues) {
            Document doc = new Document();
            P_ETLProcessModelConfig processModelConfig = processModelMap.get(processTaskQueue.getProcessId());
            P_ETLApplicationConfigEntry applicationConfig = applicationMap.get(processTaskQueue.getApplicationId());
            // A task is skipped unless both its process model and its application are found.
            if (Objects.nonNull(processModelConfig) && Objects.nonNull(applicationConfig)) {
                // The strategy is found through the model's expression and is shown as an empty
                // string when absent.
                P_SchedulerStrategyEntry schedulerStrategy = schedulerStrategyMap.get(processModelConfig.getExpression());
                String createTime = processTaskQueue.getCreateTime();
                // createTime must be in "yyyy-MM-dd HH:mm:ss" form; any other text makes the parse
                // throw DateTimeParseException.
                long createMilli = LocalDateTime.parse(createTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.of("+8")).toEpochMilli();
                doc.put("processName", processModelConfig.getConfigName());
                doc.put("applicationName", applicationConfig.getApplicationName());
                doc.put("taskLevel", processTaskQueue.getTaskLevel());
                doc.put("createTime", processTaskQueue.getCreateTime());
                doc.put("schedulerStrategy", Objects.isNull(schedulerStrategy) ? "" : schedulerStrategy.getRuleName());
                // The wait is in whole seconds and truncated. For example, a task created at
                // 10:00:00 and read at 10:01:30.5 gives 90500 / 1000 = 90.
                doc.put("waitTime", (nowTime - createMilli) / 1000);
                doc.put("createTaskServerId", processTaskQueue.getCreateServerId());
                doc.put("id", processTaskQueue.getId());
                docs.add(doc);
            }
        }
        return docs;
    }

}
