/*
 * Describes one ETL process configuration stored in the P_ETLProcessModelConfig table of SYSDB,
 * inheriting its common columns from BaseEntry. Most fields are initialised in their declarations,
 * so an instance from the no-argument constructor already carries values such as debug 1,
 * maxLogDay 30, maxNodeCount 5000 and executeServer "SingleServer" before any setter runs. Only
 * serviceCount, runingFlag, nextRunTime and lastRunTime are marked @NoStore. Each field is reached
 * through a plain getter and setter pair with no checks or conversion.
 */
package cn.dornetec.etl.process.pmodel.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * @description 加工配置实体类
 */
@DBName(name = "SYSDB")
@Table(name = "P_ETLProcessModelConfig")
public class P_ETLProcessModelConfig extends BaseEntry{
	/**
	 * These six text fields, plus processModel, version, processId, processOwners, execType,
	 * jobExpression and appId, start as null, whereas the initialised String fields start
	 * non-null, so null checks and blank checks behave differently between the two groups.
	 */
	private String categoryId;
	private String configId;
	private String configName;
	private String expression;
	private String state;
	private String remark;
	/**
	 * Some switches are ints (processTransaction, debug, compensateFlag) while similar options are
	 * Strings (LogStrategy, maxRunProcessOption, eventType, repeatGenerationTask), so comparisons
	 * must follow the declared type, for example "1".equals(getLogStrategy()) rather than == 1.
	 */
	private int processTransaction=1;
	private String LogStrategy="1";  //日志策略
	private int debug=1;
	private String processModel;
	private String version;
	/**
	 * pNodeType defaults to lower-case "process" while pNodeId below defaults to "Process"; String
	 * comparisons on them are case-sensitive.
	 */
	private String pNodeType="process";
	private int maxRunProcess=1;  // 并发处理任务个数
	private String maxRunProcessOption="0";  //直接运行
	private int maxLogDay=30;
	/**
	 * Empty-string default rather than null, as with eventUrl, eventBody, lockedUserId,
	 * applicationId, parentProcessId, testParams, relationshipColumns and holidayIds.
	 */
	private String loadBalanceId="";
	private String pNodeId="Process";
	private String processId;
	private String processOwners;
	/**
	 * Kept as the String "30", not a number; code that needs arithmetic must parse it and handle a
	 * non-numeric value itself.
	 */
	private String compensateRule="30";  //补偿规则
	private String executeServer="SingleServer";  //执行服务器
	private String eventType="0";
	private String eventUrl="";
	private String eventBody="";
	private String lockedUserId="";
	private int compensateFlag=1;
	/**
	 * Numeric limits default to maxNodeCount 5000, maxReRunCount 1 and maxMemoryUseRate 0; no
	 * setter here enforces a range, so zero or negative values are stored as given.
	 */
	private int maxNodeCount=5000;
	private int maxReRunCount=1;
	private int maxMemoryUseRate=0;
	private String applicationId="";
	private String parentProcessId="";
	private int taskLevel=1;
	private String testParams="";
	private String repeatGenerationTask="1";
	private String relationshipColumns="";
	private String holidayIds="";
	private int dependentMinuteTime=0;
	@NoStore
	private int serviceCount=0;
	@NoStore
	private boolean runingFlag;
	/**
	 * nextRunTime and lastRunTime have no initialiser, so they stay null until set.
	 */
	@NoStore
	private String nextRunTime;
	@NoStore
	private String lastRunTime;
	private String execType;   // 1.定时执行  2.'依赖执行'
	private String  jobExpression;
	private String appId;
	
	public String getExecType() {
		return execType;
	}

	public void setExecType(String execType) {
		this.execType = execType;
	}

	public String getJobExpression() {
		return jobExpression;
	}

	public void setJobExpression(String jobExpression) {
		this.jobExpression = jobExpression;
	}

	public int getDependentMinuteTime() {
		return dependentMinuteTime;
	}

	public void setDependentMinuteTime(int dependentMinuteTime) {
		this.dependentMinuteTime = dependentMinuteTime;
	}

	public String getRelationshipColumns() {
		return relationshipColumns;
	}

	public void setRelationshipColumns(String relationshipColumns) {
		this.relationshipColumns = relationshipColumns;
	}

	public String getRepeatGenerationTask() {
		return repeatGenerationTask;
	}

	public void setRepeatGenerationTask(String repeatGenerationTask) {
		this.repeatGenerationTask = repeatGenerationTask;
	}

	public String getTestParams() {
		return testParams;
	}

	public void setTestParams(String testParams) {
		this.testParams = testParams;
	}

	public int getTaskLevel() {
		return taskLevel;
	}

	public void setTaskLevel(int taskLevel) {
		this.taskLevel = taskLevel;
	}

	public String getParentProcessId() {
		return parentProcessId;
	}

