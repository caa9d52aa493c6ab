/*
 * Manages the queue entries that track ETL process runs, through one DAO fetched from BeanFactory
 * when the class loads. createTask inserts an unclaimed waiting entry. lockTaskWaitingStatus lets
 * a server claim it by writing its own server id. checkTaskRunServerId then confirms this server
 * still owns the entry before marking it running. updateTaskRunStatus writes the final status and
 * releases one dispatcher slot, which pairs with addCurrentActiveTask.
 */
package cn.dornetec.etl.process.task.service;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.etl.process.task.dao.IETLProcessTaskQueueDao;
import cn.dornetec.etl.process.task.model.ETLProcessTaskQueueEntry;
import cn.dornetec.etl.scheduler.ETLSchedulerTaskQueueDispatcher;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ETLProcessTaskUtil {
    /**
     * Status codes are stored as strings, and their numbers do not follow lifecycle order: waiting
     * 0, locking 1, running 4, failed 2, success 3.
     */
    public static String Status_Waiting = "0";
    public static String Status_Locking = "1";
    public static String Status_Runing = "4";
    public static String Status_Failed = "2";
    public static String Status_Success = "3";
    private static IETLProcessTaskQueueDao processTaskQueueDao = BeanFactory.getBean(IETLProcessTaskQueueDao.class);

    public ETLProcessTaskUtil() {
    }

    public static Document createTask(P_ETLProcessModelConfig processModelConfig) throws Exception {
        // A repeat-generation value of "0" means no new entry is made while the process id already
        // has one; that case returns an empty Document, not null.
        if (processModelConfig.getRepeatGenerationTask().equals("0") && processTaskQueueDao.checkProcessTaskIsExist(processModelConfig.getProcessId())) {
            LogUtil.info("ETL流程(?)还有任务在执行中，不再重复产生任务", new Object[]{processModelConfig.getConfigName()});
            return new Document();
        } else {
            ETLProcessTaskQueueEntry processTaskQueueEntry = new ETLProcessTaskQueueEntry();
            processTaskQueueEntry.setProcessId(processModelConfig.getProcessId());
            processTaskQueueEntry.setProcessName(processModelConfig.getConfigName());
            processTaskQueueEntry.setCreateTime(DateTimeUtil.getNow());
            processTaskQueueEntry.setStatus(Status_Waiting);
            processTaskQueueEntry.setCreateServerId(ServerContext.getCurrentServerId());
            // The "*" range and the empty serverId leave the entry unclaimed, and
            // lockTaskWaitingStatus recognises that by the blank serverId.
            processTaskQueueEntry.setServerRange("*");
            processTaskQueueEntry.setServerId("");
            processTaskQueueEntry.setTaskLevel(processModelConfig.getTaskLevel());
            // Every later lookup keys on this freshly generated transactionId.
            processTaskQueueEntry.setTransactionId(DocumentUtil.getNewDocumentId());
            processTaskQueueEntry.setApplicationId(processModelConfig.getApplicationId());
            return processTaskQueueDao.save(processTaskQueueEntry);
        }
    }

    /**
     * Acts only when the engine carries a queue entry. It sets end time, status and message on the
     * stored entry. Exceptions are logged, not rethrown. The finally block decrements the
     * dispatcher's active count even when the entry is missing or the save fails.
     */
    public static void updateTaskRunStatus(IETLBaseProcessEngine engine, String status, String msg) {
        if (engine.getProcessTaskQueueEntry() != null) {
            try {
                ETLProcessTaskQueueEntry processTaskQueueEntry = processTaskQueueDao.getByTransactionId(engine.getTransactionId());
                if (processTaskQueueEntry != null) {
                    LogUtil.info("准备更新任务=>" + engine.getTransactionId() + "执行状态.....", new Object[0]);
                    processTaskQueueEntry.setEndTime(DateTimeUtil.getNow());
                    processTaskQueueEntry.setStatus(status);
                    processTaskQueueEntry.setMsg(msg);
                    processTaskQueueDao.save(processTaskQueueEntry);
                }

            } catch (Exception e) {
                ExceptionUtil.log(e);
            } finally {
                ETLSchedulerTaskQueueDispatcher.reduceCurrentActiveTask();
            }
        }

    }

    /**
     * Returns null when the run may proceed: either there is no queue entry, or this server owns
     * it and it is now marked running. Returns a doc with state false and resultCode 0 when
     * another server holds it.
     */
    public static Document checkTaskRunServerId(IETLBaseProcessEngine engine) throws Exception {
        Document returnDoc = new Document();
        String transactionId = engine.getTransactionId();
        P_ETLProcessModelConfig processNodeConfig = engine.getProcessNodeConfig();
        if (engine.getProcessTaskQueueEntry() != null) {
            // A short random pause (getRandom(1, 20) milliseconds) spreads out concurrent servers
            // before they read the claim.
            Thread.sleep((long) CommonUtil.getRandom(1, 20));
            ETLProcessTaskQueueEntry processTaskQueueEntry = getTask(transactionId);
            // An entry that no longer exists also yields null.
            if (processTaskQueueEntry == null) {
                return null;
            }

            if (!processTaskQueueEntry.getServerId().equals(ServerContext.getCurrentServerId())) {
                ETLProcessDebugLogUtil.log(engine, "调试", "提示:任务(" + processNodeConfig.getConfigName() + "=>" + transactionId + ")已被(" + processTaskQueueEntry.getServerId() + ")服务器领取!");
                returnDoc.put("msg", "本服务器跳过本任务的执行");
                returnDoc.put("resultCode", 0);
                returnDoc.put("state", false);
                return returnDoc;
            }

            processTaskQueueEntry.setStatus(Status_Runing);
            // The executing thread's id is stored along with the running status.
            processTaskQueueEntry.setThreadId(String.valueOf(Thread.currentThread().getId()));
            processTaskQueueDao.save(processTaskQueueEntry);
        }

        return null;
    }

    public static void addCurrentActiveTask(IETLBaseProcessEngine engine) {
        // A slot is counted only when the config state is "1" and its execute server equals the
        // scheduler's task execute server.
        if (engine.getProcessNodeConfig().getState().equals("1") && engine.getProcessNodeConfig().getExecuteServer().equals(SchedulerContext.getExecuteserver_Task())) {
            ETLSchedulerTaskQueueDispatcher.addCurrentActiveTask();
        }

    }

    /**
     * Claims an entry whose serverId is blank by writing Locking and this server's id, pausing 1
     * to 30 ms, then re-reading. The returned entry shows whichever write the store kept, so its
     * serverId need not be this server's. An entry already owned by this server is returned as is.
     * A missing entry, or one owned by another server, gives null.
     */
    public static ETLProcessTaskQueueEntry lockTaskWaitingStatus(String transactionId) throws Exception {
        String currentServerId = ServerContext.getCurrentServerId();
        ETLProcessTaskQueueEntry processTaskQueueEntry = processTaskQueueDao.getByTransactionId(transactionId);
        if (processTaskQueueEntry != null) {
            String serverId = processTaskQueueEntry.getServerId();
            if (StringUtils.isBlank(serverId)) {
                processTaskQueueEntry.setStatus(Status_Locking);
                processTaskQueueEntry.setServerId(currentServerId);
                processTaskQueueDao.lockUpdate(processTaskQueueEntry);
                Thread.sleep((long) CommonUtil.getRandom(1, 30));
                return processTaskQueueDao.getByTransactionId(transactionId);
            } else if (serverId.equals(currentServerId)) {
                return processTaskQueueEntry;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The DAO interprets the count limit and the task-level range.
     */
    public static List<ETLProcessTaskQueueEntry> listWaitingTask(int topNum, int startTaskLevel, int endTaskLevel) throws Exception {
        return processTaskQueueDao.listWaitingTask(topNum, startTaskLevel, endTaskLevel);
    }

    public static ETLProcessTaskQueueEntry getTask(String transactionId) throws Exception {
        return processTaskQueueDao.getByTransactionId(transactionId);
    }

    public static IETLProcessTaskQueueDao getProcessTaskQueueDao() {
        return processTaskQueueDao;
    }
}
