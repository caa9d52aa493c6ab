/*
 * Runs one instance of an ETL orchestration process. `start`, `run`, `approve` and `compensate`
 * each call `init`. `init` loads the process model, copies the input into global variables,
 * applies the disabled-state, memory, concurrency and cluster-server checks, and chooses the node
 * documents to run. `executeNodeDrive` then hands each chosen node to the bean named "etl.drive."
 * plus its `pNodeType`. Node drives call back into `goToNextNode` and `goToNextRouter` to walk the
 * graph, sometimes on pool threads, so run state lives on the instance in volatile fields and
 * concurrent maps. `endExecution` saves the outcome and fires follow-up events, and it must come
 * after `executeNodeDrive`, which needs `init` first.
 */
package cn.dornetec.etl.process.engine.service;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.common.ETLThreadUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.IETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeHistoryDao;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeLastRunTimeDao;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLProcessInsNodeUtil;
import cn.dornetec.etl.process.engine.drive.impl.service.ETLTransactionNodeDataCacheService;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeLastRunTimeEntry;
import cn.dornetec.etl.process.engine.utils.ETLProcessEventUtil;
import cn.dornetec.etl.process.engine.utils.ProcessSingleStepUtil;
import cn.dornetec.etl.process.monitor.enums.RunProcessEnum;
import cn.dornetec.etl.process.monitor.memory.EngineMemroyStreamCacheUtil;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.etl.process.pmodel.service.ETLProcessDispatchProjectService;
import cn.dornetec.etl.process.pmodel.service.ETLProcessNodeService;
import cn.dornetec.etl.process.task.model.ETLProcessTaskQueueEntry;
import cn.dornetec.etl.process.task.service.ETLProcessTaskUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.classmonitor.JvmMonitor;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scheduler.service.SchedulerContext;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * ETL服务编排流程引擎
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessEngine", beanName = "ETL服务编排流程引擎", beanType = "Controller", autowired = false, singleton = false, hotMode = true)
public class ETLProcessEngine implements IETLBaseProcessEngine {

	/** 流程任务持久化 */
	private static IETLProcessInstanceDao processInstanceDao = BeanFactory.getBean(IETLProcessInstanceDao.class);

	/** 流程任务运行历史 **/
	private static IETLProcessNodeHistoryDao processNodeHistoryDao = BeanFactory
			.getBean(IETLProcessNodeHistoryDao.class);

	/** 单步执行标记 */
	private volatile boolean singleStep = false;

	/** etl流程编排元数据配置对象 */
	private volatile P_ETLProcessModelConfig processNodeConfig;

	/** 流程id **/
	private volatile String processId;

	/** 流程事务id **/
	private volatile String transactionId;

	/** 流程是否需要保证处理事务 */
	private volatile int processTransactionFlag = 1;

	/** 当前节点列表 **/
	private volatile List<Document> currentNodeDocList = new ArrayList<>();

	/** 存放原始文件列表 **/
	private volatile List<File> files = new ArrayList<>();

	/** 存放流程全局参数 **/
	private volatile ConcurrentHashMap<String, String> processParams = new ConcurrentHashMap<>();

	/** 日志是否调试状态 **/
	private volatile boolean debug = false;

	/** 流程已经执行的节点数量 **/
	private volatile int runNodeCount = 0;

	/** 流程最大可执行节点数量 **/
	private volatile int maxNodeCount = 100000;

	/** 记录本流程运行的结果信息 **/
	private volatile String resultMsg;

	/** 记录本流程运行的结果,0:执行失败，1:执行正常，2:结果为等待，waitting **/
	private volatile int resultCode = 1;

	/** 流程是否为补偿运行状态 **/
	private volatile boolean compensateRuningStatus = false;

	/** 触发流程的用户id **/
	private volatile String userId;

	/** 存放多线程分支结构 **/
	private volatile ConcurrentHashMap<String, String> threadBranch = new ConcurrentHashMap<>();

	/** 存放所有运行的线程id列表 **/
	private volatile ConcurrentHashMap<String, String> allRunThreadIds = new ConcurrentHashMap<>();

	/** 网关分支,存放网关每条线程的执行结果状态 **/
	private volatile ConcurrentHashMap<String, Integer> gatewayBranch = new ConcurrentHashMap<>();

	/** 启动api参数输入 **/
	private volatile org.bson.Document requestDocument;

	/** webapi请求的报文 **/
	private volatile String requestBody;

	/** webapi请求的报文头 **/
	private volatile HashMap<String, String> requestHeader;

	/** webapi请求方式 **/
	private volatile String requestMethod;

	/** 设置本流程执行完毕时是否执行结束流程 **/
	private volatile boolean runEndProcessFlag = false;

	/** 流程正在运行的队列 **/
	private volatile List<String> runingNodeIdQueue = Collections.synchronizedList(new ArrayList<>());

	/** 结束节点id列表 **/
	private volatile Set<String> endNodeIds = new HashSet<>();

	/** 流程变量参数集合 */
	private volatile ConcurrentHashMap<String, Object> globalVariable = new ConcurrentHashMap<String, Object>();

	/** 提交数据批量的数量 **/
	private volatile int commitCount = 0;

	/** 补偿参数 **/
	private volatile Document compensateIndoc;

	/** 异步流程任务节点信息 **/
	private volatile ETLProcessTaskQueueEntry processTaskQueueEntry;

	/**
	 * Compared with `RunProcessEnum.JOB` in the finally block of `run` to decide whether dispatch
	 * statistics are saved for this run.
	 */
	private volatile int runProcessSource;

	/**
	 * Set by `init` only when it resumes a stored instance, as `approve` and `compensate` do; a
	 * new run leaves it null.
	 */
	private volatile ETLProcessNodeInstanceEntry processInsNode;

	/**
	 * Starts a new instance under a fresh document id. A non-null result from `init` means a check
	 * refused the run; it is recorded as Failed with its msg and returned. Otherwise the task is
	 * registered as running before any node executes, then `endExecution` saves the outcome. The
	 * status is Failed only when `resultCode` is 0, so a waiting result (2) is recorded as
	 * Success.
	 */
	@Override
	public Document start(String processId, Document indoc, Document requestDocument) throws Exception {
		// With no request document given, the current request context is used, so HTTP parameters
		// still reach `init`.
		if (requestDocument == null) {
			requestDocument = RequestUtil.getContextDocument();
		}
		if (indoc == null) {
			indoc = new Document();
		}
		Document returnDoc = init(processId, DocumentUtil.getNewDocumentId(), false, requestDocument,
				AppContext.getRequestBody(), RequestUtil.getHeaders(), RequestUtil.getRequestMethod(), indoc);

		// `init` returns null when the run may proceed; any document it returns carries a msg and
		// resultCode 0.
		if (returnDoc == null) {
			// 添加流程执行记录，及状态为运行
			ETLProcessTaskUtil.addCurrentActiveTask(this);
			// 启动流程，运行第一个节点
			returnDoc = executeNodeDrive(indoc);
			endExecution();
			// 修改流程执行结果状态
			ETLProcessTaskUtil.updateTaskRunStatus(this,
					getResultCode() == 0 ? ETLProcessTaskUtil.Status_Failed : ETLProcessTaskUtil.Status_Success,
					getResultMsg());
		} else {
			ETLProcessTaskUtil.updateTaskRunStatus(this, ETLProcessTaskUtil.Status_Failed,
					returnDoc.getString("msg"));

		}

		return returnDoc;
	}

