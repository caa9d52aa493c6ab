/*
 * Manages ETL process definitions over REST under /rest/etl/process: manual and compensating runs
 * through the process engine, scheduled start and stop through the scheduler starter, copying,
 * saving the config and its flow-chart model, validating the chart, locking, deleting, exporting,
 * listing and test parameters. A process config record is found by processId, by document id or by
 * configId. Its node and router records share one node collection, keyed by processId plus
 * pNodeId. The chart JSON lists nodes in nodeDataArray (id in "key") and links in linkDataArray
 * (id in "routerId"). Saving the model deletes stored records that are no longer drawn and then
 * inserts default records for new ones, so stored records follow the chart.
 */
package cn.dornetec.etl.process.pmodel.controller;

import cn.dornetec.etl.application.dao.IETLApplicationConfigDao;
import cn.dornetec.etl.application.model.P_ETLApplicationConfigEntry;
import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.process.engine.utils.ETLProcessEngineUtil;
import cn.dornetec.etl.process.monitor.enums.RunProcessEnum;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessNodeDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.etl.process.pmodel.service.ETLProcessNodeService;
import cn.dornetec.etl.scheduler.ETLProcessEngineDispatcher;
import cn.dornetec.etl.scheduler.ETLSchedulerTaskStarter;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.context.SystemModulesUtil;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.org.service.PersonUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerStrategyDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerStrategyEntry;
import cn.dornetec.framework.scheduler.model.P_SchedulerTaskConfigEntry;
import cn.dornetec.framework.scheduler.service.SchedulerContext;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.quartz.CronExpression;

/**
 * The DAO fields below are never assigned in this class; the bean is declared autowired, and every
 * endpoint needs them set before it runs.
 */
@BeanConfig(appId = "etl",beanId = "ETLProcessModelConfigRest",beanName = "ETL流程管理服务",beanType = "Controller",singleton = true,hotMode = true, autowired = true)
@RestConfig(url = "/rest/etl/process")
public class ETLProcessModelConfigRest {
	/**
	 * Holds one document per node or router, tied to its process by processId and identified
	 * within it by pNodeId.
	 */
	private IETLProcessNodeDao processNodeDao;
	/**
	 * Process config records; lookups go by processId, by document id or by the user-visible
	 * configId.
	 */
	private IETLProcessModelConfigDao processModelConfigDao;
	/**
	 * Scheduler strategies; a process's expression field holds a strategy ruleId, not a cron
	 * string.
	 */
	private ISchedulerStrategyDao schedulerStrategyDao;
	/**
	 * APIs bound to a process, used to move their appId when the application changes and to count
	 * services per process.
	 */
	private IActionUrlConfigDao apiDao;
	/**
	 * Application configs, used by listByPage to check that an application exists and that the
	 * current user may design it.
	 */
	private IETLApplicationConfigDao dao;

