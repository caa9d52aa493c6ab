/*
 * Handles what follows a process run: it starts dependent sub-processes, records failed runs for
 * compensation, and posts a JSON event to a configured URL. Each public static method reads the
 * running engine's result code, process id, node config or transaction id, returns nothing, and
 * runs most of its work inside a try block that logs and swallows exceptions. callProcessEvent and
 * repeatTaskEvent both fill fixed ${...} placeholders in the configured event body with run
 * statistics. They then pass the text through ETLSystemVarintUtil.replaceStringParams before
 * posting it. The two static fields are resolved once, when the class loads.
 */
package cn.dornetec.etl.process.engine.utils;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeCompensateTaskDao;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeLastRunTimeDao;
import cn.dornetec.etl.process.engine.dao.impl.IETLProcessNodeCompensateTaskDaoImpl;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeLastRunTimeEntry;
import cn.dornetec.etl.process.engine.service.ETLAsynchronousProcessEngine;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.etl.process.pmodel.service.ETLProcessNodeService;
import cn.dornetec.etl.process.task.service.ETLProcessTaskUtil;
import cn.dornetec.etl.rule.service.ETLProcessRuleUtil;
import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * @Package cn.dornetec.etl.process.engine.utils
 * @Description ETL流程事件工具类
 */
public class ETLProcessEventUtil {


    /**
     * Read once from configuration key etl.default.execute.ruleid; when it is blank,
     * callProcessEvent skips running the default rule.
     */
    private static String defaultSendMessageRuleId = ConfigUtil.getConfig("etl.default.execute.ruleid");
    /** 读取流程最后运行信息查询Dao */
    private static IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao =
            BeanFactory.getBean(IETLProcessNodeLastRunTimeDao.class);