	/**
	 * Same flow as `start`, but the caller supplies `transactionId`, which lets `approve` continue
	 * a stored instance; a blank id makes `init` create a new one. The finally block runs after
	 * success and after an exception.
	 */
	@Override
	public Document run(String processId, String transactionId, Document indoc, Document requestDocument)
			throws Exception {
		try {
			if (requestDocument == null) {
				requestDocument = RequestUtil.getContextDocument();
			}
			if (indoc == null) {
				indoc = new Document();
			}

			Document returnDoc = init(processId, transactionId, false, requestDocument, AppContext.getRequestBody(),
					RequestUtil.getHeaders(), RequestUtil.getRequestMethod(), indoc);
			if (returnDoc == null) {
				// 添加流程执行记录，及状态为运行
				ETLProcessTaskUtil.addCurrentActiveTask(this);
				// 启动流程，运行第一个节点
				returnDoc = executeNodeDrive(indoc);
				endExecution();
				// 修改流程执行结果状态
				ETLProcessTaskUtil.updateTaskRunStatus(this,
						getResultCode() == 0 ? ETLProcessTaskUtil.Status_Failed : ETLProcessTaskUtil.Status_Success,
						getResultMsg());
			} else {
				ETLProcessTaskUtil.updateTaskRunStatus(this, ETLProcessTaskUtil.Status_Failed, returnDoc.getString("msg"));

			}
			return returnDoc;
		} catch (Exception e) {
			throw e;
		}finally {
			// 客户端调度执行，统计数据
			if(Objects.nonNull(processNodeConfig)) {
				// Statistics are saved only for job-triggered runs whose configured execute server
				// differs from the scheduler task server. `jobStartDateTime` and `startTimeMillis`
				// come from global variables and become empty strings when absent.
				if (!processNodeConfig.getExecuteServer().equalsIgnoreCase(SchedulerContext.getExecuteserver_Task())
						&& getRunProcessSource() == RunProcessEnum.JOB.getType()) {
					ETLProcessDispatchProjectService processDispatchProjectService = SpringbootUtil
							.getBean(ETLProcessDispatchProjectService.class);
					String jobStartDateTime = getGlobalVariable().containsKey("jobStartDateTime")
							? getGlobalVariable().get("jobStartDateTime").toString()
							: "";
					String startTimeMillis = getGlobalVariable().containsKey("startTimeMillis")
							? getGlobalVariable().get("startTimeMillis").toString()
							: "";
					processDispatchProjectService.save(jobStartDateTime, startTimeMillis, processNodeConfig);
					
				}
			}
		}
	}

	/**
	 * Continues a process paused at a manual confirmation node. With a blank `nodeId`, the first
	 * `manualConfirmNode` instance node in "current" status is taken. The node must still be
	 * current, and the context user must be listed as an approver unless no approvers are stored.
	 * The approved node, plus any routers queued when the process paused, is placed in
	 * `currentNodeDocList` before calling `run` with the same `transactionId`. Refusals return
	 * resultCode 0 with a msg.
	 */
	@Override
	public Document approve(String transactionId, String nodeId, Document indoc, Document requestDocument,
			String action) throws Exception {

		Document returnDoc = new Document();
		if (requestDocument == null) {
			requestDocument = RequestUtil.getContextDocument();
		}

		ETLProcessNodeInstanceEntry insNodeEntry = null;
		if (StringUtils.isBlank(nodeId)) {
			List<ETLProcessNodeInstanceEntry> curInsNodes = processInstanceDao.listInsNodesByStatus(transactionId,
					"manualConfirmNode", "current");
			if (curInsNodes.size() > 0) {
				insNodeEntry = curInsNodes.get(0);
				nodeId = insNodeEntry.getpNodeId();
			}
		} else {
			// A given `nodeId` is looked up directly, whatever its node type.
			insNodeEntry = processInstanceDao.getInsNode(transactionId, nodeId);
		}
		if (insNodeEntry == null) {
			returnDoc.put("msg", "流程实例不存在或手动审批节点已经结束!");
			returnDoc.put("resultCode", 0);
			return returnDoc;

		}

		// A node that already ended is refused, even for a listed approver.
		if (!insNodeEntry.getCurrentStatus().equals("current")) {
			returnDoc.put("msg", "流程实例的节点(" + insNodeEntry.getpNodeId() + ")已经结束!");
			returnDoc.put("resultCode", 0);
			return returnDoc;

		}
		ETLProcessNodeInstanceEntry currentInsNode = getProcessInstanceDao().getInsNode(transactionId, nodeId);
		String userIds = currentInsNode.getApproverUserIds();
		List<String> approveUserIds = CommonUtil.splitAsList(userIds, ",");
		// A blank approver list lets any user approve. Example: approvers "u1,u2" accept u2 but
		// refuse u3 with "您无权审批本流程!".
		if (!StringUtils.isNotBlank(userIds) || approveUserIds.contains(AppContext.getUserId())) {
			processId = insNodeEntry.getProcessId();
			Document nodeModelDoc = ETLProcessNodeService.getNodeDoc(processId, nodeId);
			// Because this list is already non-empty when `run` reaches `init`, `init` does not
			// reload the active nodes from the DAO and runs exactly these documents.
			currentNodeDocList.add(nodeModelDoc);
			// 是否拥有网关正在运行的节点
			List<Document> runingRouterNodeDocs = new ArrayList<>();
			// The router ids saved on the waiting node are routers that had not finished when the
			// process paused. Adding them to the engine queue and to `currentNodeDocList` makes
			// `executeNodeDrive` run them after the approved node.
			List<String> runingNodeIdQueue = currentInsNode.getRuningNodeIdQueue();
			if (runingNodeIdQueue.size() > 0) {
				// 重新设置流程引擎中的正在运行的队列
				getRuningNodeIdQueue().addAll(runingNodeIdQueue);
				for (String routerNodeId : runingNodeIdQueue) {
					Document routerDoc = ETLProcessNodeService.getNodeDoc(processId, routerNodeId);
					runingRouterNodeDocs.add(routerDoc);
				}
				// 添加所有需要执行的节点
				getCurrentNodeDocList().addAll(runingRouterNodeDocs);
				// Builds a space-separated list of `pNodeId` values used only in the debug log
				// line.
				String allNodeIds = "";
				for (Document nodeDoc : getCurrentNodeDocList()) {
					allNodeIds += nodeDoc.getString("pNodeId") + " ";
				}
				ETLProcessDebugLogUtil.log(this, "调试", "所有需要执行的节点为:" + allNodeIds);

			}
			// Stored in the input so drives reached from here can tell which node was approved.
			indoc.put("approveNodeId", nodeId);

			returnDoc = run(processId, transactionId, indoc, requestDocument);
		} else {
			returnDoc.put("msg", "您无权审批本流程!");
			returnDoc.put("resultCode", 0);
		}
		return returnDoc;
	}

	/**
	 * Reruns chosen nodes of a stored instance. `compensateNodeIds` is a comma list whose node
	 * documents are preset in `currentNodeDocList`. Request data, header and method come from the
	 * stored instance rather than the current request, so the rerun sees the original input. After
	 * `init` succeeds, the process-level instance node is set back to current before the nodes
	 * run.
	 */
	@Override
	public Document compensate(String processId, String transactionId, String compensateNodeIds, Document indoc,
			boolean singleNodeFlag) throws Exception {
		// Stored before `init`; `initProcessParams` only adds keys, so the flag survives.
		// `goToNextRouter` reads it to stop the walk after each rerun node.
		put(ETLConstantUtil.P_RUN_SINGLENODEFLAG, singleNodeFlag);
		ETLProcessNodeInstanceEntry processNodeIns = processInstanceDao.getProcessInsNode(processId, transactionId);
		if (processNodeIns == null) {
			Document returnDoc = new Document();
			returnDoc.put("msg", "ETL任务实例不存在!");
			returnDoc.put("resultCode", 0);
			return returnDoc;
		}
		// Split without trimming, so "a, b" looks up the id " b".
		String[] compensateNodeIdsArray = compensateNodeIds.split(",");
		for (String compensateNodeId : compensateNodeIdsArray) {
			Document nodeDoc = ETLProcessNodeService.getNodeDoc(processId, compensateNodeId);
			// An unknown id is only logged; the null is still added and `executeNodeDrive` skips
			// null entries.
			if (nodeDoc == null) {
				LogUtil.info("ETL要重跑的节点(" + compensateNodeId + ")不存在!", new Object[] {});
			}
			currentNodeDocList.add(nodeDoc);
		}
		Document requestDocument = processNodeIns.getRequestDocument();
		String requestBody = processNodeIns.getRequestBody();
		HashMap<String, String> header = processNodeIns.getRequestHeader();
		String method = processNodeIns.getRequestMethod();
		// `isCompensate` true keeps the memory check in `init` from queuing yet another compensate
		// event.
		Document returnDoc = init(processId, transactionId, true, requestDocument, requestBody, header, method, indoc);
		if (returnDoc != null) {
			return returnDoc;
		}
		// The "process" instance node is reopened with resultCode "3", the reset state, so
		// `endExecution` can write the new outcome onto it.
		Document processInsNodeDoc = getProcessInstanceDao().getInsNodeDoc(transactionId, "process");
		processInsNodeDoc.put("currentStatus", "current");
		// 重置流程执行状态
		processInsNodeDoc.put("resultCode", "3");
		getProcessInstanceDao().saveInsNodeDoc(processInsNodeDoc);

		returnDoc = executeNodeDrive(indoc);
		endExecution();
		return returnDoc;
	}

