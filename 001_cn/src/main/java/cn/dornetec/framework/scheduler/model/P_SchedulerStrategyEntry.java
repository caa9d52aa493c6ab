/*
 * Plain bean stored in P_SchedulerStrategy that names a reusable cron expression under a rule id,
 * so tasks can refer to a rule id in place of their own expression.
 */
package cn.dornetec.framework.scheduler.model;

import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 定时策略: 以ruleId引用的cron表达式,state为1时启用
 */
@Table(name = "P_SchedulerStrategy")
public class P_SchedulerStrategyEntry extends BaseEntry {

	private String ruleId;
	private String ruleName;
	/**
	 * Cron text that replaces a task's expression before scheduling when the task refers to this
	 * rule.
	 */
	private String expression;
	/**
	 * When the strategy is not enabled, startSavedTaskJob receives "STOP" and schedules nothing.
	 */
	private String state;
	private String source;

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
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

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