    /**
     * 函数说明: 流程执行成功后启动依赖本流程的子流程
     *
     * @param engine          参数说明: 当前执行引擎
     * @param processInsNode: 参数说明: 当前流程节点对象
     */
    public static void runDependentProcessEvent(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry processInsNode) {
        // Only result code 1 starts dependants; any other code leaves the method without doing
        // anything.
        if (engine.getResultCode() == 1) {//成功才启动
            try {
                // Loads the configs of sub-processes that depend on the current process id. The
                // try surrounds the whole loop, so an exception for one sub-process also stops
                // every sub-process after it.
                List<P_ETLProcessModelConfig> subrocessModelConfigs = ETLProcessNodeService
                        .getProcessModelConfigDao().listDependentSubProcess(engine.getProcessId());
                if (subrocessModelConfigs.size() > 0) {
                    ETLProcessDebugLogUtil.log(engine, "调试", "找到(" + subrocessModelConfigs.size() + ")个子流程依赖本流程");
                }
                for (P_ETLProcessModelConfig subProcessModelConfig : subrocessModelConfigs) {
                    boolean subProcessStartFlag = false;
                    // parentProcessId is a comma-separated list of upstream ids; if the split is
                    // empty, neither branch matches and the sub-process is not started.
                    List<String> parentProcessIds = CommonUtil.splitAsList(subProcessModelConfig.getParentProcessId(), ",");
                    // A single listed parent starts the sub-process with no time-window check.
                    if (parentProcessIds.size() == 1) {//单一依赖
                        subProcessStartFlag = true;
                    } else if (parentProcessIds.size() > 1) {//多流程依赖，同时依赖的流程必须在周期内完成
                        boolean startFlag = true;
                        //兼容子流程的执行周期
                        int dependentMinuteTime = subProcessModelConfig.getDependentMinuteTime();
                        // Window start is now minus dependentMinuteTime minutes; e.g. at 10:30
                        // with 60 it is 09:30, and each other parent must have last succeeded
                        // after that moment.
                        String historyDateTime = DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(Calendar.MINUTE, -dependentMinuteTime), "");
                        // The current process is skipped, because its own success triggered this
                        // call; the first other parent found outside the window stops the loop.
                        for (String parentProcessId : parentProcessIds) {
                            //移除本次依赖的流程
                            if (parentProcessId.equals(engine.getProcessId()))
                                continue;
                            // Last-run data is looked up by parent id with type "process"; its
                            // last successful end time is compared with the window start.
                            ETLProcessNodeLastRunTimeEntry processNodeLastRunTimeEntry = processNodeLastRunTimeDao.get(parentProcessId, "process");
                            String lastSuccessEndTime = processNodeLastRunTimeEntry.getLastSuccessEndTime();
                            //同时依赖的流程必须 在规定的周期内完成
                            if (DateTimeUtil.startTimeGreaterEndTime(historyDateTime, lastSuccessEndTime)) {
                                String processName = ETLProcessNodeService.getProcessModelConfigDao().getByProcessId(parentProcessId).getConfigName();
                                ETLProcessDebugLogUtil.log(engine, "调试", "子流程(" + subProcessModelConfig.getConfigName() + "=>" + processName + ")依赖的上游流程还没有成功结束!");
                                startFlag = false;
                                break;
                            }
                        }
                        if (startFlag) {
                            ETLProcessDebugLogUtil.log(engine, "调试", "子流程:" + subProcessModelConfig.getConfigName() + "=>依赖的(" + parentProcessIds.size() + ")个上游流程已全部在周期内成功结束!");
                            subProcessStartFlag = true;
                        }
                    }
                    if (subProcessStartFlag) { //启动依赖该流程的子流程
                        ETLProcessDebugLogUtil.log(engine, "调试", "准备启动依赖子流程:" + subProcessModelConfig.getConfigName());
                        // Each started sub-process gets its own engine with an empty second and a
                        // null third argument, and it runs on a new plain Thread, so this method
                        // does not wait for it.
                        ETLAsynchronousProcessEngine asynchronousProcessEngine = new ETLAsynchronousProcessEngine(subProcessModelConfig.getProcessId(), "", null);
                        Thread t = new Thread(asynchronousProcessEngine);
                        t.start();
                    }
                }
            } catch (Exception e) {
                ExceptionUtil.log(e);
            }
        }
    }

    /**
     * 函数说明: 流程执行调用异常事件补偿方法
     *
     * @param engine 参数说明: 当前执行引擎
     */
    public static void callProcessCompensateEvent(IETLBaseProcessEngine engine) {
        //补偿已运行的流程不能再出发执行
        if (engine.getProcessNodeConfig().getCompensateFlag() != 0
                && !engine.getCompensateRuningStatus()
                && engine.getResultCode() == 0) {//失败才补偿
            // Reached only when compensation is configured (flag not 0), this engine is not itself
            // a compensation run, and the result code is 0; the DAO is fetched from the bean
            // factory on each call.
            IETLProcessNodeCompensateTaskDao processNodeCompensateTaskDao =
                    BeanFactory.getBean(IETLProcessNodeCompensateTaskDaoImpl.class);
            try {
                int compensateFlag = engine.getProcessNodeConfig().getCompensateFlag();
                // Flag 4 creates a scheduled task from the node config; every other non-zero flag
                // writes the engine into the compensation task list through the DAO.
                if (compensateFlag == 4) {
                    //按指定时间重新启动流程，记录到任务运行列表中
                    ETLProcessTaskUtil.createTask(engine.getProcessNodeConfig());
                } else {
                    //写入到异常等待执行列表中
                    processNodeCompensateTaskDao.update(engine);
                }
            } catch (Exception e) {
                ExceptionUtil.log(e);
            }
        }
    }

    /**
     * 函数说明: 添加流程异常补偿事件
     *
     * @param engine         参数说明: 当前执行引擎
     * @param maxReRunCount  参数说明: 最大重跑次数
     * @param compensateFlag 参数说明: 补偿方式
     */
    public static void addProcessCompensateEvent(IETLBaseProcessEngine engine, int maxReRunCount, int compensateFlag) {
        // Unlike callProcessCompensateEvent, this records the engine with caller-supplied
        // maxReRunCount and compensateFlag, and it checks neither the result code nor the
        // compensation state.
        IETLProcessNodeCompensateTaskDao processNodeCompensateTaskDao =
                BeanFactory.getBean(IETLProcessNodeCompensateTaskDaoImpl.class);
        try {
            processNodeCompensateTaskDao.update(engine, maxReRunCount, compensateFlag);
        } catch (Exception e) {
            ExceptionUtil.log(e);
        }
    }


    /**
     * 函数说明: 调用API事件
     *
     * @param engine
     */
    public static void repeatTaskEvent(IETLBaseProcessEngine engine, P_ETLProcessModelConfig processNodeConfig) {
        // The event type comes from the engine's own node config, while the URL and body come from
        // the processNodeConfig argument; only a type list containing "5" goes on.
        String eventType = engine.getProcessNodeConfig().getEventType();
        List<String> eventTypeList = CommonUtil.splitAsList(eventType);
        if (!eventTypeList.contains("5"))
            return;
        String eventUrl = processNodeConfig.getEventUrl();
        String eventBody = processNodeConfig.getEventBody();
        String sendEventBodyString = eventBody;// 传递参数str
        // The body is filled with fixed values that describe a queued duplicate run: resultCode 0,
        // all counts 0, empty endTime and transactionId, and the current time as startTime. Each
        // replace swaps every occurrence of its placeholder.
        sendEventBodyString = sendEventBodyString.replace("${processName}", processNodeConfig.getConfigName());
        sendEventBodyString = sendEventBodyString.replace("${processId}", processNodeConfig.getProcessId());
        sendEventBodyString = sendEventBodyString.replace("${startTime}", DateTimeUtil.getNow());
        sendEventBodyString = sendEventBodyString.replace("${endTime}", "");
        sendEventBodyString = sendEventBodyString.replace("${message}", "上一任务还没有结束,本任务存在重复执行排队问题！");
        sendEventBodyString = sendEventBodyString.replace("${resultCode}", "0");
        sendEventBodyString = sendEventBodyString.replace("${totalReadCount}", "0");
        sendEventBodyString = sendEventBodyString.replace("${totalSuccessCount}", "0");
        sendEventBodyString = sendEventBodyString.replace("${totalFailedCount}", "0");
        sendEventBodyString = sendEventBodyString.replace("${transactionId}", "");
        sendEventBodyString = sendEventBodyString.replace("${updateSuccessCount}", "0");
        sendEventBodyString = sendEventBodyString.replace("${insertSuccessCount}", "0");
        sendEventBodyString = sendEventBodyString.replace("${deleteSuccessCount}", "0");
        try {
            // Remaining ${...} markers are resolved against the engine's request document.
            // Placeholders already replaced above are no longer in the text, so they are not
            // evaluated again.
            sendEventBodyString = ETLSystemVarintUtil.replaceStringParams(engine, new Document(), new Document(), sendEventBodyString, engine.getRequestDocument());
            eventUrl = eventUrl.replace("${processId}", processNodeConfig.getProcessId());
            //执行发送
            String responseBody = RestClient.getInstance().setUrl(eventUrl).addHeaders("Content-Type", "application/json;charset=utf-8").setRequestBody(true).setRequestBodyStr(sendEventBodyString).addToken(false).post().getResponseBody();
            LogUtil.info("事件触发结果:" + responseBody);
        } catch (Exception e) {
            ExceptionUtil.log(e);
        }
    }

    /**
     * @param engine
     * @param processInsNode
     * @函数说明: 流程触发事件管理
     * @参数说明:
     */
    public static void callProcessEvent(IETLBaseProcessEngine engine, ETLProcessNodeInstanceEntry processInsNode) {
        // Without an instance node there is no name or start time to report, so nothing runs, not
        // even the default rule.
        if (processInsNode == null)
            return;
        List<ETLProcessNodeInstanceEntry> allInsNode = null;
        try {
            //不管是否发短信都执行适应规则
            if (StringUtils.isNotBlank(defaultSendMessageRuleId)) {
                // The default rule runs on every call, with the instance node converted to a
                // Document, whether or not any event type later matches.
                ETLProcessRuleUtil.runProcessRule(engine, null, DocumentUtil.bean2Doc(processInsNode), defaultSendMessageRuleId, "", "");
            }
            String eventType = engine.getProcessNodeConfig().getEventType();
            List<String> eventTypeList = CommonUtil.splitAsList(eventType);
            Document varDoc = new Document();
            // varDoc copies the engine's global variables; it expands the URL macros now and the
            // body macros at the end.
            varDoc.putAll(engine.getGlobalVariable());
            //主要记录失败节点信息
            String failedNodeId = "";
            String failedNodeName = "";
            String failedNodeMsg = "";
            String eventUrl = engine.getProcessNodeConfig().getEventUrl();
            String eventBody = engine.getProcessNodeConfig().getEventBody();
            ////处理宏定义的变量
            eventUrl = ETLSystemVarintUtil.replaceStringParams(engine, null, varDoc, eventUrl, varDoc);
            boolean sendFlag = false;
            // Checks run for types 1 to 5 in order, and each match overwrites failedNodeMsg, so
            // the last matching check decides the message suffix; e.g. types "1,2" on a failed run
            // end with "流程执行失败".
            if (eventTypeList.contains("1")) {//不管是否成功都执行
                sendFlag = true;
                failedNodeMsg = "流程已执行结束";
            }
            if (eventTypeList.contains("2") && engine.getResultCode() == 0) {//流程是否执行失败
                sendFlag = true;
                failedNodeMsg = "流程执行失败";
            }
            if (eventTypeList.contains("3")) {//是否断言失败
                // Assertion results live in process params whose keys end in "#Assert". The first
                // value "0" found stops the scan, and ConcurrentHashMap gives no fixed key order.
                ConcurrentHashMap<String, String> processParams = engine.getProcessParams();
                for (String key : processParams.keySet()) {
                    if (key.endsWith("#Assert")) {
                        String assertValue = processParams.get(key);
                        if (assertValue.equals("0")) {
                            sendFlag = true;
                            // The node id is the key text before the first "#", cut again before
                            // the first "_" if it has one; e.g. "n12_3#Assert" gives "n12".
                            failedNodeId = StringUtils.substringBefore(key, "#");
                            if (failedNodeId.contains("_"))
                                failedNodeId = StringUtils.substringBefore(key, "_");
                            Document nodeModelDoc = ETLProcessNodeService.getNodeDoc(engine.getProcessId(), failedNodeId);
                            failedNodeName = nodeModelDoc.getString("pNodeName");
                            failedNodeMsg = ",节点" + failedNodeName + "(" + failedNodeId + ")断言失败!";
                            break;
                        }
                    }
                }
            }

            if (eventTypeList.contains("4")) {//是否数据写异常
                long totalFailedCount = 0;
                // Sums insert, update and delete failures over all target-role instance nodes of
                // this transaction, e.g. 2 + 0 + 1 = 3, which sends. The list is kept in
                // allInsNode so the send step can reuse it.
                allInsNode = engine.getProcessInstanceDao().listInsNodesByNodeRole(engine.getTransactionId(), "target");
                for (ETLProcessNodeInstanceEntry insNodeItem : allInsNode) {
                    totalFailedCount = totalFailedCount + insNodeItem.getInsertFailedCount();
                    totalFailedCount = totalFailedCount + insNodeItem.getUpdateFailedCount();
                    totalFailedCount = totalFailedCount + insNodeItem.getDeleteFailedCount();
                }
                if (totalFailedCount > 0) {
                    sendFlag = true;
                    failedNodeMsg = "流程有部分数据写入失败";
                }
            }
            // Type 5 uses the same condition as type 2 (result code 0) and sets the same message.
            if (eventTypeList.contains("5")
                    && engine.getResultCode() == 0) {//非断言流程是否执行失败
                sendFlag = true;
                failedNodeMsg = "流程执行失败";
            }
            if (sendFlag) {
                //累计执行的数量
                if (allInsNode == null)
                    allInsNode = engine.getProcessInstanceDao().listInsNodesByNodeRole(engine.getTransactionId(), "target");
                long insertSuccessCount = 0;
                long updateSuccessCount = 0;
                long deleteSuccessCount = 0;
                long insertFailedCount = 0;
                long updateFailedCount = 0;
                long deleteFailedCount = 0;
                for (ETLProcessNodeInstanceEntry insNodeItem : allInsNode) {
                    insertSuccessCount += insNodeItem.getInsertSuccessCount();
                    updateSuccessCount += insNodeItem.getUpdateSuccessCount();
                    deleteSuccessCount += insNodeItem.getDeleteSuccessCount();
                    insertFailedCount += insNodeItem.getInsertFailedCount();
                    updateFailedCount += insNodeItem.getUpdateFailedCount();
                    deleteFailedCount += insNodeItem.getDeleteFailedCount();
                }
                //累计读取的数量
                long readTotalCount = 0;
                // allInsNode is reused for source-role nodes: read totals come only from sources,
                // and write totals come only from targets.
                allInsNode = engine.getProcessInstanceDao().listInsNodesByNodeRole(engine.getTransactionId(), "source");
                for (ETLProcessNodeInstanceEntry insNodeItem : allInsNode) {
                    readTotalCount += insNodeItem.getTotalReadCount();
                }
                // e.g. 10 inserts, 5 updates and 0 deletes that succeeded give totalSuccessCount
                // 15.
                long totalSuccessCount = insertSuccessCount + updateSuccessCount + deleteSuccessCount;
                long totalFailedCount = insertFailedCount + updateFailedCount + deleteFailedCount;
                long totalReadCount = readTotalCount;
                String endTime = processInsNode.getEndTime();
                // When the instance node has no end time yet, the current time is reported.
                if (endTime == null)
                    endTime = DateTimeUtil.getNow();
                eventBody = eventBody.replace("${processName}", processInsNode.getpNodeName());
                eventBody = eventBody.replace("${processId}", processInsNode.getProcessId());
                eventBody = eventBody.replace("${startTime}", processInsNode.getStartTime());
                eventBody = eventBody.replace("${endTime}", endTime);
                // The message is the engine's result message followed by the suffix from the last
                // matching check.
                eventBody = eventBody.replace("${message}", engine.getResultMsg() + failedNodeMsg);
                eventBody = eventBody.replace("${resultCode}", String.valueOf(engine.getResultCode()));
                eventBody = eventBody.replace("${totalReadCount}", String.valueOf(totalReadCount));
                eventBody = eventBody.replace("${totalSuccessCount}", String.valueOf(totalSuccessCount));
                eventBody = eventBody.replace("${totalFailedCount}", String.valueOf(totalFailedCount));
                eventBody = eventBody.replace("${transactionId}", engine.getTransactionId());
                eventBody = eventBody.replace("${updateSuccessCount}", String.valueOf(updateSuccessCount));
                eventBody = eventBody.replace("${insertSuccessCount}", String.valueOf(insertSuccessCount));
                eventBody = eventBody.replace("${deleteSuccessCount}", String.valueOf(deleteSuccessCount));
                // Remaining markers are resolved against varDoc, with empty model-node and input
                // documents.
                eventBody = ETLSystemVarintUtil.replaceStringParams(engine, new Document(), new Document(), eventBody, varDoc);//处理宏定义的变量
                eventUrl = eventUrl.replace("${processId}", processInsNode.getProcessId());
                // Posted the same way as in repeatTaskEvent; only the response body is logged.
                String responseBody = RestClient.getInstance().setUrl(eventUrl).addHeaders("Content-Type", "application/json;charset=utf-8").setRequestBody(true).setRequestBodyStr(eventBody).addToken(false).post().getResponseBody();
                LogUtil.info("事件触发结果:" + responseBody);
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
        }
    }
}