	/**
	 * Prepares the engine and returns null when the run may proceed, or a document with msg and
	 * resultCode 0 when it may not. The steps run in this order: set the transaction id, trace id
	 * and log file; merge a JSON body into the request; load the model and parameters; resolve the
	 * debug level. It then refuses a disabled process, excess memory use or too many concurrent
	 * instances. Finally it picks the starting nodes and checks the cluster server.
	 */
	@Override
	public Document init(String processId, String transactionId, boolean isCompensate, Document requestDocument,
			String requestBody, HashMap<String, String> requestHeader, String requestMethod, Document indoc)
			throws Exception {

		// A blank id gets a fresh document id, so every later step and log line has a transaction
		// id.
		this.transactionId = transactionId;
		if (StringUtils.isBlank(this.transactionId)) {
			this.transactionId = DocumentUtil.getNewDocumentId();
		}

		// The trace id and the thread log file "<processId>.log" are set on this thread, so this
		// run's logs are grouped.
		AppContext.setTraceId(this.transactionId);
		AppContext.setThreadLogFileName(processId + ".log");
		if (requestBody == null) {
			requestBody = "";
		}

		this.requestBody = requestBody.trim();
		// Only a body that starts with "{" and ends with "}" is parsed. For example, {"a":1} adds
		// key a to `requestDocument` and replaces any existing a. Other bodies, such as form text
		// or a JSON array, are only kept in `requestBody`.
		if (StringUtils.isNotBlank(this.requestBody) && this.requestBody.startsWith("{")
				&& this.requestBody.endsWith("}")) {
			// 如果流程是Http方式调用，则json字符串自动加入参数列表，
			requestDocument.putAll(JsonUtil.json2doc(this.requestBody));
		}
		this.requestDocument = requestDocument;
		this.requestHeader = requestHeader;
		this.requestMethod = requestMethod;

		this.compensateRuningStatus = isCompensate;
		this.userId = AppContext.getUserId();
		// 设置线程名称
		ETLThreadUtil.setCurrentThreadName("ETL_" + this.transactionId);
		Document returnDoc = new Document();

		int debugLevel = 0;
		// 检查元数据信息,加载流程信息,节点信息
		processNodeConfig = ETLProcessNodeService.getProcessNodeDoc(processId);
		if (processNodeConfig == null) {
			String msg = "提示:流程processId不存在:" + processId;
			LogUtil.info(msg, new Object[] {});
			returnDoc.put("msg", msg);
			returnDoc.put("resultCode", 0);
			return returnDoc;
		}else {
			// Must come after `this.requestBody` is set above, because `initProcessParams` reads
			// it through `getRequestBody()`.
			initProcessParams(indoc);
			
		}
		
		// 读取调试级别,参数中的debugLevel优先于流程配置
		String paramsDebugLevel = Objects.toString(get("debugLevel"), null);
		debugLevel = processNodeConfig.getDebug();

		if (StringUtils.isNotBlank(paramsDebugLevel)) {

			debugLevel = Integer.parseInt(paramsDebugLevel);
		}

		if (debugLevel == 1 || debugLevel == 3) {
			debug = true;
		} else if (debugLevel == 2) {
			debug = true;
			AppContext.setDebug(true);
		}
		// Blanks the model text on the loaded config before it is turned into the first node
		// document by `bean2Doc` below.
		processNodeConfig.setProcessModel("");

		this.processId = processNodeConfig.getProcessId();
		// The default 100000 only holds until this line replaces it with the configured limit.
		maxNodeCount = processNodeConfig.getMaxNodeCount();
		// 判断流程状态

		if (processNodeConfig.getState().equals("0")) {

			// 添加调式信息
			ETLProcessDebugLogUtil.log(this, "调试", "提示:流程("
					+ processNodeConfig.getConfigName() + ")被禁用");
			returnDoc.put("msg", "流程处于禁用状态");
			returnDoc.put("resultCode", 0);
			returnDoc.put("state", false);
			return returnDoc;
		}

		// 检查内存使用率是否超过设置(0-100)
		if (processNodeConfig.getMaxMemoryUseRate() > 0) {
			long currentMemoryUseRate = JvmMonitor.getCurrentMemoryUseRate();
			if (currentMemoryUseRate > processNodeConfig.getMaxMemoryUseRate()) {
				String msg = "超过最大内存使用率(当前" + currentMemoryUseRate + "%>设定值"
						+ processNodeConfig.getMaxMemoryUseRate() + "%)!";
				ETLProcessDebugLogUtil.log(this, "调试", "提示:流程("
						+ processNodeConfig.getConfigName() + ")停止启动," + msg);
				returnDoc.put("msg", msg);
				returnDoc.put("resultCode", 0);
				returnDoc.put("state", false);
				if (!isCompensate) {
					ETLProcessEventUtil.addProcessCompensateEvent(this, 1, 2);
				}
				return returnDoc;
			}
		}

		// Single-step mode comes from debug level 3 or a request parameter singleStep equal to
		// "true". `goToNextStep` is called at once to clear a breakpoint marker left by an earlier
		// run that stopped mid-step.
		if (debugLevel == 3 || (requestDocument != null
				&& DocumentUtil.getString(requestDocument, "singleStep").equals("true"))) {
			setSingleStep(true);
			// 检查下一个单步运行断点标记，防止之前异常中断
			ProcessSingleStepUtil.goToNextStep(this.transactionId);
			ETLProcessDebugLogUtil.log(this, "调试",
					"提示:ETL流程(" + processId + ")处于单步执行状态!");
		}

		// 判断流程允许的最大并发流程数量
		int maxRunProcess = processNodeConfig.getMaxRunProcess();
		// Counts running instances of this process other than this transaction, so a resumed
		// instance does not count against itself. Example: with a limit of 2 and two other
		// instances running, the start is refused and a repeat task event is queued.
		if (maxRunProcess > 0) {

			List<ETLProcessNodeInstanceEntry> processInstances = processInstanceDao
					.listCurrentProcess(this.processId);
			// 排除本事务
			Iterator<ETLProcessNodeInstanceEntry> it = processInstances.iterator();
			while (it.hasNext()) {
				ETLProcessNodeInstanceEntry processNodeInstanceEntry = it.next();
				if (processNodeInstanceEntry.getTransactionId().equals(transactionId)) {
					it.remove();
				}
			}

			// The list holds at least `maxRunProcess` entries, which is positive, so `get(0)` has
			// an instance to name in the message.
			if (processInstances.size() >= maxRunProcess) {
				// 流程已经超过最大设置的并发数量,停止启动处理
				String msg = "ETL流程:" + processInstances.get(0).getpNodeName() + "已超过最大并发流程数量(" + maxRunProcess
						+ "),可在流程属性中调整最大并发数!";
				ETLProcessDebugLogUtil.log(this, "调试", "提示:" + msg);
				returnDoc.put("msg", msg);
				returnDoc.put("resultCode", 0);
				// 将此流程任务导入事件队列
				ETLProcessEventUtil.repeatTaskEvent(this, processNodeConfig);
				return returnDoc;
			}
		}

		// 是否支持事务ETL流程属性的配置参数
		// 0不需要,1需要

		if (processNodeConfig.getProcessTransaction() == 0) {

			processTransactionFlag = 0;
		} else {
			// Any configured value other than 0 requires transaction handling.
			processTransactionFlag = 1;
		}

		// No stored process node for this `processId` and `transactionId` means a new instance. It
		// starts with two node documents in order: the process config converted by `bean2Doc`,
		// then the start node.
		ETLProcessNodeInstanceEntry processInsNode = processInstanceDao.getProcessInsNode(processId, transactionId);
		// 如果是新的流程进行的初始化
		if (processInsNode == null) {
			ETLProcessDebugLogUtil.log(this, "调试", "***********启动一个新流程("
					+ this.transactionId + "),所属应用:" + processNodeConfig.getApplicationId() + ",名称 :"
					+ processNodeConfig.getConfigName() + "********************");
			// 默认先把第一个流程初始化节点加入运行
			Document startNodeDoc = ETLProcessNodeService.getStartNode(processId);
			currentNodeDocList.add(DocumentUtil.bean2Doc(processNodeConfig));
			currentNodeDocList.add(startNodeDoc);

		} else {
			// 继续运行已存在的流程实例(审批、补偿)时,节点统计记入这个流程实例
			this.processInsNode = processInsNode;
			// 已存在的流程实例,未指定节点时加载当前活动的节点
			if (currentNodeDocList.size() == 0) {
				List<ETLProcessNodeInstanceEntry> insNodeList = processInstanceDao
						.listCurrentInsNodes(transactionId);
				if (insNodeList.size() == 0) {
					returnDoc.put("msg", "错误:流程当前没有活动的节点,请确认事务id是否对应了一个已经结束的流程!");
					returnDoc.put("resultCode", 0);
					return returnDoc;
				}
				for (ETLProcessNodeInstanceEntry insNode : insNodeList) {
					String nodeId = insNode.getpNodeId();
					Document nodeModelDoc = ETLProcessNodeService.getNodeDoc(processId, nodeId);
					currentNodeDocList.add(nodeModelDoc);
				}
			}

			ETLProcessDebugLogUtil.log(this, "调试", "运行已存在的流程("
					+ transactionId + "),所属应用:" + processNodeConfig.getApplicationId() + ",流程名称 :"
					+ processNodeConfig.getConfigName());
		}

		// 防止集群环境下，相同任务运行在不同的服务器
		returnDoc = ETLProcessTaskUtil.checkTaskRunServerId(this);
		if (returnDoc != null) {
			return returnDoc;
		}

		if (getDebug()) {
			ETLProcessDebugLogUtil.log(this, "调试",
					"提示:流程初始化成功,事务id为:" + this.transactionId);
		}
		return null;

	}
	
