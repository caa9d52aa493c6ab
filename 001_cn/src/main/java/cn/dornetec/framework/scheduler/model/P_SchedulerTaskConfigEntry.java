package cn.dornetec.framework.scheduler.model;

import cn.dornetec.framework.core.base.BaseEntry;
import java.util.List;

/**
 * 定时任务: 按cron表达式调用JavaBean(beanId)的方法methodName,参数为runParams;任务以id标识
 */
public class P_SchedulerTaskConfigEntry extends BaseEntry {

	private String configName;
	private String expression;
	private String beanId;
	private String methodName;
	private List<Object> runParams;
	private String state;
	private String executeServer;
	private int maxRunNum;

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
}
