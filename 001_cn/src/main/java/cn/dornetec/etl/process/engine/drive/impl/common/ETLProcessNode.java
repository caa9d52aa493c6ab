/*
 * Drives the process-level node that brackets a whole ETL run. Starting it builds one instance
 * record for the run, saves it and attaches it to the engine. Ending it closes that record with
 * timing, result code, message and totals, and then saves it again. The end step also updates the
 * process's last-run record and, when the engine's result code is 0, marks the application context
 * for rollback. Ending does not need the attached record, since it can reload the process instance
 * by transaction id.
 */
package cn.dornetec.etl.process.engine.drive.impl.common;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLThreadUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeLastRunTimeDao;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLProcessInsNodeUtil;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.task.model.ETLProcessTaskQueueEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl",beanId = "etl.drive.process",beanName="流程过程节点驱动",beanType="Service",
        autowired=true,singleton=true,hotMode=true)
public class ETLProcessNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document nodeDoc,
                            Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception{
        // Starts from a bean built from the node document; the setters below then fix id,
        // transaction, timing, ids and flags whatever the document held, with a freshly generated
        // id on every call.
        ETLProcessNodeInstanceEntry processInsNode = DocumentUtil.doc2Bean(nodeDoc,ETLProcessNodeInstanceEntry.class);
        processInsNode.setId(DocumentUtil.getNewDocumentId());
        processInsNode.setTransactionId(engine.getTransactionId());
        processInsNode.setStartTime(DateTimeUtil.getNow());
        processInsNode.setStartDate(DateTimeUtil.getNow("yyyy-MM-dd"));
        processInsNode.setStartMonth(DateTimeUtil.getNow("yyyy-MM"));
        processInsNode.setCurrentStatus("current");
        processInsNode.setProcessId(engine.getProcessId());
        // The same "process" node id is the key passed to the last-run-time update in endNode.
        processInsNode.setpNodeId("process");
        processInsNode.setpNodeType("process");
        processInsNode.setCategoryId(nodeDoc.getString("categoryId"));
        processInsNode.setpNodeName(engine.getProcessNodeConfig().getConfigName());
        processInsNode.setRunServerId(ServerContext.getCurrentServerId());
        processInsNode.setRunServerIP(ServerContext.getCurrentServerIP());
        processInsNode.setRuningFlag("1");
        processInsNode.setStartTimeMillis(System.currentTimeMillis());
        processInsNode.setProcessName(nodeDoc.getString("configName"));

        // Creation time and server come from the queued task when the engine has one; without a
        // queue entry the current time and this server are recorded.
        ETLProcessTaskQueueEntry processTaskQueueEntry = engine.getProcessTaskQueueEntry();
        String createTaskTime = DateTimeUtil.getNow();
        String createTaskServerId = ServerContext.getCurrentServerId();
        if(Objects.nonNull(processTaskQueueEntry)){
            createTaskTime = processTaskQueueEntry.getCreateTime();
            createTaskServerId = processTaskQueueEntry.getCreateServerId();
        }
        processInsNode.setCreateTaskTime(createTaskTime);
        processInsNode.setCreateTaskServerId(createTaskServerId);
        processInsNode.setProcessOwners(nodeDoc.getString("processOwners"));
        processInsNode.setCompensateRule(nodeDoc.getString("compensateRule"));
        processInsNode.setCompensateFlag(0);
        processInsNode.setThreadId(ETLThreadUtil.getCurrentThreadId());
        processInsNode.setApplicationId(nodeDoc.getString("applicationId"));
        processInsNode.setRunProcessSource(engine.getRunProcessSource());
        processInsNode.setSingleStep(engine.getSingleStep());
        // The record is saved before it is attached to the engine, and "1" is returned in every
        // case.
        saveInsNodes(engine,processInsNode);
        engine.setProcessInsNode(processInsNode);
        return "1";
    }

    /**
     * Closes the run's process instance. When none is passed, it falls back to the stored record
     * for the transaction, and returns "1" untouched when that is missing too.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document nodeDoc, ETLProcessNodeInstanceEntry insNode, Document indocs, Document params,int assertFlag,boolean gotoNextNodeFlag) throws Exception{
        ETLProcessDebugLogUtil.log(engine,"调试","提示:准备执行任务结束逻辑....");
        //<editor-fold desc="1、定义变量">
        int resultCode = engine.getResultCode();
        //</editor-fold>

        //<editor-fold desc="2、准备数据">
        if(insNode == null){
            insNode = engine.getProcessInstanceDao().getProcessInsNode(engine.getTransactionId());
            if(insNode == null){
                return "1";
            }
        }
        //</editor-fold>

        //<editor-fold desc="3、 设置流程总运行时间">
        if(insNode.getTotalRunTime() == 0l){
            // Run time is computed only while the total is still 0, so an earlier total is kept.
            // The start time is read to the second and must begin with text in the pattern
            // yyyy-MM-dd HH:mm:ss, or the ParseException propagates.
            String startTime = insNode.getStartTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long startTimeToSecond = sdf.parse(startTime).getTime();

            // The end stamp keeps milliseconds, so a start of 10:00:00 and an end of 10:00:02:500
            // give a total of 2500 milliseconds.
            String endTime = DateTimeUtil.getNow("yyyy-MM-dd HH:mm:ss:SSS");
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            long endTimeToSecond = sdf.parse(endTime).getTime();
            insNode.setTotalRunTime(endTimeToSecond - startTimeToSecond);
        }
        //</editor-fold>

        //<editor-fold desc="4、流程结束前的设置">
        if(StringUtils.isBlank(insNode.getEndTime())){
            // An end time already present is kept; only a blank one is filled with the current
            // time to the second.
            insNode.setEndTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
        // Status, result code, message and flags are overwritten on every call, unlike the end
        // time and total run time above.
        insNode.setEndTimeMillis(System.currentTimeMillis());
        insNode.setCurrentStatus("end");
        insNode.setResultCode(resultCode);
        insNode.setExecuteMsg(engine.getResultMsg());
        insNode.setEndExecutionFlag(1);
        insNode.setCompensateFlag(0);
        //</editor-fold>

        //<editor-fold desc="5、带入当前节点的数据统计结果信息">
        ETLProcessInsNodeUtil.getProcessTotalCount(engine,insNode);
        //</editor-fold>

        //<editor-fold desc="6、保存流程实例节点信息">
        saveInsNodes(engine,insNode);
        //</editor-fold>

        //<editor-fold desc="7、修改流程节点定义的最后执行日期和状态等信息">
        IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao = BeanFactory.getBean(IETLProcessNodeLastRunTimeDao.class);
        // Records insNode's start time, the current time, the engine's result code and the
        // instance's total failed count.
        processNodeLastRunTimeDao.update(engine.getProcessId(),"process",insNode.getStartTime(),DateTimeUtil.getNow(),engine.getResultCode(),insNode.getTotalFailedCount());
        //</editor-fold>

        //<editor-fold desc="8、流程执行失败，则回滚">
        if(resultCode == 0){
            engine.setResultCode(resultCode);
            // A result code of 0 flags the current application context for rollback.
            AppContext.setRollBack(true);
        }

        // The default end message goes only to the engine, when no message was set; the record was
        // saved earlier with the message as it stood then.
        if(StringUtils.isBlank(engine.getResultMsg())){
            engine.setResultMsg("流程运行结束!");
        }
        //</editor-fold>

        //<editor-fold desc="9、返回">
        return "1";
        //</editor-fold>
    }
}
