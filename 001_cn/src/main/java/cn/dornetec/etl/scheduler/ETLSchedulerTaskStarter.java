/*
 * Keeps scheduler jobs for ETL process configs in line with the stored configs, using a static
 * cache keyed by process id to record which configs this class has scheduled. A sync pass first
 * checks each cached entry against storage. It deletes jobs for removed or disabled configs and
 * restarts those whose strategy id changed. It then starts jobs for listed configs that are
 * uncached or whose job no longer exists, and finally asks five data-quality starters to start
 * their jobs. Starting a job resolves the config's strategy id to an expression and registers a
 * job that calls the dispatcher's start method; a separate entry point runs compensation tasks on
 * daemon threads.
 */
package cn.dornetec.etl.scheduler;

import cn.dornetec.etl.dataquality.scheduler.ETLSchedulerDataChangeStarter;
import cn.dornetec.etl.dataquality.scheduler.ETLSchedulerDataContentStarter;
import cn.dornetec.etl.dataquality.scheduler.ETLSchedulerDataCountStarter;
import cn.dornetec.etl.dataquality.scheduler.ETLSchedulerMetaChangeStarter;
import cn.dornetec.etl.dataquality.scheduler.ETLSchedulerProcessStatusStarter;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeCompensateTaskDao;
import cn.dornetec.etl.process.engine.dao.impl.IETLProcessNodeCompensateTaskDaoImpl;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeCompensateTaskEntry;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 说明: ETL引擎定时任务启停
 * 
 * 
 */

@BeanConfig(appId="etl", beanId = "ETLSchedulerTaskStarter", autowired = false, singleton = true,
        beanName = "ETL引擎定时任务启停", beanType = "Scheduler", hotMode = false)
public class ETLSchedulerTaskStarter {
    /**
     * Entries are added only after a job start returns 1 and are removed by every stop, so the map
     * lists the configs this class believes are scheduled; it is static and shared by all callers.
     */
    private static ConcurrentHashMap<String, P_ETLProcessModelConfig> processSchedulerCache =
            new ConcurrentHashMap<String, P_ETLProcessModelConfig>();// processId -> 流程配置
    private static IETLProcessModelConfigDao processConfigDao = BeanFactory
            .getBean(IETLProcessModelConfigDao.class);

    private static ISchedulerStrategyDao schedulerConfigDao =
            BeanFactory.getBean(ISchedulerStrategyDao.class);

    public static void synchronizationProcessStatusNew() throws Exception {
        // Stopping removes entries from this map while its key set is being iterated, which
        // ConcurrentHashMap allows without throwing ConcurrentModificationException.
        for (String processId : processSchedulerCache.keySet()) {
            P_ETLProcessModelConfig newProcessConfig = processConfigDao.getByProcessId(processId);
            P_ETLProcessModelConfig oldProcessConfig = processSchedulerCache.get(processId);
            // A deleted config has its scheduler job deleted and loses its cache entry.
            if (newProcessConfig == null) {
                stopProcessScheduler(oldProcessConfig);
                continue;
            }
            if (newProcessConfig.getState().equals("1")) {// 启用状态
                // The expression field holds a strategy id rather than the schedule text, so only
                // a switch to a different strategy id restarts the job here.
                if (!newProcessConfig.getExpression().equals(oldProcessConfig.getExpression())) {// 调度策略发生变化
                    stopProcessScheduler(oldProcessConfig);
                    startProcessScheduler(newProcessConfig);
                }
            } else {
                stopProcessScheduler(oldProcessConfig);
            }
        }
        // 启动尚未运行的ETL流程定时调度
        List<P_ETLProcessModelConfig> processConfigs = processConfigDao.listAll("*", "1");// 满足定时调度条件时的ETL流程
        for (P_ETLProcessModelConfig processConfig : processConfigs) {
            P_ETLProcessModelConfig oldProcessConfig = processSchedulerCache.get(processConfig
                    .getProcessId());
            P_SchedulerTaskConfigEntry schObj = new P_SchedulerTaskConfigEntry();
            schObj.setId(processConfig.getId());
            // A probe entry carrying only the config id asks the scheduler whether the job exists,
            // so a job lost from the scheduler is started again even while the cache still holds
            // the config.
            if (oldProcessConfig == null || (!SchedulerContext.checkExists(schObj))) {
                startProcessScheduler(processConfig);
            }
        }
        // 再重启数据质量检测任务相关的调度
        ETLSchedulerDataCountStarter.startAll();
        ETLSchedulerDataChangeStarter.startAll();
        ETLSchedulerDataContentStarter.startAll();
        ETLSchedulerMetaChangeStarter.startAll();
        ETLSchedulerProcessStatusStarter.startAll();
    }