	/**
	 * Builds one input document from the request body and the request context, marks the run as
	 * manual, and returns the engine's result document as JSON.
	 */
	@RestConfig(configName = "根据id手工运行编排流程",method = "POST",url = "/run")
	@Params({
			@Param(id = "processId",name = "流程Id",required = true),
			@Param(id = "transactionId",name = "流程事务Id",required = false)
	})
	public DocAndView startProcess(String processId,String transactionId) throws Exception {
		P_ETLProcessModelConfig processModelConfig = processModelConfigDao.getByProcessId(processId);
		if(processModelConfig==null){
			return ViewUtil.getErrorView("processId不存在:"+processId);
		}
		IETLBaseProcessEngine processEngine = ETLProcessEngineUtil.getProcessEngine();
		String requestBody = AppContext.getRequestBody().trim();
		Document indoc = new Document();
		if(StringUtils.isNotBlank(requestBody)) {
			// Only the first and last characters are checked, so a JSON array body such as "[1,2]"
			// is passed through as raw text; a body "a=1" becomes {DATAKEY: [{responseBody:
			// "a=1"}]}.
			if(requestBody.startsWith("{")&&requestBody.endsWith("}")) {
				indoc = JsonUtil.json2doc(requestBody);
			}else {
				List<Document> dataDocs = new ArrayList<>();
				Document dataDoc = new Document();
				dataDoc.put("responseBody", requestBody);
				dataDocs.add(dataDoc);
				indoc.put(ETLConstantUtil.DATAKEY, dataDocs);
			}
		}
		// Merged after the body, so any context key replaces a same-named key taken from a JSON
		// body.
		indoc.putAll(RequestUtil.getContextDocument());
		// The run source must be set on the engine before run is called.
		processEngine.setRunProcessSource(RunProcessEnum.MANUAL.getType());
		Document returnDoc = processEngine.run(processId, transactionId, indoc,null);
		return ViewUtil.getJsonView(returnDoc);
	}
	/**
	 * Reruns a process from the given node inside an existing transaction instead of starting a
	 * new one.
	 */
	@RestConfig(configName = "重跑指定的流程节点",method = "POST",url = "/compensate")
	@Params({
			@Param(id = "processId",name = "流程Id",required = true),
			@Param(id = "transactionId",name = "流程事务Id",required = true),
			@Param(id = "compensateNodeId",name = "要补偿运行的节点",required = true),
			@Param(id = "singleNodeFlag",name = "Y表示只跑当前节点",required = true,defaultValue = "N")
	})
	public DocAndView compensateProcess(String processId,String transactionId,String compensateNodeId,String singleNodeFlag) throws Exception {
		IETLBaseProcessEngine processEngine = ETLProcessEngineUtil.getProcessEngine();
		// Only the exact string "Y" selects single-node mode; "y", "N" or any other value reruns
		// from the node onward. The parameter defaults to "N" when absent.
		Document returnDoc = processEngine.compensate(processId, transactionId,compensateNodeId,null,singleNodeFlag.equals("Y"));
		return ViewUtil.getJsonView(returnDoc);
	}
	/**
	 * Requires an existing config with a non-blank strategy rule id, then hands the config to the
	 * scheduler starter and maps its integer result code to a message.
	 */
	@RestConfig(configName = "根据processId对ETL流程进行定时任务启动",method = "POST",url = "/start")
	@Params({
			@Param(id = "processId",name = "唯一流程processId",required = true)
	})
	public DocAndView startRule(String processId) throws Exception {
		P_ETLProcessModelConfig processModelConfig = processModelConfigDao.getByProcessId(processId);
		if(processModelConfig==null){
			return ViewUtil.getErrorView("processId不存在:"+processId);
		}
		if(StringUtils.isBlank(processModelConfig.getExpression())){
			return ViewUtil.getErrorView("启动失败,当前流程没有选择定时策略!");
		}
		// The starter is invoked by class and method name, and its result is cast to Integer; the
		// code comparisons below unbox it.
		Integer i = (Integer)BeanEngine.call(ETLSchedulerTaskStarter.class, "startProcessScheduler", new Object[]{processModelConfig});
		if(i==1) {
			return ViewUtil.getSuccessView("成功启动流程调度服务!");
		}
		else if(i==2){
			return ViewUtil.getErrorView("启动失败,定时表达式不能为空!");
		}
		else if(i==3){
			return ViewUtil.getErrorView("启动失败,因为流程已经在运行中了!");
		}
		else if(i==11){
			return ViewUtil.getErrorView("启动失败,流程没有指定调度策略!");
		}
		else if(i==12){
			return ViewUtil.getErrorView("启动失败,流程绑定的定时调度策略状态为未启用!");
		}
		else if(i==15){
			return ViewUtil.getErrorView("启动失败,流程所属应用不在本服务器运行范围中!");
		}
		// Any code not handled above, including ones the starter may add later, falls into this
		// generic failure message.
		return ViewUtil.getErrorView("启动失败,流程被禁用或者不是自动调度模式!");
	}

	/**
	 * Accepts a comma-separated list of processIds and counts only those whose scheduler stop call
	 * returns true; "a,b" with only a stopped reports (1).
	 */
	@RestConfig(configName = "根据id手工停止ETL流程的调度",method = "POST",url = "/stop")
	@Params({
			@Param(id = "processId",name = "唯一processId(多个用逗号分隔)",required = true)
	})
	public DocAndView stopRule(String processId) throws Exception {
		int i=0;
		String[] processIdArray = processId.split(",");
		for(String processIdItem:processIdArray) {
			P_ETLProcessModelConfig processModelConfig = processModelConfigDao.getByProcessId(processIdItem);
			boolean rs = (boolean) BeanEngine.call(ETLSchedulerTaskStarter.class,"stopProcessScheduler",new Object[]{processModelConfig});
			if(rs) {
				i++;
				// State "0" is saved only for processes that were actually stopped, so listByPage
				// no longer treats them as scheduled state "1".
				processModelConfig.setState("0");
				processModelConfigDao.save(processModelConfig);
			}
		}
		return ViewUtil.getSuccessView("成功停止("+i+")个流程的调度");
	}
	/**
	 * Reuses the loaded config object as the copy: it is given a new id, processId and configId,
	 * then saved as a new record, and every node record is then copied under the new processId.
	 */
	@RestConfig(configName = "复制流程",method = "POST",url = "/copy")
	@Params({
			@Param(id = "processId",name = "唯一processId",required = true)
	})
	public DocAndView copy(String processId) throws Exception {
		P_ETLProcessModelConfig processModelConfig = processModelConfigDao.getByProcessId(processId);
		// Must be read before setProcessId below overwrites it, because the original's nodes are
		// listed by this id.
		String oldProcessId= processModelConfig.getProcessId();
		String newProcessId = DocumentUtil.getNewDocumentId();
		//修改流程的属性
		processModelConfig.setId(newProcessId);
		processModelConfig.setProcessId(newProcessId);
		processModelConfig.setConfigId(SerialNumberUtil.getNewSerialNumber("ETL", "FLOW"));
		processModelConfig.setConfigName(processModelConfig.getConfigName()+"(复制)");
		// The copy starts in state "2", whatever state the original had.
		processModelConfig.setState("2");
		processModelConfigDao.save(processModelConfig);

		//获得流程中所有节点
		List<Document> docs = processNodeDao.listByProcessId(oldProcessId);
		for(Document doc :docs) {
			Document newdoc = new Document();
			// pNodeId values are kept, so the copied processModel chart, which came along with the
			// config object, still matches the copied node records.
			newdoc.putAll(doc);
			newdoc.put("processId", newProcessId);
			// Dropping the document id lets the save create a new node record instead of
			// overwriting the original's.
			DocumentUtil.removeDocumentId(newdoc);
			String pNodeType = doc.getString("pNodeType");
			if(pNodeType.equals("javaCodeNode")) {
				// 替换代码中的类名,避免与原节点的类重名
				String code = DocumentUtil.getString(doc, "code");
				// The class name is the text between "class " and " implements". For "public class
				// Foo implements X", Foo is renamed to ETL_ plus a new document id at every
				// occurrence in the code. If the pattern is absent, beanId is null and the code is
				// copied unchanged.
				String beanId = StringUtils.substringBetween(code, "class ", " implements");
				String newBeanId = "ETL_"+DocumentUtil.getNewDocumentId();
				if(beanId!=null) {
					code = code.replace(beanId, newBeanId);
				}
				newdoc.put("code", code);
			}
			processNodeDao.save(newdoc);
		}

		return ViewUtil.getSuccessView("Y");
	}