	public void setParentProcessId(String parentProcessId) {
		this.parentProcessId = parentProcessId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public int getMaxMemoryUseRate() {
		return maxMemoryUseRate;
	}

	public void setMaxMemoryUseRate(int maxMemoryUseRate) {
		this.maxMemoryUseRate = maxMemoryUseRate;
	}

	public int getMaxReRunCount() {
		return maxReRunCount;
	}

	public void setMaxReRunCount(int maxReRunCount) {
		this.maxReRunCount = maxReRunCount;
	}

	public int getMaxNodeCount() {
		return maxNodeCount;
	}

	public void setMaxNodeCount(int maxNodeCount) {
		this.maxNodeCount = maxNodeCount;
	}

	public String getLockedUserId() {
		return lockedUserId;
	}

	public void setLockedUserId(String lockedUserId) {
		this.lockedUserId = lockedUserId;
	}

	public String getNextRunTime() {
		return nextRunTime;
	}

	public void setNextRunTime(String nextRunTime) {
		this.nextRunTime = nextRunTime;
	}

	public String getLastRunTime() {
		return lastRunTime;
	}

	public void setLastRunTime(String lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	public String getMaxRunProcessOption() {
		return maxRunProcessOption;
	}

	public void setMaxRunProcessOption(String maxRunProcessOption) {
		this.maxRunProcessOption = maxRunProcessOption;
	}

	public String getEventType() {
		return eventType;
	}
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	public String getEventUrl() {
		return eventUrl;
	}
	public void setEventUrl(String eventUrl) {
		this.eventUrl = eventUrl;
	}
	public String getEventBody() {
		return eventBody;
	}
	public void setEventBody(String eventBody) {
		this.eventBody = eventBody;
	}
	public String getExecuteServer() {
		return executeServer;
	}
	public void setExecuteServer(String executeServer) {
		this.executeServer = executeServer;
	}
	public int getCompensateFlag() {
		return compensateFlag;
	}
	public void setCompensateFlag(int compensateFlag) {
		this.compensateFlag = compensateFlag;
	}
	public String getCompensateRule() {
		return compensateRule;
	}
	public void setCompensateRule(String compensateRule) {
		this.compensateRule = compensateRule;
	}
	public String getProcessOwners() {
		return processOwners;
	}
	public void setProcessOwners(String processOwners) {
		this.processOwners = processOwners;
	}
	
	public int getProcessTransaction() {
		return processTransaction;
	}
	public void setProcessTransaction(int processTransaction) {
		this.processTransaction = processTransaction;
	}
	public String getProcessId() {
		return processId;
	}
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	/**
	 * These accessors use a lower-case p after get/set; under JavaBeans naming this yields the
	 * properties pNodeId and pNodeType, whereas getPNodeId would yield PNodeId, so renaming them
	 * changes how reflective mappers match the fields.
	 */
	public String getpNodeId() {
		return pNodeId;
	}
	public void setpNodeId(String pNodeId) {
		this.pNodeId = pNodeId;
	}
	public String getLoadBalanceId() {
		return loadBalanceId;
	}
	public void setLoadBalanceId(String loadBalanceId) {
		this.loadBalanceId = loadBalanceId;
	}
	public int getMaxLogDay() {
		return maxLogDay;
	}
	public void setMaxLogDay(int maxLogDay) {
		this.maxLogDay = maxLogDay;
	}
	public int getServiceCount() {
		return serviceCount;
	}
	public void setServiceCount(int serviceCount) {
		this.serviceCount = serviceCount;
	}
	public String getpNodeType() {
		return pNodeType;
	}
	public void setpNodeType(String pNodeType) {
		this.pNodeType = pNodeType;
	}
	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getConfigId() {
		return configId;
	}
	public void setConfigId(String configId) {
		this.configId = configId;
	}
	public String getConfigName() {
		return configName;
	}
	public void setConfigName(String configName) {
		this.configName = configName;
	}
	public String getExpression() {
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getLogStrategy() {
		return LogStrategy;
	}
	public void setLogStrategy(String logStrategy) {
		// No this. is needed because the field LogStrategy and the parameter logStrategy differ in
		// case; the accessors expose the property as logStrategy while the field itself is
		// capitalised.
		LogStrategy = logStrategy;
	}
	public int getDebug() {
		return debug;
	}
	public void setDebug(int debug) {
		this.debug = debug;
	}
	public String getProcessModel() {
		return processModel;
	}
	public void setProcessModel(String processModel) {
		this.processModel = processModel;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public int getMaxRunProcess() {
		return maxRunProcess;
	}
	public void setMaxRunProcess(int maxRunProcess) {
		this.maxRunProcess = maxRunProcess;
	}
	/**
	 * The boolean accessor uses get instead of is; JavaBeans introspection accepts either for a
	 * boolean, and runingFlag reads false until set.
	 */
	public boolean getRuningFlag() {
		return runingFlag;
	}
	public void setRuningFlag(boolean runingFlag) {
		this.runingFlag = runingFlag;
	}

	/**
	 * holidayIds is one String; if it carries several ids, splitting them is left to callers.
	 */
	public String getHolidayIds() {
		return holidayIds;
	}

	public void setHolidayIds(String holidayIds) {
		this.holidayIds = holidayIds;
	}
	

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
