/*
 * Defines one scheduled count comparison between a source table and a target table, possibly in
 * different data sources, stored in the P_ETLDataQualityCountRule table of SYSDB. Each side may
 * carry its own where clause, and differenceNumber sets how far the two counts may drift before
 * the check fails. The event fields choose when a URL is notified, and two @NoStore fields serve
 * list display only.
 */
package cn.dornetec.etl.dataquality.datacount.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 数据量检测规则: 按定时表达式在执行服务器上运行,state为1时启用
 */
@DBName(name = "SYSDB")
@Table(name = "P_ETLDataQualityCountRule")
public class P_ETLDataQualityCountRule extends BaseEntry {

	private String ruleName;
	/**
	 * Holds the schedule expression as given; nothing here checks it.
	 */
	private String expression;
	/**
	 * A new rule targets "SingleServer" unless another server is set.
	 */
	private String executeServer = "SingleServer";
	/**
	 * Defaults to "1", so a newly built rule starts enabled.
	 */
	private String state = "1";

	/** 源数据源id */
	private String sourceDataSourceId;
	/** 源表名 */
	private String sourceTableName;
	/** 源表的where条件(含where) */
	private String sourceWhereSQL = "";
	/** 目标数据源id */
	private String targetDataSourceId;
	/** 目标表名 */
	private String targetTableName;
	/** 目标表的where条件(含where) */
	private String targetWhereSQL = "";
	/** 允许相差的记录数 */
	private int differenceNumber = 0;
	/** 应用id */
	private String applicationId = "";
	/** 事件类型: 0为不发送,2为只在检测不通过时发送,其它为每次检测后发送 */
	private String eventType = "0";
	/** 事件调用地址 */
	private String eventUrl = "";
	/** 事件消息体,可含${规则或记录的字段} */
	private String eventBody = "";
	/** 是否已在调度中(只在列表中显示) */
	@NoStore
	private boolean runingFlag = false;
	/** 下次运行时间(只在列表中显示) */
	@NoStore
	private String nextRunTime = "";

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

	public String getExecuteServer() {
		return executeServer;
	}

	public void setExecuteServer(String executeServer) {
		this.executeServer = executeServer;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSourceDataSourceId() {
		return sourceDataSourceId;
	}

	public void setSourceDataSourceId(String sourceDataSourceId) {
		this.sourceDataSourceId = sourceDataSourceId;
	}

	public String getSourceTableName() {
		return sourceTableName;
	}

	public void setSourceTableName(String sourceTableName) {
		this.sourceTableName = sourceTableName;
	}

	/**
	 * Defaults to an empty string rather than null; any text set here must include the where
	 * keyword itself.
	 */
	public String getSourceWhereSQL() {
		return sourceWhereSQL;
	}

	public void setSourceWhereSQL(String sourceWhereSQL) {
		this.sourceWhereSQL = sourceWhereSQL;
	}

	public String getTargetDataSourceId() {
		return targetDataSourceId;
	}

	public void setTargetDataSourceId(String targetDataSourceId) {
		this.targetDataSourceId = targetDataSourceId;
	}

	public String getTargetTableName() {
		return targetTableName;
	}

	public void setTargetTableName(String targetTableName) {
		this.targetTableName = targetTableName;
	}

	/**
	 * Follows the same rule as the source clause: it starts empty and must include the where
	 * keyword when set.
	 */
	public String getTargetWhereSQL() {
		return targetWhereSQL;
	}

	public void setTargetWhereSQL(String targetWhereSQL) {
		this.targetWhereSQL = targetWhereSQL;
	}

	/**
	 * The tolerance on the gap between the two counts, e.g. with 5, counts of 1000 and 996 differ
	 * by 4 and stay within it, while the default 0 allows no difference.
	 */
	public int getDifferenceNumber() {
		return differenceNumber;
	}

	public void setDifferenceNumber(int differenceNumber) {
		this.differenceNumber = differenceNumber;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * Compared as text: "0" sends nothing, "2" sends only when the check fails, and any other
	 * value, such as "1", sends after every check.
	 */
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
}