    /**
     * Returns 11 when the strategy id is unknown, 12 when the strategy's state is "0", 2 when its
     * expression is blank, and otherwise the scheduler's start result, where 1 counts as success.
     * The config is switched to state "1" and saved before these checks, so it stays saved as
     * enabled even when the start then fails.
     */
    public static int startProcessScheduler(P_ETLProcessModelConfig processConfig) throws Exception {
        List<Object> runParams = new ArrayList<>();
        // The dispatcher's start method receives these two values: the process id, then an empty
        // string.
        runParams.add(processConfig.getProcessId());
        runParams.add("");
        if (!processConfig.getState().equals("1")) {// 将流程模型设置为定时调度启用状态
            processConfig.setState("1");
            processConfigDao.save(processConfig);
            LogUtil.info("提示:" + processConfig.getConfigName() + "被设置为定时调度状态!");
        }
        String expressionId = processConfig.getExpression();
        P_SchedulerStrategyEntry schedulerRuleConfig = schedulerConfigDao.getByRuleId(expressionId);
        if (schedulerRuleConfig == null) {
            LogUtil.info("错误提示:ETL" + processConfig.getConfigName() + "中指定的调度策略("
                    + expressionId + ")不存在!");
            return 11;
        }
        if (schedulerRuleConfig.getState().equals("0")) {
            LogUtil.info("提示:ETL流程调度启动失败,因为" + processConfig.getConfigName()
                    + "中指定的调度策略的状态为未启用!");
            return 12;
        }
        String expression = schedulerRuleConfig.getExpression();
        if (StringUtils.isBlank(expression)) {
            return 2;
        }
        P_SchedulerTaskConfigEntry schObj = new P_SchedulerTaskConfigEntry();
        schObj.setExpression(expression);
        schObj.setConfigName(processConfig.getConfigName());
        schObj.setRunParams(runParams);
        schObj.setBeanId(ETLProcessEngineDispatcher.class.getSimpleName());
        schObj.setMethodName("start");
        schObj.setState(processConfig.getState());
        schObj.setExecuteServer("AllServer");
        // The job id is the config id, the same key that stopping and the existence probe use.
        schObj.setId(processConfig.getId());
        schObj.setMaxRunNum(0);
        schObj.setEditTime(processConfig.getEditTime());
        int i = SchedulerContext.startTaskJob(schObj);
        // Only a result of 1 caches the config, under its process id, which later sync passes
        // compare against.
        if (i == 1 && processSchedulerCache.get(processConfig.getId()) == null) {
            processSchedulerCache.put(processConfig.getProcessId(), processConfig);
        }
        return i;
    }

    public static boolean stopProcessScheduler(P_ETLProcessModelConfig processConfig)
            throws Exception {
        P_SchedulerTaskConfigEntry schObj = new P_SchedulerTaskConfigEntry();
        schObj.setConfigName(processConfig.getConfigName());
        schObj.setId(processConfig.getId());
        boolean r = SchedulerContext.deleteTaskJob(schObj);
        // The entry is dropped whatever the delete returned, so a failed delete still leaves the
        // config uncached.
        processSchedulerCache.remove(processConfig.getProcessId());
        return r;
    }

    public static void startCompensateProcess() throws Exception {
        int i = 0;// 控制同时运行的流程个数
        IETLProcessNodeCompensateTaskDao processNodeCompensateTaskDao =
                BeanFactory.getBean(IETLProcessNodeCompensateTaskDaoImpl.class);
        List<ETLProcessNodeCompensateTaskEntry> objs =
                processNodeCompensateTaskDao.listAllCompensateProcess("*");
        for (ETLProcessNodeCompensateTaskEntry obj : objs) {
            // i counts started threads, so the loop breaks when i reaches 4, letting at most four
            // tasks start per call; later entries wait for another call.
            if (i > 3) {
                break;
            }
            ETLSchedulerCompensateTaskThread schedulerCompensateTaskThread =
                    new ETLSchedulerCompensateTaskThread();
            schedulerCompensateTaskThread.setProcessNodeCompensateTaskDao(processNodeCompensateTaskDao);
            schedulerCompensateTaskThread.setProcessNodeCompensateTaskEntry(obj);
            Thread t = new Thread(schedulerCompensateTaskThread);
            // The threads are not joined, so the method returns while compensation work may still
            // be running, and daemon status keeps them from holding the JVM open.
            t.setDaemon(true);
            t.start();
            i++;
        }
    }

}