	/**
	 * Copies input values into global variables. With a blank request body, the process test
	 * parameters are used when they look like a JSON object. Each key except `DATAKEY` goes into
	 * global variables only if not already set, and into `indoc` only if absent, so caller values
	 * win. With a non-blank body, every non-`DATAKEY` key of `indoc` overwrites global variables.
	 * Data records under `DATAKEY` are never copied into global variables.
	 */
	private void initProcessParams(Document indoc) {
		String requestBody = getRequestBody().trim();
		
		if(StringUtils.isBlank(requestBody)) {
			requestBody = getProcessNodeConfig().getTestParams();
			if (requestBody.startsWith("{") && requestBody.endsWith("}")) {
				
				// 如果未提交json字符串，则使用测试参数
				Document doc = JsonUtil.json2doc(requestBody);
				// Example: test params {"a":1,"b":2} with a global variable a already set leave a
				// unchanged and add b.
				for(String key:doc.keySet()) {
					if(!key.equals(ETLConstantUtil.DATAKEY)) {
						if(!getGlobalVariable().containsKey(key)) {
							put(key,doc.get(key));
						}
						if(Objects.nonNull(indoc)) {
							if(!indoc.containsKey(key)) {
								indoc.put(key, doc.get(key));
							}
						}else {							
							indoc = new Document();
							indoc.put(key, doc.get(key));
						}
						
					}
				}
				
			}
		}else {
			for(String key:indoc.keySet()) {
				if(!key.equals(ETLConstantUtil.DATAKEY)) {		
					put(key,indoc.get(key));
				}
			}
			
		}
		
	}


	/**
	 * Runs each document in `currentNodeDocList` in order. Synchronous nodes return "0" (fail,
	 * stop), "end" (stop), "2" (wait, stop) or "1" (continue). Routers whose async is not "false"
	 * go to the shared scheduled pool, and all of them are awaited after the loop. An exception
	 * sets resultCode 0, calls `end()` and returns state false. The finally block frees the input,
	 * appends the timing to `resultMsg` and marks rollback on failure.
	 */
	@Override
	public Document executeNodeDrive(Document indoc) {
		if (indoc == null) {
			indoc = new org.bson.Document();
		}
		long startTimeMillis = System.currentTimeMillis(); // 获取开始时间

		Document returnDoc = new Document();
		returnDoc.put("transactionId", transactionId);

		// Starts at "1", so a list holding only null entries ends with no failure flagged.
		String nodeRunResult = "1";
		try {
			// 判断是否已经初始化了流程
			if (StringUtils.isBlank(transactionId)) {
				throw new Exception("流程未初始化,请先执行init()方法再调用本方法!");
			}
			
			List<Future> futures = new ArrayList<>();
			// An async router does not change `nodeRunResult`, so the checks below see the
			// previous node's result. Example: after "1" from the start node, an async router
			// leaves "1" and the loop goes on.
			for (Document curNodeDoc : currentNodeDocList) {
				if(curNodeDoc == null){
					continue;
				}
				String nodeType = curNodeDoc.getString("pNodeType");
				// Example: `pNodeType` "router" selects the bean "etl.drive.router".
				String beanId = "etl.drive." + nodeType;
				IETLBaseNodeDrive nodeDrive = BeanFactory.getBean(beanId);
				// 执行本节点内容
				if (nodeType.equals("router")) {
					// 如果服务节点设置为异步执行则新建线程执行服务节点
					String async = DocumentUtil.getString(curNodeDoc, "async", "false");
					if (async.equals("false")) {
						nodeRunResult = nodeDrive.startNode(this, curNodeDoc, indoc, null, 1, false);
					} else {
						ETLAsynchronousNodeDriveEngine asynchronousNodeDriveEngine = new ETLAsynchronousNodeDriveEngine(
								this, userId, indoc, curNodeDoc, 1);
						// The task runs on the shared pool with this engine and the `userId`
						// captured in `init`.
						Future f = ETLThreadUtil.getScheduledThreadPoolExecutor().submit(asynchronousNodeDriveEngine);
						futures.add(f);
					}

				} else {
					nodeRunResult = nodeDrive.startNode(this, curNodeDoc, indoc, null, 1, false);
				}
				
				if (nodeRunResult.equals("0")) {
					// 运行失败，则直接结束本流程处理
					setResultCode(0);
					break;
				} else if (nodeRunResult.equals("end")) {
					// An earlier node or async branch may already have set 0; "end" then keeps the
					// failure instead of reporting success.
					if (getResultCode() != 0) {
						setResultCode(1);
					}
					break;
				} else if (nodeRunResult.equals("2")) {
					setResultCode(Integer.parseInt("2"));
					// 返回结果为等待状态,例如manualConfirmNode节点
					if (!StringUtils.isNotBlank(getResultMsg())) {
						setResultMsg("waiting");
					}
					break;
				} else if (nodeRunResult.equals("1")) {
					// 如果运行正常，则执行下一个节点运行
				}
			}
			
			// 等待异步任务执行完成
			for (Future f : futures) {
				// A failure in an async node has already set resultCode 0 in its thread; Future.get
				// only waits for it to end.
				f.get();
			}
			
			returnDoc.put("msg", getResultMsg());
			// State false reports that compensation is on and at least one #Assert parameter is
			// "0".
			if (getEngineCompenstateStatus() == 1) {
				returnDoc.put("state", false);
				
			} else {
				returnDoc.put("state", true);
			}
			return returnDoc;
		} catch (Exception e) {
			ExceptionUtil.log(e);
			setResultCode(0);
			resultMsg =e.getMessage();
			returnDoc.put("state", false);
			returnDoc.put("msg", "流程执行出现异常!");
			setResultMsg(e.getMessage());
			resultCode = 0;
			end("流程执行异常");
			return returnDoc;
		} finally {
			// 非子流程调用时清空输入数据，释放内存
			Object parentProcessId = getGlobalVariable().get("parentProcessId");
			// The input is cleared when there is no `parentProcessId` or it names this process. A
			// sub-process called by another process leaves the data for its parent.
			if (parentProcessId == null || parentProcessId.toString().equals(getProcessId())) {
				indoc.clear();
			}

			indoc = null;
			/**
			 * 统计流程执行结果，包括总共运行时长
			 */
			long endTimeMillis = System.currentTimeMillis(); // 获取结束时间
			long totalTime = endTimeMillis - startTimeMillis;
			StringBuilder msg = new StringBuilder();
			// Example: resultMsg "ok", 120 ms and resultCode 1 give "执行结果:ok 共耗时:120毫秒  是否成功=是";
			// resultCode 2 ends with "否(2)". The prior message becomes the prefix.
			msg.append("执行结果:").append(resultMsg).append(" 共耗时:").append(totalTime).append("毫秒  是否成功=")
					.append((resultCode == 1) ? "是" : "否(" + resultCode + ")");
			resultMsg = msg.toString();
			// 如果流程执行失败,则禁止事务提交
			if (resultCode == 0) {
				// Only failed runs set the rollback flag; waiting runs (2) keep their transaction.
				AppContext.setRollBack(true);
			}
			// 检查是否为debug状态下的运行
			if (getDebug()) {
				ETLProcessDebugLogUtil.log(this, "调试", resultMsg);
			}
			// Runs in finally, so both the normal and the exception return carry resultCode.
			// `returnDoc` is the same object already chosen for return, so this put still reaches
			// the caller.
			returnDoc.put("resultCode", getResultCode());

		}
	}