	/**
	 * Saves a process config posted as a bean, after filling defaults for new records and checking
	 * configId uniqueness and the lock. It also cascades an application change to nodes and APIs,
	 * and creates a new scheduler strategy when needed.
	 */
	@RestConfig(configName = "保存ETL流程",method = "POST",url = "/save")
	public DocAndView save() throws Exception {
		String msg="流程保存成功,注意:如果修改了定时调度时间必须要在主服务器上进行启停操作才能生效!";
		P_ETLProcessModelConfig obj = RequestUtil.getBean(P_ETLProcessModelConfig.class);

		P_ETLProcessModelConfig oldProcessConfig = null;
		// A blank id marks a new record; only new records get these defaults, so edits keep their
		// stored event and debug settings.
		if(StringUtils.isBlank(obj.getId())) {
			obj.setCompensateFlag(0);
			obj.setDebug(1);
			obj.setVersion("1.0");
			obj.setEventType("0");
			obj.setMaxMemoryUseRate(90);
			obj.setEventUrl(ServerContext.getCurrentServerHost());
			// Default notification body, in JSON text with ${name} placeholders for process name,
			// transaction id, times, result message and read, success and failed counts.
			obj.setEventBody("{\n" +
					"\"msgtype\":\"text\",\n" +
					"\"text\":{\n" +
					"\"content\":\"流程名称:${processName}\n" +
					"事务Id:${transactionId}\n" +
					"开始时间:${startTime}\n" +
					"结束时间:${endTime}\n" +
					"执行结果:${message}\n" +
					"总读取数据量:${totalReadCount}\n" +
					"成功传输数据量:${totalSuccessCount}\n" +
					"失败传输数据量:${totalFailedCount}\"\n"+
					"}}");
			obj.setProcessTransaction(1);
		}
		else{
			oldProcessConfig=processModelConfigDao.getById(obj.getId());
		}
		// Any state other than "1" clears the expression; the execType branch below can still set
		// a new rule id afterwards.
		if(!StringUtils.equals(obj.getState(), "1")){
			obj.setExpression("");
		}
		String configId = obj.getConfigId();
		// The configId must be unique across records. For a new record the id is blank, so any
		// existing record with the same configId causes a rejection.
		if(StringUtils.isNotBlank(configId)) {
			P_ETLProcessModelConfig oldConfigProcessObj = processModelConfigDao.getByProcessConfigId(configId);
			if(oldConfigProcessObj!=null&&!oldConfigProcessObj.getId().equals(obj.getId())){
				return ViewUtil.getErrorView("流程编号("+obj.getConfigId()+")已存在,请更换其他编号!");
			}
		}
		// Checks the lockedUserId sent in the request against the current user; a blank value
		// passes.
		if(StringUtils.isNotBlank(obj.getLockedUserId())&&! obj.getLockedUserId().equals(AppContext.getUserId())) {
			return ViewUtil.getErrorView("此任务流程已被("+obj.getLockedUserId()+")锁定!");
		}
		if(StringUtils.isBlank(obj.getProcessId())){
			obj.setProcessId(DocumentUtil.getNewDocumentId());
		}else if(StringUtils.isBlank(obj.getProcessId())) {
			obj.setProcessId(DocumentUtil.getNewDocumentId());
		}

		// Only for an existing record whose applicationId changed. Every node record and every
		// bound API of the process is moved to the new application before the config itself is
		// saved.
		if(oldProcessConfig!=null&&!oldProcessConfig.getApplicationId().equals(obj.getApplicationId())){
			LogUtil.info("修改ETL任务("+obj.getConfigName()+")所属应用"+oldProcessConfig.getApplicationId()+"=>"+obj.getApplicationId());
			List<Document> processNodeList = processNodeDao.listByProcessId(obj.getProcessId());
			for (Document nodeDoc : processNodeList) {
				nodeDoc.put("applicationId",obj.getApplicationId());
				processNodeDao.save(nodeDoc);
			}
			List<P_ActionUrlConfigEntry> apis = apiDao.listAllApisByProcessId(obj.getProcessId());
			for (P_ActionUrlConfigEntry actionUrlConfigEntry : apis) {
				actionUrlConfigEntry.setAppId(obj.getApplicationId());
				 apiDao.save(actionUrlConfigEntry,"ETL修改","修改ETL流程所属应用");
			}
		}
		//判断是否是定时调度模式，如果是则生成新的调度
		if(StringUtils.isNotBlank(obj.getExecType())&&!StringUtils.equals(obj.getExecType(),"3")){
			P_SchedulerStrategyEntry schedulerObj = new P_SchedulerStrategyEntry();
			String rule = "CORE_TIME_"+Calendar.getInstance().getTimeInMillis();
			schedulerObj.setState("1");
			schedulerObj.setRuleId(rule);
			schedulerObj.setRuleName(rule);
			schedulerObj.setExpression(obj.getJobExpression());
			schedulerObj.setSource("2");
			schedulerStrategyDao.save(schedulerObj);
			obj.setExpression(rule);
		}
		// Nothing here reschedules a running job; the success message tells the user to restart
		// scheduling.
		processModelConfigDao.save(obj);
		return ViewUtil.getSuccessView(msg);
	}
	/**
	 * Order matters: the process limit and the lock are checked before anything is written. Then
	 * stale node records are deleted, the chart is saved, and only then are default records
	 * created for newly drawn items.
	 */
	@RestConfig(configName = "保存ETL流程图",method = "POST", url = "/model/save")
	@Params({
			@Param(id = "processId",name = "流程id",required = true),
			@Param(id = "processModel",name = "流程图模型",required = true)
	})
	public DocAndView saveProcessModel(String processId,String processModel) throws Exception {
		P_ETLProcessModelConfig obj = processModelConfigDao.getByProcessId(processId);
		if(obj==null){
			return ViewUtil.getErrorView("processId不存在:"+processId);
		}
		Document allNodeDoc = JsonUtil.json2doc(processModel);
		if(getOverMaxProcessNumFlag()) {
			return ViewUtil.getErrorView("保存失败,因为已超过最大可用流程数!");
		}
		List<Document> allNodeList = (List<Document>)allNodeDoc.get("nodeDataArray");
		List<Document> allRouterList = (List<Document>)allNodeDoc.get("linkDataArray");
		// Router ids are merged with node ids because router records live in the same node
		// collection and must also survive the cleanup below.
		List<String> allNodeIds = new ArrayList<>();//保存所有节点id和路由id
		for(Document nodeDoc:allNodeList){
			String nodeId = nodeDoc.getString("key");
			allNodeIds.add(nodeId);
		}
		// 合并路由和节点
		for(Document nodeDoc:allRouterList){
			String  routerId = nodeDoc.getString("routerId");
			allNodeIds.add(routerId);
		}
		// Unlike save, this lock check uses the lockedUserId of the stored record.
		if(StringUtils.isNotBlank(obj.getLockedUserId())&&! obj.getLockedUserId().equals(AppContext.getUserId())) {
			return ViewUtil.getErrorView("此流程已被("+obj.getLockedUserId()+")锁定!");
		}
		//遍历清理节点
		List<Document> nodePropsList = processNodeDao.listByProcessId(processId);
		// Stored records whose pNodeId is not in the chart are deleted. With keys E00001, E00002
		// and router R1 drawn, a stored record T3 is removed and E00001 is kept untouched.
		for(Document nodePropsDoc:nodePropsList){
			String pNodeId = nodePropsDoc.getString("pNodeId");
			if(allNodeIds.contains(pNodeId)){
				continue;
			}
			processNodeDao.deleteByIds(DocumentUtil.getDocumentId(nodePropsDoc));
		}

		obj.setProcessModel(processModel);
		processModelConfigDao.save(obj);
		//保存节点属性
		saveDefaultNodeProps(obj.getAppId(),processId,allNodeList,allRouterList,obj.getApplicationId());
		return ViewUtil.getSuccessView("Y");
	}
	@RestConfig(configName = "检查流程图绘制的是否有错误",method = "POST",url = "/model/checkerror")
	@Params({
			@Param(id = "processId",name = "流程id",required = true),
			@Param(id = "processModel",name = "流程图模型",required = true)
	})
	public DocAndView checkProcessError(String processId,String processModel) throws Exception {
		Document allNodeDoc = JsonUtil.json2doc(processModel);
		List<Document> allNodeList = (List<Document>)allNodeDoc.get("nodeDataArray");
		List<Document> allRouterList = (List<Document>)allNodeDoc.get("linkDataArray");
		List<String> allNodeIds = new ArrayList<>();//保存所有节点id和路由id
		for(Document nodeDoc:allNodeList){
			String nodeId = nodeDoc.getString("key");
			allNodeIds.add(nodeId);
		}
		// 合并路由和节点
		for(Document nodeDoc:allRouterList){
			String  routerId = nodeDoc.getString("routerId");
			allNodeIds.add(routerId);
		}
		List<String> errorMsgList = new ArrayList<>();
		//遍历检查节点
		for(Document nodeDoc:allNodeList){
			String nodeId = nodeDoc.getString("key");
			Document dbNodeDoc = ETLProcessNodeService.getNodeDoc(processId, nodeId);
			if(dbNodeDoc==null){
				errorMsgList.add("节点("+nodeId+")没有设置属性!");
				continue;
			}
			if(!nodeDoc.getString("nodeType").equals("start")){
				//非开始节点必须有指向它的路由
				boolean hasSourceNodeId = false;
				for(Document routerNodeDoc:allRouterList){
					if(routerNodeDoc.getString("to").equals(nodeId)){
						hasSourceNodeId = true;
						break;
					}
				}
				if(!hasSourceNodeId){
					errorMsgList.add("节点("+nodeId+")没有链接路由!");
				}
				//以T开头的节点名称中必须包含#
				if(nodeId.startsWith("T")&&!nodeDoc.getString("text").contains("#")){
					errorMsgList.add("节点("+nodeId+"=>"+nodeDoc.getString("text")+")没有设置名称!");
				}
			}
		}
		//遍历错误路由
		for(Document nodeDoc:allRouterList){
			String nodeId = nodeDoc.getString("routerId");
			Document dbNodeDoc = ETLProcessNodeService.getNodeDoc(processId, nodeId);
			if(dbNodeDoc==null){
				errorMsgList.add("路由("+nodeId+")没有设置属性!");
			}
		}

		//遍历流程已经画的节点是否后来被删除
		List<Document> dbNodeDocs = ETLProcessNodeService.listAllNodes(processId);
		for (Document dbNodeDoc : dbNodeDocs) {
			if(!allNodeIds.contains(dbNodeDoc.getString("pNodeId"))){
				errorMsgList.add("节点("+dbNodeDoc.getString("pNodeId")+")的图形已被删除,请点击一次保存修复!");
			}
		}

		//检查网关是否都配对
		List<String> startGateway = new ArrayList<>();
		List<String> endGateway = new ArrayList<>();
		for (Document dbNodeDoc : dbNodeDocs) {
			if(dbNodeDoc.getString("pNodeType").equals("gateWay")) {
				String joinNodeId = dbNodeDoc.getString("joinNodeId");
				if(StringUtils.isNotBlank(joinNodeId)){
					endGateway.add(joinNodeId);
				}
				else {
					startGateway.add(joinNodeId);

				}
			}
		}
		if(startGateway.size()!=endGateway.size()){
			errorMsgList.add("警告:并行网关和聚合网关没有成对!");
		}
		if(errorMsgList.size()>0) {
			return ViewUtil.getErrorView(errorMsgList.toString());
		}
		return ViewUtil.getSuccessView("未发现错误!");
	}
	/**
	 * Inserts a record with type-specific defaults for each drawn node or link that has none yet.
	 * Start, end and gateway nodes get fixed names. Node types other than the six handled below
	 * get no record here, so checkProcessError reports them as having no properties until they are
	 * saved elsewhere.
	 */
	private void saveDefaultNodeProps(String appId,String processId, List<Document> nodeList, List<Document> routerList,String applicationId) throws Exception {
		for(Document nodeDoc:nodeList){
			String nodeId = nodeDoc.getString("key");
			String nodeName = nodeDoc.getString("text");
			String nodeType = nodeDoc.getString("nodeType");//start|end|gateWay
			Document docItem = processNodeDao.getByNodeId(processId, nodeId);
			if(docItem==null){
				//没有就插入一条带默认属性的数据
				Document newdoc = new Document();
				newdoc.put("appId", appId);
				newdoc.put("processId", processId);
				newdoc.put("pNodeId", nodeId);
				newdoc.put("pNodeName", nodeName);
				newdoc.put("pNodeType", nodeType);
				newdoc.put("applicationId", applicationId);
 				// Type names are matched ignoring case, but the raw nodeType string is what gets
 				// stored in pNodeType.
 				if(nodeType.equalsIgnoreCase("end")){
					newdoc.put("pNodeName", "结束");
					newdoc.put("processEndType", "3");
					newdoc.put("exportDataToAPI", "1");
					processNodeDao.save(newdoc);
				}
				else if(nodeType.equalsIgnoreCase("gateWay")){
					newdoc.put("pNodeName", "网关");
					newdoc.put("gatewayType", "2");
					newdoc.put("copyData", "0");
					processNodeDao.save(newdoc);
				}
				else if(nodeType.equalsIgnoreCase("start")){
					newdoc.put("pNodeName", "开始");
					processNodeDao.save(newdoc);
				}
				else if(nodeType.equalsIgnoreCase("dataMapNode")){
					newdoc.put("debugData", "1");
					processNodeDao.save(newdoc);
				}
				else if(nodeType.equalsIgnoreCase("incrementDataNode")){
					newdoc.put("noDeletedData", "Y");
					processNodeDao.save(newdoc);
				}else if(nodeType.equalsIgnoreCase("dataOutputNode")){
					newdoc.put("outputType", "1");//表输出
					newdoc.put("startNum", "0");
					newdoc.put("maxWriteNum", "0");
					newdoc.put("outputRows", "1");
					newdoc.put("debugOnlyFlag", "1");
					processNodeDao.save(newdoc);
				}
			}
		}
		// Every missing router gets a record holding its from/to as sourceId/targetId, its label
		// as name, and a full set of default routing and output fields.
		for(Document nodeDoc:routerList){
			String nodeId = nodeDoc.getString("routerId");
			String nodeName = nodeDoc.getString("label");
			String sourceId = nodeDoc.getString("from");
			String targetId = nodeDoc.getString("to");
			String nodeType = "router";
			Document docItem = processNodeDao.getByNodeId(processId, nodeId);
			if(docItem==null){
				//没有就插入一条带默认属性的路由数据
				Document newdoc = new Document();
				newdoc.put("appId", appId);
				newdoc.put("processId", processId);
				newdoc.put("pNodeId", nodeId);
				newdoc.put("pNodeName", nodeName);
				newdoc.put("pNodeType", nodeType);
				newdoc.put("sourceId", sourceId);
				newdoc.put("targetId", targetId);
				newdoc.put("routerCondition", "");
				newdoc.put("async", "false");
				newdoc.put("order", "1");
				newdoc.put("asyncFlag", "0");
				newdoc.put("clearProcessMainData", "0");
				newdoc.put("assertCondition", "0");
				newdoc.put("splitData", "0");
				newdoc.put("startNo", "0");
				newdoc.put("endNo", "0");
				newdoc.put("outputType", "4");
				// These two counters are stored as numbers here, while dataOutputNode defaults
				// store them as strings.
				newdoc.put("startNum", 0);
				newdoc.put("maxWriteNum", 0);
				newdoc.put("outputRows", "1");
				newdoc.put("debugOnlyFlag", "1");
				newdoc.put("applicationId", applicationId);
				processNodeDao.save(newdoc);
			}
		}
	}
	/**
	 * Looks up by document id. When no chart is stored, the response carries a default chart with
	 * start node E00001 and end node E00002 and no links; this default is not saved.
	 */
	@RestConfig(configName = "根据id获取流程配置",method = "GET",url = "/{id}")
	@Params(@Param(id = "id",name = "唯一id(兼容流程processId)",required = true))
	public DocAndView getByProcessId(String id) throws Exception {
		P_ETLProcessModelConfig obj = processModelConfigDao.getById(id);
		if(StringUtils.isBlank(obj.getProcessModel())){
			String jsonStr = "{\"nodeDataArray\":[{\"text\":\"开始\",\"key\":\"E00001\",\"nodeType\":\"start\",\"locTop\":110,\"locLeft\":210,\"nodeHeight\":\"51px\",\"nodeWidth\":\"51px\",\"bgColor\":\"#2175c4\"},{\"text\":\"结束\",\"key\":\"E00002\",\"nodeType\":\"end\",\"locTop\":106,\"locLeft\":739,\"nodeHeight\":\"51px\",\"nodeWidth\":\"50px\",\"bgColor\":\"#ff6161\"}],\"linkDataArray\":[]}";
			obj.setProcessModel(jsonStr);
		}
		return ViewUtil.getJsonView(obj);
	}
	/**
	 * Toggles the lock on each listed process. A locked one is unlocked only by its locker or a
	 * system super admin, otherwise it is left as is. An unlocked one is locked to the current
	 * user. Each record is saved either way, and the message is overwritten per record, so it
	 * describes the last one, or stays the failure text for an empty list.
	 */
	@RestConfig(configName = "锁定或者解锁流程",method = "POST",url = "/locked")
	@Params(@Param(id = "ids",name = "唯一ids",required = true,tip = "ids不能为空"))
	public DocAndView lockedProcess(String ids) throws Exception {
		String msg="操作失败";
		List<P_ETLProcessModelConfig> processList = processModelConfigDao.listByIds(ids);
		for(P_ETLProcessModelConfig processModelConfig:processList) {
			if(StringUtils.isNotBlank(processModelConfig.getLockedUserId())) {
				if(!processModelConfig.getLockedUserId().equals(AppContext.getUserId())&&
						!AppContext.getUserContext().isSystemSuperAdmin()) {
					msg="解锁失败!";
				}
				else {
					msg="成功解除锁定!";
					processModelConfig.setLockedUserId("");
				}
			}
			else {
				msg="成功锁定流程!";
				processModelConfig.setLockedUserId(AppContext.getUserId());
			}
			processModelConfigDao.save(processModelConfig);
		}
		return ViewUtil.getSuccessView(msg);
	}

