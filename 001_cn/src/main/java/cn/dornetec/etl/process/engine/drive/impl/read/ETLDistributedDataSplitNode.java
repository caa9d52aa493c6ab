/*
 * Splits a large transfer into chunks: it counts the records to move, then queues one task per
 * chunk for another process so that any server can pick the chunks up. startNode gets the count
 * either by running the configured SQL on the node's connection or by parsing the configured text
 * as a number. startProcessSplitNode then divides the range into splitNumber slices, each with a
 * start offset and a read count, and saves each one as a waiting entry through the injected
 * task-queue DAO. If counting or dispatch fails, the node saves its instance, sets the engine
 * result message and returns "0" without routing. Otherwise endNode saves the instance and routes
 * onward.
 */
package cn.dornetec.etl.process.engine.drive.impl.read;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.service.db.ETLRdbUtil;
import cn.dornetec.etl.process.task.dao.IETLProcessTaskQueueDao;
import cn.dornetec.etl.process.task.model.ETLProcessTaskQueueEntry;
import cn.dornetec.etl.process.task.service.ETLProcessTaskUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "etl.drive.distributedDataSplitNode", beanName = "数据切片器节点",
        beanType = "Service",autowired = true,singleton = true,hotMode = true)
public class ETLDistributedDataSplitNode extends AbsETLBaseNodeDrive {
    //由框架自动注入
    private IETLProcessTaskQueueDao processTaskQueueDao;

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params,int assertFlag,boolean returnResultFlag)throws  Exception {
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        String distributedProcessId = DocumentUtil.getString(modelNodeDoc, "distributedProcessId");
        String nodeId = modelNodeDoc.getString("pNodeId");
        String dbConnId = modelNodeDoc.getString("dbConnId");
        String sqlCode = modelNodeDoc.getString("sqlCode");
        int splitNumber = DocumentUtil.getInteger(modelNodeDoc, "splitNumber");
        long  totalReadCount=0;

        // A missing or zero splitNumber becomes 1, which also keeps the division in
        // startProcessSplitNode away from zero.
        if (splitNumber == 0) {
            splitNumber = 1;//如果要分片的数量不填，则默认为1
        }
        //为了避免死循环，不能分片到自已
        if (distributedProcessId.equals(engine.getProcessId())) {
            throw new Exception("分布式传输节点不能指定自已的processId" + distributedProcessId);
        }

        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if(insNode==null){
            insNode = new ETLProcessNodeInstanceEntry();
        }
        this.setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);
        boolean exceptionFlag=false;
        // With a blank sqlCode nothing is counted or queued, and the node goes straight to endNode
        // with the incoming assertFlag.
        if (StringUtils.isNotBlank(sqlCode)) {
            try {
                Connection  conn = ETLProcessNodeCommonUtil.getNodeConnection(engine,indoc,modelNodeDoc,dbConnId);
                ResultSet rs=null;
                try{
                    // Any text containing "select" in any case is run as a query, and the first
                    // column of its first row is the count. Any other text must be a plain number
                    // such as "5000"; non-numeric text makes parseLong throw into the outer
                    // handler.
                    if(sqlCode.toLowerCase().indexOf("select")!=-1){
                        int forwardSecond = DocumentUtil.getInteger(modelNodeDoc, "forwardSecond");
                        String initLastEndTime = DocumentUtil.getString(modelNodeDoc, "initLastEndTime");
                        sqlCode = ETLProcessNodeCommonUtil.replaceSqlVariant(engine, sqlCode, engine.getProcessId(), "process", initLastEndTime, forwardSecond, this.getParamsVariantDoc(engine,indoc,false));
                        ETLProcessDebugLogUtil.log(engine,"提示","执行分片数据量计算的SQL:" + sqlCode);
                        PreparedStatement pstmt = conn.prepareStatement(sqlCode, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        rs = pstmt.executeQuery();
                        if(rs.next()){
                            totalReadCount=rs.getLong(1);
                        }
                    }else{
                        totalReadCount=Long.parseLong(sqlCode);
                    }
                    ETLProcessDebugLogUtil.log(engine,"提示","要分片的总记录数为:" + totalReadCount);
                }catch (Exception e){
                   // Rethrowing lets the finally block close the result set and connection before
                   // the outer catch turns the error into a failure document.
                   throw e;
                }finally {
                    if(rs!=null){
                        ETLRdbUtil.close(rs);
                    }
                    if(conn!=null){
                        ETLRdbUtil.closeConn(conn);
                    }
                }
                // A count of zero or less queues no tasks, but the node still succeeds.
                if(totalReadCount>0){
                    //派发分片任务
                    this.startProcessSplitNode(engine,modelNodeDoc,indoc,totalReadCount,splitNumber);
                }
                // Success forces assertFlag to 1, whatever value was passed in.
                assertFlag=1;
            } catch (Exception e) {
                ExceptionUtil.log(e);
                exceptionFlag=true;
                // The failure document replaces indoc with state false, error code 500, the
                // exception message and an empty data list.
                indoc = new Document();
                indoc.put("state", false);
                indoc.put("errcode", 500);
                indoc.put("msg", e.getMessage());
                indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());
                insNode.setAssertResult(0);
            }finally {
                // Runs on both paths. After a failure, assertFlag still holds the value passed in,
                // because the assignment to 1 was skipped.
                engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
                ETLProcessDebugLogUtil.log(engine,"调试","节点:" + nodeId + ",需要传输的总数据量为:"+totalReadCount+"共分成:"+splitNumber+"个子任务进行同步传输");
                // The failure path saves the instance itself and returns "0", so endNode and
                // routing are skipped.
                if (exceptionFlag) {
                    this.saveInsNodes(engine, insNode);
                    engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                    return "0";
                }
            }
        }

        return this.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);
    }

    /**
     * Unlike the message node, this ignores gotoNextNodeFlag and always routes after saving.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params,int assertFlag,boolean gotoNextNodeFlag)throws Exception {
        super.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,gotoNextNodeFlag);
        this.saveInsNodes(engine, insNode);
        return  engine.goToNextRouter(modelNodeDoc, insNode, indoc, null,assertFlag);
    }
    //启动分片传输节点
    //根据总记录数把总任务切割成N个子任务，提交到任务队列
    private void startProcessSplitNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,long totalReadCount,int  splitNumber)throws Exception{
        String distributedProcessId=DocumentUtil.getString(modelNodeDoc,"distributedProcessId");
        // Integer division puts the remainder into the last slice. For example, 10 records in 3
        // slices gives ranges 0–3, 3–6 and 6–10, with read counts 3, 3 and 4. For 2 records in 3
        // slices, avgCount is 0, so the first two slices read 0 and the last reads 2.
        long avgCount = totalReadCount / splitNumber;
        int i = 0;
        long startCount , endCount,maxReadCount;
        for (int x = 0; x < splitNumber; x++) {
            i++;
             startCount = (i - 1) * avgCount;
             endCount = avgCount * i;
            if (i == splitNumber) {
                endCount = totalReadCount;
            }
            maxReadCount = endCount - startCount;
            //读取起始点和读取数量提交到服务器任务队列中
            ETLProcessTaskQueueEntry processTaskQueueEntry = new ETLProcessTaskQueueEntry();
            // Each task targets the configured distributed process but takes its name, task level
            // and application id from the current process.
            processTaskQueueEntry.setProcessId(distributedProcessId);
            processTaskQueueEntry.setProcessName(engine.getProcessNodeConfig().getConfigName());
            processTaskQueueEntry.setCreateTime(DateTimeUtil.getNow());
            processTaskQueueEntry.setStatus(ETLProcessTaskUtil.Status_Waiting);
            processTaskQueueEntry.setCreateServerId(ServerContext.getCurrentServerId());
            // An empty serverId together with the "*" range leaves the task unassigned to any
            // particular server.
            processTaskQueueEntry.setServerRange("*");//所有可用服务中都可以执行
            processTaskQueueEntry.setServerId("");
            processTaskQueueEntry.setTaskLevel(engine.getProcessNodeConfig().getTaskLevel());
            // Every slice gets its own new transaction id, so each chunk runs as a separate
            // process instance.
            processTaskQueueEntry.setTransactionId(DocumentUtil.getNewDocumentId());
            processTaskQueueEntry.setApplicationId(engine.getProcessNodeConfig().getApplicationId());
            // Offset and count are stored as strings; the receiving process reads them as its
            // starting point and its maximum read count.
            processTaskQueueEntry.setReadStartPoint(String.valueOf(startCount));
            processTaskQueueEntry.setMaxReadCount(String.valueOf(maxReadCount));
            //提交到队列中
            this.processTaskQueueDao.save(processTaskQueueEntry);
        }
    }
}