	/**
	 * Saves the outcome on the stored process instance node and releases the run's caches. After
	 * `end()` the process drive's `endNode` finishes the instance. Otherwise resultCode 0 closes
	 * the instance with an end time, and 2 records the approvers and leaves it open. Code 1
	 * changes only in-memory fields here, and any other code throws and is logged.
	 */
	@Override
	public void endExecution() {
		ETLThreadUtil.setCurrentThreadName("ETL_END");
		ETLProcessNodeInstanceEntry processInsNode = null;
		try {
			// 获取流程实例
			processInsNode = getProcessInstanceDao().getProcessInsNode(getTransactionId());
			if (processInsNode == null) {
				// Returning inside try still runs the finally block, so cleanup happens even
				// without a stored instance.
				return;
			} else {
				// 如果运行结束
				if (getRunEndProcessFlag()) {
					// 运行流程的结束节点
					IETLBaseNodeDrive processNodeDrive = BeanFactory.getBean("etl.drive.process");
					processNodeDrive.endNode(this, null, processInsNode, null, null, 1, false);
				} else {
					processInsNode.setCompensateFlag(0);
					processInsNode.setResultCode(getResultCode());
					processInsNode.setEndExecutionFlag(1);

					if (getResultCode() == 0) {
						processInsNode.setEndTime(DateTimeUtil.getNow());
						processInsNode.setCurrentStatus("end");
						// 计算到节点结束，总共耗时
						ETLProcessInsNodeUtil.getProcessTotalCount(this, processInsNode);
						getProcessInstanceDao().saveInsNodes(processInsNode);
					} else if (getResultCode() == Integer.parseInt("2")) {
						// 记录审批的用户id
						String approverUserIds = getProcessInstanceDao().getApproverUserIds(getTransactionId());
						processInsNode.setApproverUserIds(approverUserIds);
						// `approverFlag` is 1 only when approvers exist; an empty list stores 0.
						if (StringUtils.isNotBlank(approverUserIds)) {
							processInsNode.setApproverFlag(1);
						} else {
							processInsNode.setApproverFlag(0);
						}
						// 计算到节点结束，总共耗时
						ETLProcessInsNodeUtil.getProcessTotalCount(this, processInsNode);
						getProcessInstanceDao().saveInsNodes(processInsNode);
					} else if (getResultCode() != Integer.parseInt("1")) {
						throw new Exception("流程返回了未知的运行状态resultcode=" + getResultCode());

					}
				}
			}

		} catch (Exception e) {
			ExceptionUtil.log(e);
		} finally {

			// 流程运行结束后，如果不存在线程分支，则清空所有流程缓存，如果还存在分支，则分支的子流程继续执行
			if (getAllRunThreadIds().keySet().size() == 1) {
			
				if (getResultCode() != Integer.parseInt("2")) {
					if (getSingleStep()) {
						// 清理单步执行参数信息
						ProcessSingleStepUtil.removeSingleStepRunData(transactionId);
					}
					// 如果流程运行结束并且后续没有流程等待运行，则调用等待补偿流程任务结束事件
					ETLProcessEventUtil.callProcessCompensateEvent(this);
					// 启动调用完成事件
					ETLProcessEventUtil.callProcessEvent(this, processInsNode);
					// 运行下一个流程
					ETLProcessEventUtil.runDependentProcessEvent(this, processInsNode);	
				}	
				// 删除内存流数据
				EngineMemroyStreamCacheUtil.removeIndocMemroy(this);
				ETLTransactionNodeDataCacheService.removeNodeCacheData(transactionId);
				JvmMonitor.SystemGCForCurrentServer();
			}	
		}
	}

	/**
	 * 发现下一个节点并执行
	 * 
	 * @param modelNodeDoc
	 * @param curRouterInsNode
	 * @param indoc
	 * @param assertFlag
	 * @throws Exception
	 */
	@Override
	public String goToNextNode(Document modelNodeDoc, ETLProcessNodeInstanceEntry curRouterInsNode, Document indoc,
			int assertFlag) throws Exception {
		// 执行下一个节点
		String processId = getProcessId();
		// 根据targetId执行下一个节点
		Document targetNodeDoc = ETLProcessNodeService.getNodeDoc(processId, modelNodeDoc.getString("targetId"));
		// `modelNodeDoc` is a route line whose `targetId` names the next node. The line itself is
		// passed as the fourth argument of `startNode`, and the target drive's result is returned
		// unchanged.
		if (targetNodeDoc == null) {
			throw new Exception("路由线节点:" + modelNodeDoc.getString("pNodeId") + "的目标节点:" + modelNodeDoc.getString("targetId")
					+ "不存在!");
		}

		// 找到节点的处理节点
		IETLBaseNodeDrive nodeDrive = BeanFactory.getBean("etl.drive." + targetNodeDoc.getString("pNodeType"));
		// A `pNodeType` without a registered drive bean stops the walk with an exception.
		if (nodeDrive == null) {
			throw new Exception("节点:" + targetNodeDoc.getString("pNodeType") + "的驱动逻辑不存在!");
		}
		return nodeDrive.startNode(this, targetNodeDoc, indoc, modelNodeDoc, assertFlag, false);
	}

