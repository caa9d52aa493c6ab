/*
 * Defines one scheduled data-content check, stored in the P_ETLDataQualityContentRule table of
 * SYSDB. Each entry in fieldRules names a column and a check to run on it. An error percentage
 * sets how many failing records are tolerated, and failing data goes to a named collection in the
 * log database. The event fields choose when a URL is notified, and two @NoStore fields serve list
 * display only.
 */
package cn.dornetec.etl.dataquality.datacontent.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.List;

import org.bson.Document;

/**
 * 数据内容检测规则: 按定时表达式在执行服务器上运行,state为1时启用
 */
@DBName(name = "SYSDB")
@Table(name = "P_ETLDataQualityContentRule")
public class P_ETLDataQualityContentRule extends BaseEntry {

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

	/** 数据源id */
	private String dataSourceId;
	/** 表名 */
	private String tableName;
	/** 查询数据的SQL,为空时查询表中检测的字段 */
	private String sql;
	/** 允许的错误数据百分比 */
	private String errorPercentage = "0";
	/** 字段的检测规则: colId、colName、ruleId、ruleName、ruleParams */
	private List<Document> fieldRules;
	/** 保存错误数据的集合(日志库中) */
	private String errorDataTableName;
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

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * Held as a string that defaults to "0", which per its field comment allows no erroneous data;
	 * callers must parse it before any numeric comparison.
	 */
	public String getErrorPercentage() {
		return errorPercentage;
	}

	public void setErrorPercentage(String errorPercentage) {
		this.errorPercentage = errorPercentage;
	}

	/**
	 * Has no initial value, so it is null until set, unlike the empty lists in other entries;
	 * iterate it only after a null check.
	 */
	public List<Document> getFieldRules() {
		return fieldRules;
	}

	public void setFieldRules(List<Document> fieldRules) {
		this.fieldRules = fieldRules;
	}

	/**
	 * Names a collection in the log database rather than in SYSDB, where this rule itself is
	 * stored.
	 */
	public String getErrorDataTableName() {
		return errorDataTableName;
	}

	public void setErrorDataTableName(String errorDataTableName) {
		this.errorDataTableName = errorDataTableName;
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
