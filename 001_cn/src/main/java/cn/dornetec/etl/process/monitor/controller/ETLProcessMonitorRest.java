/*
 * Serves the REST endpoints behind ETL process monitoring. It lists process instances page by
 * page, adding each running row's current nodes and thread state. It returns a process graph
 * together with per-node counters, and reads node history. It runs batch actions on
 * comma-separated instance ids: delete, mark ended, stop thread, approve and rerun. It also drives
 * and inspects single-step debugging. Each endpoint reads its inputs, calls the DAO fields or the
 * engine and thread utilities, and wraps the result with ViewUtil. The batch actions first resolve
 * each id with processInstanceDao.getById and then act on that instance's processId and
 * transactionId. The single-step endpoints depend on per-transaction state held by
 * ProcessSingleStepUtil, keyed by transactionId.
 */
package cn.dornetec.etl.process.monitor.controller;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.common.ETLThreadUtil;
import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeHistoryDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeHistoryEntry;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLProcessEngineUtil;
import cn.dornetec.etl.process.engine.utils.ProcessSingleStepUtil;
import cn.dornetec.etl.process.monitor.dao.IETLProcessMonitorDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.cluster.service.ClusterServerServiceUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.HttpUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.login.service.JwtTokenService;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 流程监控接口
 *
 */

@BeanConfig(appId = "etl", beanId = "ETLProcessMonitorRest", beanName = "流程监控服务", beanType = "Controller", autowired = true, singleton = true,hotMode = true)
@RestConfig(url = "/rest/etl/process/monitor")
public class ETLProcessMonitorRest {
    /**
     * Supplies paged instance lists and per-process instance nodes, and performs deleting and
     * ending of instances by processId plus transactionId.
     */
    private IETLProcessMonitorDao processMonitorDao;
    /**
     * Looks up a process's stored model config, whose process model string is returned as the
     * graph in getProcessInstanceInfo.
     */
    private IETLProcessModelConfigDao processModelConfigDao;
    /**
     * Resolves instance rows by id, current nodes of a transaction, a named node of a transaction,
     * and the last run of a process.
     */
    private IETLProcessInstanceDao processInstanceDao;
    /**
     * Reads node history records of a transaction for getProcessHistoryInfo.
     */
    private IETLProcessNodeHistoryDao processNodeHistoryDao;