	/**
	 * 执行下一个路由
	 * 
	 * @param modelNodeDoc
	 * @param curInsNode
	 * @param indoc
	 * @param routerDocs
	 * @param assertFlag
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String goToNextRouter(Document modelNodeDoc, ETLProcessNodeInstanceEntry curInsNode, Document indoc,
			List<Document> routerDocs, int assertFlag) throws Exception {
		// 如果是单节点运行,则直接返回成功
		if (get(ETLConstantUtil.P_RUN_SINGLENODEFLAG) != null && (boolean) get(ETLConstantUtil.P_RUN_SINGLENODEFLAG)) {
			// The single-node flag set by `compensate` stops the walk after the rerun node,
			// reporting success.
			return "1";
		}

		// Callers can pass a precomputed router list; otherwise routers are chosen from the model
		// using `indoc` and `assertFlag`.
		if (routerDocs == null) {
			routerDocs = ETLProcessNodeService.listNextRouterNodes(this, modelNodeDoc, indoc, assertFlag);
		}

		if (routerDocs.size() > 0) {
			for (Document routerDoc : routerDocs) {
				// All router ids are queued before any of them runs, so drives reached through the
				// first router already see the sibling routers in `getRuningNodeIdQueue()`.
				getRuningNodeIdQueue().add(routerDoc.getString("pNodeId"));
			}
			return executeRouterDoc(modelNodeDoc, routerDocs, indoc, assertFlag);
		}
		return "1";

	}

	/**
	 * 执行路由节点
	 * 
	 * @param modelNodeDoc
	 * @param routerDocs
	 * @param indoc
	 * @param assertFlag
	 * @return
	 * @throws Exception
	 */
	private String executeRouterDoc(Document modelNodeDoc, List<Document> routerDocs, Document indoc, int assertFlag)
			throws Exception {
		// Runs the routers in list order. With copyData "1", each router gets its own copy of the
		// input and the original is cleared after the loop; otherwise all routers share one
		// document. A synchronous router returning anything but "1" stops the loop and returns
		// that result at once, without waiting for async routers already submitted. Example: with
		// routers sync, async and sync all returning "1", the second is submitted, the third runs,
		// and then the method waits and returns "1".
		org.bson.Document newInDoc;
		// 是否拷贝indoc参数
		String copyData = DocumentUtil.getString(modelNodeDoc, "copyData", "0");
		List<Future> futures = new ArrayList<>();
		for (Document routerDoc : routerDocs) {
			// 是否为异步执行
			String async = DocumentUtil.getString(routerDoc, "async", "false");
			if (copyData.equals("1")) {
				newInDoc = copyIndocData(indoc);
			} else {
				newInDoc = indoc;
			}
			if (async.equals("false")) {
				// 执行同步路由线
				IETLBaseNodeDrive nodeDrive = BeanFactory.getBean("etl.drive." + routerDoc.getString("pNodeType"));
				String result = nodeDrive.startNode(this, routerDoc, newInDoc, null, assertFlag, false);
				if (!result.equals("1")) {
					// 如果是非正常状态，则直接返回给上级处理
					return result;
				}
			} else {
				// 异步线程执行
				ETLAsynchronousNodeDriveEngine asynchronousNodeDriveEngine = new ETLAsynchronousNodeDriveEngine(this,
						userId, newInDoc, routerDoc, assertFlag);
				Future future = ETLThreadUtil.getScheduledThreadPoolExecutor().submit(asynchronousNodeDriveEngine);
				futures.add(future);

			}
		}
		if (copyData.equals("1")) {
			// 直接删除原有流数据
			indoc.clear();
		}
		for (Future f : futures) {
			f.get();
		}

		return "1";
	}

	/**
	 * Builds a new top-level document with the same non-data keys, whose values are shared. Each
	 * data record becomes a new document with the same keys, copied one level deep. Example: data
	 * [{a:1}] becomes a new list holding a new {a:1}, so adding keys to a copied record leaves the
	 * original record unchanged.
	 */
	private Document copyIndocData(Document indoc) {
		org.bson.Document copyDoc = new org.bson.Document();

		// 拷贝非流数据参数
		for (String key : indoc.keySet()) {
			if (!key.equals(ETLConstantUtil.DATAKEY)) {
				copyDoc.put(key, indoc.get(key));
			}
		}
		List<Document> copyDocs = new ArrayList<>();
		// 拷贝流数据
		List<Document> dataDocs = getData(indoc);
		for (Document dataDoc : dataDocs) {
			org.bson.Document copyDataDoc = new org.bson.Document();
			for (String key : dataDoc.keySet()) {
				copyDataDoc.put(key, dataDoc.get(key));
			}
			copyDocs.add(copyDataDoc);
		}
		copyDoc.put(ETLConstantUtil.DATAKEY, copyDocs);
		return copyDoc;
	}

	@Override
	public boolean isNewProcess(String transactionId) throws Exception {
		// A blank id always counts as new, without a lookup.
		if (StringUtils.isBlank(transactionId)) {
			return true;
		}
		// Reassigns the static DAO, which is shared by every engine instance.
		processInstanceDao = BeanFactory.getBean(IETLProcessInstanceDao.class);
		ETLProcessNodeInstanceEntry processInsNode = processInstanceDao.getProcessInsNode(getProcessId(),
				transactionId);
		if (processInsNode == null) {
			return true;
		}
		return false;
	}

	@Override
	public void end(String debugMsg) {
		// Marks every current instance node of the transaction as ended and sets
		// `runEndProcessFlag`, which makes `endExecution` hand the finish to the process drive.
		// Errors are logged, not thrown, so a failing DAO still lets `executeNodeDrive` return.
		try {
			setRunEndProcessFlag(true);
			// 结束流程，将所有已经运行到当前的节点全部结束掉
			List<ETLProcessNodeInstanceEntry> currentInsNodes = processInstanceDao.listCurrentInsNodes(transactionId);
			for (ETLProcessNodeInstanceEntry currentInsNode : currentInsNodes) {
				currentInsNode.setCurrentStatus("end");
				processInstanceDao.saveInsNodes(currentInsNode);
			}

			ETLProcessDebugLogUtil.log(this, "调试",
					"提示:*********************(" + getProcessNodeConfig().getConfigName() + ")" + debugMsg
							+ "*****************************");
		} catch (Exception e) {
			ExceptionUtil.log(e);
		}

	}

	/**
	 * 判断流程是否需要进入补偿运行状态
	 * 
	 * @return
	 */
	@Override
	public int getEngineCompenstateStatus() {
		// 0表示不启用补偿功能,1表示补偿状态运行中
		if (getProcessNodeConfig().getCompensateFlag() == 0) {
			// Compensation is off when the process config flag is 0, whatever the assert results.
			return 0;
		}
		// 判断流程上下文变量中所有*#Assert的内容,只要有一个为0则为补偿status
		ConcurrentHashMap<String, String> processParams = getProcessParams();
		// Keys written by `addNodeAssertResult`, including the "_1_#Assert" variants, all end with
		// #Assert. Example: {"n1#Assert":"1","n2#Assert":"0"} gives 1.
		for (String key : processParams.keySet()) {
			if (key.endsWith("#Assert")) {
				String assertValue = processParams.get(key);
				if (assertValue.equals("0")) {
					return 1;
				}
			}
		}
		return 0;

	}

	/**
	 * 改变流程补偿的状态,补偿次数达到补偿规则的数量时结束补偿
	 * 
	 * @throws Exception
	 */
	@Override
	public void changeProcessCompensateStatus() throws Exception {

		// Each call counts one compensate run. The rule is a comma list whose length is the number
		// of runs allowed. Example: rule "5,10,30" has three entries, so the third call reaches 3
		// >= 3 and ends the instance as a failed compensation. Earlier calls only update the count
		// and time.
		ETLProcessNodeInstanceEntry processInsNode = getProcessInstanceDao().getProcessInsNode(getTransactionId());
		int runCount = processInsNode.getCompensateRunCount() + 1;
		processInsNode.setLastCompensateTime(DateTimeUtil.getNow());
		processInsNode.setCompensateRunCount(runCount);
		// 判断已运行的补偿次数是否达到补偿规则的数量
		if (runCount >= processInsNode.getCompensateRule().split(",").length) {
			// 补偿次数已运行完毕,设置为结束补偿
			processInsNode.setCompensateFlag(0);
			// 补偿失败,流程结束
			processInsNode.setCompensateResultStatus(0);
			processInsNode.setResultCode(0);
			processInsNode.setCurrentStatus("end");
		}
		getProcessInstanceDao().saveInsNodes(processInsNode);
	}