	/**
	 * Deletes config records by the ids request value and returns the deleted count under
	 * "number".
	 */
	@RestConfig(configName = "删除ETL流程",method = "POST",url = "/delete")
	@Params(@Param(id = "ids",name = "唯一ids",required = true,tip = "ids不能为空"))
    public DocAndView deleteById() throws Exception {
		String ids = RequestUtil.getString("ids");
		int r = processModelConfigDao.deleteByIds(ids);
		DocAndView docAndView = ViewUtil.getJsonView();
		docAndView.getDoc().put("number", r);
        return docAndView;
    }
	/**
	 * Exports two documents per process, in order: {configTable: config} and {nodeTable: [node
	 * records]}; ids "a,b" give four documents. They are written as UTF-8 JSON to a file named
	 * after the first config's name plus ".bson".
	 */
	@RestConfig(configName = "导出流程配置",method = "GET",url = "/export")
	@Params(@Param(id = "ids",name = "唯一id多个逗号分隔",required = true))
    public DocAndView exportProcessById(String ids) throws Exception {
		String fileName="";
		List<Document> outdocs = new ArrayList<>();
		List<P_ETLProcessModelConfig> configList = processModelConfigDao.listByIds(ids);
		for (P_ETLProcessModelConfig cfgObj : configList) {
			//文件以第一个流程配置名称为主
			Document outdoc = new Document();
			if(StringUtils.isBlank(fileName)){
				fileName = cfgObj.getConfigName();
			}
			outdoc.put(BeanUtil.getBeanTableName(P_ETLProcessModelConfig.class),DocumentUtil.bean2Doc(cfgObj));
			outdocs.add(outdoc);
			Document outdoc2 = new Document();
			List<Document> nodeDocs = processNodeDao.listByProcessId(cfgObj.getProcessId());
			outdoc2.put(processNodeDao.getTableName(),nodeDocs);
			outdocs.add(outdoc2);
		}
		InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(outdocs).getBytes("utf-8"));
		return ViewUtil.getFileStreamView(fileName+".bson", is);
	}
	/**
	 * A blank applicationId becomes the "*" wildcard; the second argument is always "*".
	 */
	@RestConfig(configName = "分页列出我管理的ETL流程",method = "POST",url = "/filter/list")
	public DocAndView listAll() throws Exception {
		String applicationId = RequestUtil.getString("applicationId");
		if(StringUtils.isBlank(applicationId)){
			applicationId="*";
		}
		List<P_ETLProcessModelConfig> pageBean = processModelConfigDao.listAll(applicationId, "*");
		return ViewUtil.getJsonView(pageBean);
	}

	/**
	 * The limit comes from system info and defaults to 20. It counts every document in the config
	 * collection and returns true only when the count is strictly greater, so 20 records with
	 * limit 20 gives false and 21 gives true.
	 */
	private boolean getOverMaxProcessNumFlag() throws Exception {
		HashMap<String, String> sysinfo = SystemModulesUtil.getSystemMapInfo();
		String processNum  = sysinfo.get("processNum");
		if(StringUtils.isBlank(processNum)){
			processNum="20";
		}
		long currentProcessNum = processModelConfigDao.getCollection().countDocuments();
		if(currentProcessNum>Integer.parseInt(processNum)){
			return true;
		}
		return false;
	}

	/**
	 * Pages the configs, optionally filtered to an application the user can design. It then fills
	 * display-only fields per row: service count, schedule rule name, running flag and next run
	 * time for state "1", parent names for state "3", and owner names. Nothing in the loop saves
	 * these changes.
	 */
	@RestConfig(configName = "分页列出我管理的ETL流程",method = "GET",url = "/list")
	@Params({
			@Param(id = "pageNo",name = "当前页兼容page"),
			@Param(id = "pageSize",name = "每页显示数兼容rows"),
			@Param(id = "sort",name = "动态排序字段"),
			@Param(id = "order",name = "排序方向ASC|DESC"),
			@Param(id = "filters",name = "动态过滤条件",sampleValue = "{\"fieldName\":\"value\"}"),
			@Param(id = "searchFilters",name = "动态搜索条件",sampleValue = "{\"title\":\"test\",\"content\":\"test\"}"),
			@Param(id = "applicationId",name = "应用Id"),
	})
	public DocAndView listByPage() throws Exception {
		Bson filters = null;
		String applicationId = RequestUtil.getString("applicationId");
		if(StringUtils.isNotBlank(applicationId)){
			P_ETLApplicationConfigEntry applicationConfig = dao.getAppByApplicationId(applicationId);
			if(Objects.isNull(applicationConfig)){
				return ViewUtil.getErrorView("应用("+applicationId+")不存在!");
			}
			//判断当前用户是否有这个应用的管理权限
			if (!dao.isDesignerUser(applicationConfig)){
				return ViewUtil.getErrorView("当前用户没有操作应用id("+applicationId+")的权限",500);
			}
			//筛选应用
			filters = Filters.eq("applicationId", applicationId);
		}
		IBasePageBean<P_ETLProcessModelConfig> pageBean = processModelConfigDao.listByPage(filters);

		List<P_ETLProcessModelConfig> processConfigs = pageBean.getPageBeans();

		if(getOverMaxProcessNumFlag()) {
			// customArgs "0" signals to the client that the process limit is exceeded.
			pageBean.setCustomArgs("0");
		}
		for(P_ETLProcessModelConfig processConfig:processConfigs) {
			String state = processConfig.getState();
			processConfig.setServiceCount(apiDao.getCountByProcessId(processConfig.getProcessId()));
			String expressionId = processConfig.getExpression();
			if(state.equals("1")) {
				//正常状态
				P_SchedulerStrategyEntry schedulerRuleConfig = schedulerStrategyDao.getByRuleId(expressionId);
				if(schedulerRuleConfig!=null) {
					String expression = schedulerRuleConfig.getExpression();
					// A task entry is built only to ask SchedulerContext whether a job with this
					// process id is currently scheduled.
					P_SchedulerTaskConfigEntry schObj = new P_SchedulerTaskConfigEntry();
					schObj.setExpression(expression);
					schObj.setConfigName(processConfig.getConfigName());
					schObj.setRunParams(null);
					schObj.setBeanId("");
					schObj.setMethodName("start");
					schObj.setState(processConfig.getState());
					schObj.setExecuteServer("SingleServer");
					schObj.setId(processConfig.getId());
					processConfig.setRuningFlag(SchedulerContext.checkExists(schObj));
					if(processConfig.getRuningFlag()) {
						//先判断是否是节假日，如果是则从明天开始计算下次运行时间
						if(ETLProcessEngineDispatcher.isHoliday(processConfig)){
							//获取计算明天时间
							LocalDate localDate = LocalDate.now().plusDays(1);
							ZoneId zoneId = ZoneId.systemDefault();
							Date date = Date.from(localDate.atStartOfDay().atZone(zoneId).toInstant());
							CronExpression cronExpression = new CronExpression(expression);
							String nextValidTimeAfter = DateTimeUtil.formatDateTime(cronExpression.getNextValidTimeAfter(date), "yyyy-MM-dd HH:mm:ss");
							processConfig.setNextRunTime(nextValidTimeAfter);
						}else {
							processConfig.setNextRunTime(SchedulerContext.getNextValidTimeAfter(expression));
						}

					}else {
						processConfig.setNextRunTime("-");
					}
					// The rule id in expression is replaced by the rule name for display; a
					// missing rule shows "-".
					processConfig.setExpression(schedulerRuleConfig.getRuleName());
				}
				else {
					processConfig.setExpression("-");
				}
			}
			else if(state.equals("3")) {
				// For state "3", the expression column shows the comma-joined names of the parent
				// processes, skipping ids with no config, so "p1,p2" named A and B shows "A,B".
				String processName = "";
				String parentProcessIds = processConfig.getParentProcessId();
				List<String> parentProcessIdList = CommonUtil.splitAsList(parentProcessIds, ",");
				for(String parentProcessId:parentProcessIdList) {
					P_ETLProcessModelConfig parentProcessModelConfig = processModelConfigDao.getByProcessId(parentProcessId);
					if(parentProcessModelConfig!=null) {
						if(StringUtils.isBlank(processName)) {
							processName = parentProcessModelConfig.getConfigName();
						}
						else {
							processName = processName+","+parentProcessModelConfig.getConfigName();
						}
					}
					processConfig.setExpression(processName);
				}
			}
			//流程负责人id转换为用户名
			processConfig.setProcessOwners(PersonUtil.getUserNameByUserId(processConfig.getProcessOwners()));
		}
		return ViewUtil.getJsonView(pageBean);
	}
	@RestConfig(configName = "根据id获取流程测试输入参数",method = "GET",url = "/testparams/query")
	@Params(@Param(id = "id",name = "唯一id(兼容流程processId)",required = true))
	public DocAndView queryProcessTestParams(String id) throws Exception {
		P_ETLProcessModelConfig processConfig = processModelConfigDao.getById(id);
		Document returnDoc = new Document();
		String testParams = processConfig.getTestParams();
		if(StringUtils.isNotBlank(testParams)) {
			returnDoc = JsonUtil.json2doc(testParams);
		}
		else {
			List<Document> docs = processNodeDao.listByProcessId(processConfig.getProcessId());
			for(Document doc:docs) {
				String pNodeType = doc.getString("pNodeType");
				if(pNodeType.equals("variableRuleNode")||pNodeType.equals("variableNode")) {
					String tableColumns = DocumentUtil.getString(doc, "tableColumns", "[]");
					List<Document> varDocs = JsonUtil.jsonArray2docs(tableColumns);
					for(Document varDoc:varDocs) {
						returnDoc.put(varDoc.getString("colId"), "");
					}
				}
			}
			returnDoc.put("debugLevel",String.valueOf(processConfig.getDebug()));
		}
		if(!returnDoc.containsKey("data")){
			returnDoc.put("data",new ArrayList());
		}
		return ViewUtil.getJsonView(returnDoc);
	}
	@RestConfig(configName = "保存测试输入参数",method = "POST",url = "/testparams/save")
	@Params({
			@Param(id = "id",name = "唯一id(兼容流程processId)",required = true),
			@Param(id = "testParams",name = "测试参数",required = true)
	})
	public DocAndView saveProcessTestParams(String id,String testParams) throws Exception {
		try {
			JsonUtil.json2doc(testParams);
		}catch (Exception e){
			return ViewUtil.getErrorView("参数不是个json！！！！错误请检查参数格式:"+e.getMessage());
		}
		P_ETLProcessModelConfig processConfig = processModelConfigDao.getById(id);
		processConfig.setTestParams(testParams);
		processModelConfigDao.save(processConfig);
		return ViewUtil.getSuccessView("测试参数保存成功!");
	}
	@RestConfig(configName = "获得一个新的事务id",method = "GET",url = "/transactionId/create")
	public DocAndView getNewTransactionId() throws Exception {
		Document doc = new Document();
		doc.put("transactionId", DocumentUtil.getNewDocumentId());
		return ViewUtil.getJsonView(doc);
	}

}