    /**
     * 分页列出所有流程实例
     *
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "分页列出所有运行中或结束的流程", method = "GET", url = "/list/page")
    @Params({@Param(id = "runType", name = "1表示运行中的,0表示已结束的,2表示全部,3表示成功运行的记录,4表示错误的记录,5待补偿流程,6补偿失败的流程,7待审批,8已审批,9是警告流程", defaultValue = "1"),
            @Param(id = "processId", name = "流程processId"),
            @Param(id = "pageNo", name = "当前页兼容page"),
            @Param(id = "pageSize", name = "每页显示数兼容rows"),
            @Param(id = "sort", name = "动态排序字段"),
            @Param(id = "order", name = "排序方向ASC|DESC"),
            @Param(id = "filters", name = "动态过滤条件"),
            @Param(id = "searchFilters", name = "动态搜索条件"),
            @Param(id = "startTime", name = "开始时间"),
            @Param(id = "endTime", name = "结束时间"),
            @Param(id = "transactionId", name = "事务Id"),
            @Param(id = "applicationId", name = "应用Id"),
            @Param(id = "logDbName", name = "LOG库的名称")})
    public DocAndView listByPage() throws Exception {
        // These six values are read directly from the request and are the only ones passed
        // explicitly to listByPage. Paging, sorting and filter parameters declared above are not
        // handled in this method.
        String processId = RequestUtil.getString("processId");
        String runType = RequestUtil.getString("runType");
        String transactionId = RequestUtil.getString("transactionId");
        String applicationId = RequestUtil.getString("applicationId");
        String startTime = RequestUtil.getString("startTime");
        String endTime = RequestUtil.getString("endTime");
        IBasePageBean<ETLProcessNodeInstanceEntry> pageBean = processMonitorDao.listByPage(applicationId, runType, processId, startTime, endTime, transactionId);
        // Only runType 1 (running) and 7 (pending approval) rows are enriched with current node
        // and thread state. Rows of other types are returned exactly as the DAO produced them.
        if (runType.equals("1") || runType.equals("7")) {
            List<ETLProcessNodeInstanceEntry> insProcessNodes = pageBean.getPageBeans();
            for (ETLProcessNodeInstanceEntry insProcessNode : insProcessNodes) {
                String nodeName = "";
                String nodeId = "";
                // Runs one query per row to fetch the nodes currently active in that row's
                // transaction.
                List<ETLProcessNodeInstanceEntry> currentInsNodes = processInstanceDao.listCurrentInsNodes(insProcessNode.getTransactionId());
                for (ETLProcessNodeInstanceEntry insNode : currentInsNodes) {
                    String tmpNodeName = insNode.getpNodeName();
                    if (StringUtils.isBlank(tmpNodeName)) {
                        tmpNodeName = insNode.getpNodeId();
                    }
                    // The label builds up as space-separated names, with the node id used when a
                    // name is blank. For example, a node named "Read" plus an unnamed node "n2"
                    // give " Read n2", with a leading space. nodeId keeps only the last node's id.
                    nodeName += " " + tmpNodeName;
                    nodeId = insNode.getpNodeId();
                }
                insProcessNode.setCurrentStatus(nodeName);
                insProcessNode.setCurrentNodeId(nodeId);
                //获取当前线程的名称
                if (insProcessNode.getRunServerId().equals(ServerContext.getCurrentServerId())) {
                    // Produces "<thread name>(<thread id>)". For example, thread id 17 gives
                    // "...(17)".
                    String threadName = ETLThreadUtil.getThreadName(insProcessNode.getThreadId(), insProcessNode.getTransactionId()) + "(" + insProcessNode.getThreadId() + ")";
                    insProcessNode.setThreadState(threadName);
                } else {
                    insProcessNode.setThreadState("非本服务器");
                }
            }
        }
        return ViewUtil.getJsonView(pageBean);
    }

    /**
     * 流程监控时、获取流程中()的数据
     *
     * @param processId
     * @param transactionId
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "获取流程监控时的实时运行数据", method = "GET", url = "/instanceinfo")
    @Params(value = {@Param(id = "processId", name = "流程processId"),
            @Param(id = "transactionId", name = "事务id")})
    public DocAndView getProcessInstanceInfo(String processId, String transactionId) throws Exception {
        //获取流程的json模型
        P_ETLProcessModelConfig modelConfig = processModelConfigDao.getByProcessId(processId);
        // An unknown processId returns an error view before any instance nodes are read.
        if (modelConfig == null) {
            return ViewUtil.getErrorView("流程" + processId + "不存在!");
        }
        String graphJson = modelConfig.getProcessModel();
        //获取某个流程的所有实例节点
        List<Document> docs = new ArrayList<>();
        // Each instance node becomes a Document, extended with a monitorMsg label and sometimes a
        // left offset, for drawing onto the graph.
        List<ETLProcessNodeInstanceEntry> insNodeList = processMonitorDao.listAllInsNode(processId, transactionId);
        for (ETLProcessNodeInstanceEntry insNode : insNodeList) {
            Document doc = DocumentUtil.bean2Doc(insNode);
            String pNodeType = insNode.getpNodeType();
            String pNodeRole = insNode.getpNodeRole();
            //转换数据
            if (pNodeType.equals("end")) {
                doc.put("left", 15);
                doc.put("monitorMsg", "");
            } else if (pNodeType.equals("start")) {
                doc.put("monitorMsg", "");
            } else if (pNodeRole == null) {
                // A node with no role falls back to the generic "in,out" counter label, the same
                // text as the final else branch but without a left offset.
                doc.put("monitorMsg", insNode.getTotalInCount() + "," + insNode.getTotalOutCount());
            } else if (pNodeRole.equals("source")) {
                doc.put("left", 20);
                doc.put("monitorMsg", "读取:" + insNode.getTotalReadCount());
            } else if (pNodeRole.equals("target")) {
                doc.put("left", 10);
                doc.put("monitorMsg", "成功:" + insNode.getTotalSuccessCount() + ",失败:" + insNode.getTotalFailedCount());
            } else if (pNodeRole.equals("compute") || pNodeRole.equals("event")) {
                doc.put("left", 15);
                doc.put("monitorMsg", insNode.getTotalInCount() + "," + insNode.getTotalOutCount());
            } else {
                doc.put("monitorMsg", insNode.getTotalInCount() + "," + insNode.getTotalOutCount());
            }
            docs.add(doc);
        }
        //转入最终的数据
        Document returnDoc = new Document();
        // The graph is returned as the stored model string, next to the converted node list.
        returnDoc.put("graph", graphJson);
        returnDoc.put("insNodeList", docs);
        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * 流程监控时、获取流程中节点历史数据
     *
     * @param transactionId
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "获取流程运行的节点历史记录", method = "GET", url = "/historyinfo")
    @Params(value = {@Param(id = "transactionId", name = "事务id")})
    public DocAndView getProcessHistoryInfo(String transactionId) throws Exception {
        // History entries are returned unchanged, in the order the DAO gives them.
        List<ETLProcessNodeHistoryEntry> insNodeList = processNodeHistoryDao.listInsNodes(transactionId);
        return ViewUtil.getJsonView(insNodeList);
    }

    /**
     * 删除流程实例
     *
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "删除流程实例", method = "POST", url = "/instance/delete")
    @Params({@Param(id = "ids", name = "流程实例的id")})
    public DocAndView deleteProcessInstance(String ids) throws Exception {
        // Ids are comma-separated and deleted one by one. i counts how many were passed to
        // deleteProcessInstance.
        String[] idArray = ids.split(",");
        int i = 0;
        for (String id : idArray) {
            ETLProcessNodeInstanceEntry processNodeIns = processInstanceDao.getById(id);
            // An id not found stops the loop with an error, but ids before it have already been
            // deleted.
            if (processNodeIns == null) {
                return ViewUtil.getErrorView("只能删除当前LOG库中的流程!");
            }
            String processId = processNodeIns.getProcessId();
            String transactionId = processNodeIns.getTransactionId();
            processMonitorDao.deleteProcessInstance(processId, transactionId);
            i++;
        }
        return ViewUtil.getSuccessView(i);
    }

    /**
     * 把流程实例结束
     *
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "把流程标记为结束状态", method = "POST", url = "/instance/end")
    @Params({@Param(id = "ids", name = "流程实例的id")})
    public DocAndView endProcessInstance(String ids) throws Exception {
        String[] idArray = ids.split(",");
        int i = 0;
        for (String id : idArray) {
            ETLProcessNodeInstanceEntry processNodeIns = processInstanceDao.getById(id);
            if (processNodeIns == null) {
                return ViewUtil.getErrorView("只能结束当前LOG库中的流程!");
            }
            String processId = processNodeIns.getProcessId();
            String transactionId = processNodeIns.getTransactionId();
            // Only instances whose status is "current" are ended and counted. Others are skipped
            // silently. For example, ids "a,b" where b has already ended return success with 1.
            if (processNodeIns.getCurrentStatus().equals("current")) {
                processMonitorDao.endProcess(processId, transactionId);
                i++;
            }
        }
        return ViewUtil.getSuccessView(i);
    }

    /**
     * 停止流程的线程执行
     *
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "停止流程的线程执行", method = "POST", url = "/instance/stopthread")
    @Params({@Param(id = "ids", name = "流程实例的id")})
    public DocAndView stopProcessInstanceThread(String ids) throws Exception {
        // Same id handling as the other batch actions: an unknown id aborts with an error, and ids
        // handled before it stay stopped.
        String[] idArray = ids.split(",");
        int i = 0;
        for (String id : idArray) {
            ETLProcessNodeInstanceEntry processNodeIns = processInstanceDao.getById(id);
            if (processNodeIns == null) {
                return ViewUtil.getErrorView("只能停止当前LOG库中的流程!");
            }
            String transactionId = processNodeIns.getTransactionId();
            String serverId = processNodeIns.getRunServerId();
            if (processNodeIns.getCurrentStatus().equals("current")) {
                // An instance running on another cluster server is stopped by forwarding this same
                // endpoint to that server with just this id. The remote call then takes the local
                // branch there.
                if (!serverId.equals(ServerContext.getCurrentServerId())) {
                    String baseUrl = "";
                    List<P_ClusterServerStatusEntry> clusterServerList = ClusterServerServiceUtil.listClusterServer();
                    for (P_ClusterServerStatusEntry clusterServer : clusterServerList) {
                        if (clusterServer.getServerId().equals(serverId)) {
                            baseUrl = clusterServer.getServiceBaseUrl();
                            break;
                        }
                    }
                    // If the owning server is not in the cluster list, the id is skipped and not
                    // counted.
                    if (StringUtils.isBlank(baseUrl)) {
                        continue;
                    }
                    String redirectUrl = baseUrl + "/rest/etl/process/monitor/instance/stopthread";
                    Map<String, String> headerMap = new HashMap<>();
                    // Sends the caller's JWT token in the identitytoken header, so the forwarded
                    // request carries the same identity.
                    headerMap.put("identitytoken", JwtTokenService.getTokenFromRequest(AppContext.getRequest()));
                    Map<String, String> formDataMap = new HashMap<>();
                    formDataMap.put("ids", id);
                    String result = HttpUtil.post(redirectUrl, formDataMap, headerMap);
                    if (StringUtils.isNotBlank(result)) {
                        JSONObject resultJson = JSONObject.parseObject(result);
                        // The remote stop counts only when the response is non-blank JSON whose
                        // "state" is true. Other replies are ignored, with no error.
                        if (resultJson.getBooleanValue("state")) {
                            i++;
                        }
                    }
                    continue;
                }
                // A local thread is ended by its thread id and transaction id, and is counted
                // without any check of the outcome.
                ETLThreadUtil.endThread(processNodeIns.getThreadId(), transactionId);
                i++;
            }
        }
        return ViewUtil.getSuccessView(i);
    }


    /**
     * 手工审批节点执行
     *
     * @param ids
     * @param action
     * @param remark
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "手工审批节点运行", method = "POST", url = "/instance/approve")
    @Params({@Param(id = "ids", name = "流程实例的id", required = true),
            @Param(id = "action", name = "1同意，0拒绝", required = true),
            @Param(id = "remark", name = "审批意见", required = false)})
    public DocAndView approveProcess(String ids, String action, String remark) throws Exception {
        // The action must be exactly "1" (approve) or "0" (reject). It is validated before any id
        // is looked up.
        if (!action.equals("1") && !action.equals("0")) {
            return ViewUtil.getErrorView("Action参数错误,1表示确认通过,0表示拒绝!");
        }
        //组织输入参数
        Document indoc = new Document();
        // One input Document with action and remark is shared by every approval in the batch.
        indoc.put("action", action);//1表示审批通过
        indoc.put("remark", remark);
        String[] idArray = ids.split(",");
        int i = 0;
        for (String id : idArray) {
            ETLProcessNodeInstanceEntry processNodeIns = processInstanceDao.getById(id);
            // Unlike the other batch actions, unknown or non-current ids are only logged and
            // skipped, so the remaining ids are still processed.
            if (processNodeIns != null && processNodeIns.getCurrentStatus().equals("current")) {
                String userIds = processNodeIns.getApproverUserIds();
                List<String> approveUserIds = CommonUtil.splitAsList(userIds, ",");
                // The caller's user id must appear in the instance's comma-separated approver
                // list. A blank list denies everyone.
                if (StringUtils.isNotBlank(userIds) && approveUserIds.contains(AppContext.getUserId())) {
                    // The count is raised before the engine call, so an exception from approve
                    // still ends the request by propagating.
                    i++;
                    IETLBaseProcessEngine processEngine = ETLProcessEngineUtil.getProcessEngine();
                    // The engine receives the transaction id, an empty string, the shared input
                    // document, null and the action, and returns a result document that is only
                    // logged.
                    Document rdoc = processEngine.approve(processNodeIns.getTransactionId(), "", indoc, null, action);
                    LogUtil.info(rdoc.toJson());
                } else {
                    LogUtil.info("流程(" + processNodeIns.getpNodeName() + ")没有审批权限,当前审批用户为:" + userIds);
                }
            } else {
                LogUtil.info("流程实例(" + id + ")不存在或已经结束!");
            }
        }
        // Failures are every id not approved. For example, 5 ids with 3 approved give
        // "共成功审批(3)个流程，(2)个流程审批失败!".
        return ViewUtil.getSuccessView("共成功审批(" + i + ")个流程，(" + (idArray.length - i) + ")个流程审批失败!");
    }

    /**
     * 运行选中流程实例
     *
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "运行选中流程实例", method = "POST", url = "/instance/run")
    @Params({@Param(id = "ids", name = "流程实例的id")})
    public DocAndView runProcessInstance(String ids) throws Exception {
        // An unknown id aborts with an error after earlier ids have already been handled.
        String[] idArray = ids.split(",");
        int i = 0;
        for (String id : idArray) {
            ETLProcessNodeInstanceEntry processNodeIns = processInstanceDao.getById(id);
            if (processNodeIns == null) {
                return ViewUtil.getErrorView("只能运行当前LOG库中的流程!");
            }
            String processId = processNodeIns.getProcessId();
            String transactionId = processNodeIns.getTransactionId();
            // Only instances with compensateFlag 1 are run again by the engine. i still counts
            // every found id, so 3 found ids with one flagged return 3.
            if (processNodeIns.getCompensateFlag() == 1) {
                //需要执行补偿
                ETLProcessEngineUtil.getProcessEngine().run(processId, transactionId, null, null);
            }
            i++;
        }
        return ViewUtil.getSuccessView(i);
    }

    /**
     * 根据事务ID手工单步执行下一步ETL流程的节点
     *
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "根据事务ID手工单步执行下一步ETL流程的节点", method = "GET", url = "/instance/nextstep")
    @Params({@Param(id = "transactionId", name = "流程事务Id", required = false),
            @Param(id = "action", name = "1表示单步,0表示取消单步后一次执行完", required = false, defaultValue = "1")})
    public DocAndView stepRunProcess(String transactionId, String action) throws Exception {
        // The transaction must be registered in ProcessSingleStepUtil's run list. Otherwise it has
        // ended or left single-step mode.
        if (!ProcessSingleStepUtil.getRunTransactionIdList().containsKey(transactionId)) {
            return ViewUtil.getErrorView("当前任务已结束或者已被退出单步执行状态!");
        }
        // The node with id "process" carries the overall status of the transaction.
        ETLProcessNodeInstanceEntry insNode = processInstanceDao.getInsNode(transactionId, "process");
        // When the process has ended, its single-step data is removed, so later calls fail the
        // first check.
        if (insNode.getCurrentStatus().equals("end")) {
            ProcessSingleStepUtil.removeSingleStepRunData(transactionId);
            return ViewUtil.getErrorView("流程已经执行结束!");
        }
        // Action "1" advances one step unless the status is 1, which is the state of waiting for
        // the current node to finish. Any other action leaves single-step mode so the rest runs
        // straight through.
        if (action.equals("1")) {
            if (ProcessSingleStepUtil.getSingleStepRunStatus(transactionId) == 1) {
                return ViewUtil.getErrorView("正在等待节点执行完成!");
            }
            ProcessSingleStepUtil.goToNextStep(transactionId);
        } else {
            //退出单步运行状态
            ProcessSingleStepUtil.removeSingleStepRunData(transactionId);
        }
        // The response carries the single-step status read after the action was applied.
        return ViewUtil.getSuccessView(ProcessSingleStepUtil.getSingleStepRunStatus(transactionId));
    }

    /**
     * 查看单步执行时的实时数据
     *
     * @param transactionId
     * @return
     */
    @RestConfig(configName = "查看单步执行时的实时数据", method = "GET", url = "/instance/realtimedata")
    @Params({@Param(id = "transactionId", name = "流程事务Id", required = false)})
    public DocAndView getRealtimeData(String transactionId) throws Exception {
        Document returnDoc = new Document();
        // A null input document means the transaction is not paused in single-step mode.
        Document indoc = ProcessSingleStepUtil.getIndoc(transactionId);
        if (indoc == null) {
            return ViewUtil.getErrorView("当前流已结束或未处于单步调试状态!");
        }
        Document localDoc = new Document();
        // Every entry except the data list is copied into localDoc, so metadata is returned apart
        // from the rows.
        for (String key : indoc.keySet()) {
            if (!key.equals(ETLConstantUtil.DATAKEY)) {
                localDoc.put(key, indoc.get(key));
            }
        }
        List<Document> dataDocs = indoc.getList(ETLConstantUtil.DATAKEY, Document.class);
        if (dataDocs == null) {
            dataDocs = new ArrayList<>();
        }
        // At most 50 rows are returned, while total reports the full count. For example, 120 rows
        // give rows 0 to 49 and total 120. An empty or missing list gives no rows, no columns and
        // total 0.
        int max = 50;
        int total = dataDocs.size();
        if (dataDocs.size() < max) {
            max = dataDocs.size();
        }
        if (max > 0) {
            dataDocs = dataDocs.subList(0, max);
        }
        //获取列的定义
        List<String> columnsData = new ArrayList<>();
        // Column names come only from the first row's keys. Keys that appear only in later rows
        // are not listed.
        if (dataDocs.size() > 0) {
            for (String fieldId : dataDocs.get(0).keySet()) {
                columnsData.add(fieldId);
            }
        }
        returnDoc.put("columns", columnsData);
        returnDoc.put("total", total);
        returnDoc.put("rows", dataDocs);
        // Adds the transaction's global variables and the request document held by
        // ProcessSingleStepUtil to the response.
        returnDoc.put("variantDoc", ProcessSingleStepUtil.getGlobalVariant(transactionId));
        returnDoc.put("indoc", localDoc);
        returnDoc.put("requestDoc", ProcessSingleStepUtil.getRequestDocuments().get(transactionId));
        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * 流程监控时、获取流程中的节点详细数据
     *
     * @param processId
     * @param transactionId
     * @param nodeId
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "获取流程监控时的节点详细数据", method = "GET", url = "/insnodeinfo")
    @Params(value = {@Param(id = "processId", name = "流程id"),
            @Param(id = "transactionId", name = "事务id"),
            @Param(id = "nodeId", name = "节点id")})
    public DocAndView getProcessNodeInstanceInfo(String processId, String transactionId, String nodeId) throws Exception {
        // A node with no instance record yet returns a placeholder document holding only
        // pNodeName.
        ETLProcessNodeInstanceEntry insNode = processInstanceDao.getInsNode(transactionId, nodeId);
        Document infodoc = new Document();
        if (insNode == null) {
            infodoc.put("pNodeName", "节点还没有运行");
        } else {
            infodoc = DocumentUtil.bean2Doc(insNode);
        }
        return ViewUtil.getJsonView(infodoc);
    }


    /**
     * 获取流程最后一次运行的记录(作为监控用)
     *
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "获取流程最后一次运行的记录(作为监控用)", method = "GET", url = "/lastRunProcessMonitor")
    @Params(value = {@Param(id = "processId", name = "流程id")})
    public DocAndView lastRunProcessMonitor(String processId) throws Exception {
        // Looks up the most recent "process" node record for the process. The returned transaction
        // id can then be passed to the endpoints that take a transactionId.
        ETLProcessNodeInstanceEntry insNode = processInstanceDao.getLastRunInsNode(processId, "process");
        if (insNode == null) {
            return ViewUtil.getErrorView("未找到本流程的运行记录!");
        }
        Document retrunDoc = new Document();
        retrunDoc.put("transactionId", insNode.getTransactionId());
        return ViewUtil.getJsonView(retrunDoc);
    }
}