	public IETLProcessInstanceDao getProcessInstanceDao() {
		return processInstanceDao;
	}

	public IETLProcessNodeHistoryDao getProcessNodeHistoryDao() {
		return processNodeHistoryDao;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public List<Document> getCurrentNodeDocList() {
		return currentNodeDocList;
	}

	/**
	 * `executeNodeDrive` runs this list, and `init` keeps a non-empty list instead of loading the
	 * active nodes.
	 */
	public void setCurrentNodeDocList(List<Document> currentNodeDocList) {
		this.currentNodeDocList = currentNodeDocList;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public P_ETLProcessModelConfig getProcessNodeConfig() {
		return processNodeConfig;
	}

	public void setProcessNodeConfig(P_ETLProcessModelConfig processNodeConfig) {
		this.processNodeConfig = processNodeConfig;
	}

	public int getRunNodeCount() {
		return runNodeCount;
	}

	public void setRunNodeCount(int runNodeCount) {
		this.runNodeCount = runNodeCount;
	}

	public int getMaxNodeCount() {
		return maxNodeCount;
	}

	public void setMaxNodeCount(int maxNodeCount) {
		this.maxNodeCount = maxNodeCount;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public ConcurrentHashMap<String, String> getProcessParams() {
		return processParams;
	}

	/**
	 * Reads process parameters, the string map that holds node status and assert results, which is
	 * separate from the global variables used by `get`.
	 */
	public String getProcessParam(String paramId) {
		return processParams.get(paramId);

	}

	/**
	 * 获取节点运行的状态
	 * 
	 * @param nodeId
	 * @return
	 */
	public String getStatusCode(String nodeId) {
		// Node status is stored under "<nodeId>#StatusCode"; a missing or blank value is reported
		// as "0".
		String cacheKey = nodeId + "#StatusCode";
		String status = processParams.get(cacheKey);
		if (StringUtils.isBlank(status)) {
			status = "0";
		}
		return status;
	}

	public String getAssert(String nodeId) {
		// A node with no recorded assert result counts as passed ("1").
		String cacheKey = nodeId + "#Assert";
		String assertFlag = processParams.get(cacheKey);
		if (StringUtils.isBlank(assertFlag)) {
			assertFlag = "1";
		}
		return assertFlag;
	}

	public String getNotAssert(String nodeId) {
		String assertFlag = getAssert(nodeId);
		// Any value other than "1" is treated as failed, so the inverse is "1".
		if (assertFlag.equals("1")) {
			return "0";
		} else {
			return "1";
		}
	}

	public void addProcessParam(String paramId, String paramValue) {
		processParams.put(paramId, paramValue);
	}

	public List<File> getFiles() {
		return files;
	}

	public void setFiles(List<File> files) {
		this.files = files;
	}

	public int getResultCode() {
		return resultCode;
	}

	/**
	 * `endExecution` handles 0, 1 and 2; any other value makes it throw and log.
	 */
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public ConcurrentHashMap<String, String> getThreadBranch() {
		return threadBranch;
	}

	/**
	 * Maps a thread id to the node id its branch started from.
	 */
	public void addThreadBranch(String threadId, String nodeId) {
		this.threadBranch.put(threadId, nodeId);
	}

	public ConcurrentHashMap<String, Integer> getGatewayBranch() {
		return gatewayBranch;
	}

	public void addGatewayBranch(String gatewayNodeId, int branchNum) {
		gatewayBranch.put(gatewayNodeId, branchNum);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Document getRequestDocument() {
		// Created on first read, so `getRequestParam` always has a document to query.
		if (requestDocument == null) {
			requestDocument = new Document();
		}
		return requestDocument;

	}

	public void setRequestDocument(Document requestDocument) {
		this.requestDocument = requestDocument;
	}

	public String getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	public HashMap<String, String> getRequestHeader() {
		return requestHeader;
	}

	public void setRequestHeader(HashMap<String, String> requestHeader) {
		this.requestHeader = requestHeader;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	@Override
	public String getRequestParam(String paramId) {
		return DocumentUtil.getString(getRequestDocument(), paramId);
	}

	@Override
	public String getRequestHeader(String headerId) {
		return getRequestHeader().get(headerId);
	}

	@Override
	public boolean getRunEndProcessFlag() {
		return runEndProcessFlag;
	}

	@Override
	public void setRunEndProcessFlag(boolean runEndProcessFlag) {
		this.runEndProcessFlag = runEndProcessFlag;
	}

	@Override
	public boolean getCompensateRuningStatus() {
		return compensateRuningStatus;
	}

	@Override
	public void setCompensateRuningStatus(boolean compensateRuningStatus) {
		this.compensateRuningStatus = compensateRuningStatus;
	}

	@Override
	public int getProcessTransactionFlag() {
		return processTransactionFlag;
	}

	@Override
	public void setProcessTransactionFlag(int processTransactionFlag) {
		this.processTransactionFlag = processTransactionFlag;
	}

	@Override
	public List<String> getRuningNodeIdQueue() {
		return runingNodeIdQueue;
	}

	public String getLastStartTime() throws Exception {
		// The last-run record under node id "process" describes the whole process; the overloads
		// below read per-node records. The DAO bean is looked up on each call.
		IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao = BeanFactory
				.getBean(IETLProcessNodeLastRunTimeDao.class);
		ETLProcessNodeLastRunTimeEntry processNodeLastRunTimeEntry = processNodeLastRunTimeDao.get(getProcessId(),
				"process");
		return processNodeLastRunTimeEntry.getLastStartTime();
	}

	public String getLastEndTime() throws Exception {
		IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao = BeanFactory
				.getBean(IETLProcessNodeLastRunTimeDao.class);
		ETLProcessNodeLastRunTimeEntry processNodeLastRunTimeEntry = processNodeLastRunTimeDao.get(getProcessId(),
				"process");
		return processNodeLastRunTimeEntry.getLastEndTime();
	}

	public String getLastStartTime(Document modelNodeDoc) throws Exception {
		IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao = BeanFactory
				.getBean(IETLProcessNodeLastRunTimeDao.class);
		ETLProcessNodeLastRunTimeEntry processNodeLastRunTimeEntry = processNodeLastRunTimeDao.get(modelNodeDoc);
		return processNodeLastRunTimeEntry.getLastStartTime();
	}

	public String getLastEndTime(Document modelNodeDoc) throws Exception {
		IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao = BeanFactory
				.getBean(IETLProcessNodeLastRunTimeDao.class);
		ETLProcessNodeLastRunTimeEntry processNodeLastRunTimeEntry = processNodeLastRunTimeDao.get(modelNodeDoc);
		return processNodeLastRunTimeEntry.getLastEndTime();
	}

	public String getLastEndTime(String processId, String nodeId) throws Exception {
		IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao = BeanFactory
				.getBean(IETLProcessNodeLastRunTimeDao.class);
		ETLProcessNodeLastRunTimeEntry processNodeLastRunTimeEntry = processNodeLastRunTimeDao.get(processId, nodeId);
		return processNodeLastRunTimeEntry.getLastEndTime();
	}

	public String getLastSuccessEndTime() throws Exception {
		IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao = BeanFactory
				.getBean(IETLProcessNodeLastRunTimeDao.class);
		ETLProcessNodeLastRunTimeEntry processNodeLastRunTimeEntry = processNodeLastRunTimeDao.get(getProcessId(),
				"process");
		return processNodeLastRunTimeEntry.getLastSuccessEndTime();
	}

	public String getLastSuccessStartTime() throws Exception {
		IETLProcessNodeLastRunTimeDao processNodeLastRunTimeDao = BeanFactory
				.getBean(IETLProcessNodeLastRunTimeDao.class);
		ETLProcessNodeLastRunTimeEntry processNodeLastRunTimeEntry = processNodeLastRunTimeDao.get(getProcessId(),
				"process");
		return processNodeLastRunTimeEntry.getLastSuccessStartTime();
	}

	public Set<String> getEndNodeIds() {
		// Returns a new set that merges the in-memory end ids with the ids of instance nodes
		// stored as ended under any type ("*"). If the lookup fails, only the in-memory ids are
		// returned. Changing the result does not affect the engine.
		Set<String> copySet = new HashSet<>();
		copySet.addAll(endNodeIds);
		// 查询目前数据库的流程任务状态
		try {
			List<ETLProcessNodeInstanceEntry> allEndInsNode = getProcessInstanceDao()
					.listInsNodesByStatus(transactionId, "*", "end");
			for (ETLProcessNodeInstanceEntry insNode : allEndInsNode) {
				copySet.add(insNode.getpNodeId());
			}
		} catch (Exception e) {
			ExceptionUtil.log(e);
		}
		return copySet;
	}

	public void addEndNodeIds(String nodeId) {
		endNodeIds.add(nodeId);
	}

	public int getNodeAlreadyRunCount(String nodeId) throws Exception {
		// Counts history rows for this node in this transaction, that is, how many times it has
		// already run.
		return getProcessNodeHistoryDao().getCount(getTransactionId(), nodeId);
	}

	@Override
	public void addNodeAssertResult(String nodeId, String resultFlag) {
		// The first result is stored under "<nodeId>#Assert". A later, different result goes to
		// "<nodeId>_1_#Assert" and leaves the first in place, while an equal result overwrites it.
		// Example: n1 gives "1", then "0", producing n1#Assert=1 and n1_1_#Assert=0, so
		// `getEngineCompenstateStatus` still finds a 0.
		String key = nodeId + "#Assert";
		String value = processParams.get(key);
		if (StringUtils.isNotBlank(value) && !value.equals(resultFlag)) {
			key = nodeId + "_1_#Assert";
			addProcessParam(key, resultFlag);
		} else {
			addProcessParam(key, resultFlag);
		}
	}

	@Override
	public long getDataTotalCount(Document indoc) {
		// Returns 0 for a null input, a missing data key or a non-list value.
		if (indoc == null || !indoc.containsKey(ETLConstantUtil.DATAKEY)
				|| !(indoc.get(ETLConstantUtil.DATAKEY) instanceof List)) {
			return 0;
		} else {
			return indoc.getList(ETLConstantUtil.DATAKEY, Document.class).size();
		}
	}

	@Override
	public List<Document> getData(Document indoc) {
		// `indoc` must not be null here. A missing or non-list data entry yields a new empty list.
		if (!indoc.containsKey(ETLConstantUtil.DATAKEY)
				|| !(indoc.get(ETLConstantUtil.DATAKEY) instanceof List)) {
			return new ArrayList<>();
		} else {
			return indoc.getList(ETLConstantUtil.DATAKEY, Document.class);
		}
	}

	@Override
	public Object get(String variableId) {
		return globalVariable.get(variableId);
	}

	@Override
	public void put(String variableId, Object value) {
		globalVariable.put(variableId, value);
	}

	@Override
	public int getCommitCount() {
		return commitCount;
	}

	@Override
	public void setCommitCount(int commitCount) {
		this.commitCount = commitCount;
	}

	public ConcurrentHashMap<String, Object> getGlobalVariable() {
		return globalVariable;
	}

	public boolean getSingleStep() {
		return singleStep;
	}

	public void setSingleStep(boolean singleStep) {
		this.singleStep = singleStep;
	}

	public String getDataEndFlag(Document indoc) {
		// The lookup order is the input document, then the global variable, then "0". Example:
		// indoc without the flag and the global set to "1" gives "1".
		String endFlag = DocumentUtil.getString(indoc, ETLConstantUtil.P_ENDFLAG);
		if (StringUtils.isBlank(endFlag)) {
			endFlag = (String) get(ETLConstantUtil.P_ENDFLAG);
		}
		if (StringUtils.isBlank(endFlag)) {
			endFlag = "0";
		}
		return endFlag;
	}

	public void setDataEndFlag(Document indoc) {
		
		// Sets the flag in both places, so `getDataEndFlag` reports "1" even for an input document
		// that lacks the key.
		put(ETLConstantUtil.P_ENDFLAG, "1");
		indoc.put(ETLConstantUtil.P_ENDFLAG, "1");
	}

	public void cancelDataEndFlag(Document indoc) {
		
		// Removes the flag from both places; otherwise the global variable would still report "1"
		// through `getDataEndFlag`.
		this.getGlobalVariable().remove(ETLConstantUtil.P_ENDFLAG);
		indoc.remove(ETLConstantUtil.P_ENDFLAG);
	}

	public Document getCompensateIndoc() {
		return compensateIndoc;
	}

	public void setCompensateIndoc(Document compensateIndoc) {
		this.compensateIndoc = compensateIndoc;
	}

	@Override
	public void addApiResultData(String key, Object value) {
		// Collects API result values into one document kept in global variables under
		// `RESULT_DATA`. The first call creates it, and later calls add keys or replace values.
		Document resultDoc = (Document) get(ETLConstantUtil.RESULT_DATA);
		if(resultDoc == null) {
			org.bson.Document rdoc = new org.bson.Document();
			rdoc.put(key, value);
			put(ETLConstantUtil.RESULT_DATA,rdoc);
		}else {
			resultDoc.put(key, value);
		}
	
		
	}

	@Override
	public ConcurrentHashMap<String, String> getAllRunThreadIds() {
		return allRunThreadIds;
	}

	@Override
	public void setAllRunThreadIds(ConcurrentHashMap<String, String> allRunThreadIds) {
		// `endExecution` cleans up only when this map holds exactly one id, so a replacement map
		// changes when that cleanup happens.
		this.allRunThreadIds = allRunThreadIds;
	}

	@Override
	public ETLProcessTaskQueueEntry getProcessTaskQueueEntry() {
		return processTaskQueueEntry;
	}

	@Override
	public void setProcessTaskQueueEntry(ETLProcessTaskQueueEntry processTaskQueueEntry) {
		this.processTaskQueueEntry = processTaskQueueEntry;
	}

	@Override
	public void clearData(Document indoc) {
		// Removes the data records, the end flag and the source metadata keys; all other
		// parameters in the input stay.
		indoc.remove(ETLConstantUtil.DATAKEY);
		indoc.remove(ETLConstantUtil.P_ENDFLAG);
		indoc.remove(ETLConstantUtil.SOURCE_NODEID);
		indoc.remove(ETLConstantUtil.SOURCE_TOTALCOUNT);
		indoc.remove(ETLConstantUtil.SOURCE_TAG_ID);
		indoc.remove(ETLConstantUtil.SOURCE_DATASOURCEID);
		indoc.remove(ETLConstantUtil.SOURCE_TABLENAME);
		indoc.remove(ETLConstantUtil.SOURCE_TABLENAME);
	
		
	}

	@Override
	public int getRunProcessSource() {
		return runProcessSource;
	}

	@Override
	public void setRunProcessSource(int runProcessSource) {
		this.runProcessSource = runProcessSource;
	}

	@Override
	public ETLProcessNodeInstanceEntry getProcessInsNode() {
		return processInsNode;
	}

	@Override
	public void setProcessInsNode(ETLProcessNodeInstanceEntry processInsNode) {
		this.processInsNode = processInsNode;
	}


}
