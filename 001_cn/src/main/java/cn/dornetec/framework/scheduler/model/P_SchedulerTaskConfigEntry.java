/*
 * Plain bean for one scheduled task stored in P_SchedulerTaskConfig. SchedulerContext schedules it
 * under its id and puts the instance itself in the job data, from which BeanMethodJob reads
 * beanId, methodName and runParams on each firing; the three NoStore fields are left out of
 * storage.
 */
package cn.dornetec.framework.scheduler.model;

import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;
import java.util.List;

/**
 * 定时任务: 按cron表达式调用JavaBean(beanId)的方法methodName,参数为runParams;任务以id标识
 * 手动运行时以methodParams为唯一参数;runNum、runingFlag、nextRunTime为列表显示用,不保存
 */
@Table(name = "P_SchedulerTaskConfig")
public class P_SchedulerTaskConfigEntry extends BaseEntry {

	private String configName;
	private String expression;
	private String beanId;
	private String methodName;
	/**
	 * Passed to the bean method as its argument array; when null or empty, startSavedTaskJob
	 * replaces it with a one-element list holding methodParams.
	 */
	private List<Object> runParams;
	/**
	 * "1" means enabled; SchedulerContext.init starts only saved tasks in that state.
	 */
	private String state;
	/**
	 * SchedulerContext defines the AllServer, SingleServer and TaskServer values that describe
	 * where the task runs.
	 */
	private String executeServer;
	/**
	 * Zero or below means no limit; otherwise the job is deleted once the run count reaches it, so
	 * 3 stops the task after its third run.
	 */
	private int maxRunNum;
	private String methodParams;
	@NoStore
	private int runNum;
	@NoStore
	private boolean runingFlag;
	@NoStore
	private String nextRunTime;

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

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public List<Object> getRunParams() {
		return runParams;
	}

	public void setRunParams(List<Object> runParams) {
		this.runParams = runParams;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getExecuteServer() {
		return executeServer;
	}

	public void setExecuteServer(String executeServer) {
		this.executeServer = executeServer;
	}

	public int getMaxRunNum() {
		return maxRunNum;
	}

	public void setMaxRunNum(int maxRunNum) {
		this.maxRunNum = maxRunNum;
	}

	public String getMethodParams() {
		return methodParams;
	}

	public void setMethodParams(String methodParams) {
		this.methodParams = methodParams;
	}

	public int getRunNum() {
		return runNum;
	}

	public void setRunNum(int runNum) {
		this.runNum = runNum;
	}

	public boolean getRuningFlag() {
		return runingFlag;
	}

	public void setRuningFlag(boolean runingFlag) {
		this.runingFlag = runingFlag;
	}

	public String getNextRunTime() {
		return nextRunTime;
	}

	public void setNextRunTime(String nextRunTime) {
		this.nextRunTime = nextRunTime;
	}

	/** 调度器中的任务列出时读取的JSON */
	@Override
	public String toString() {
		// Delegates to the inherited toJson.
		return toJson();
	}
}
