package cn.dornetec.etl.dataquality.datacontent.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

/**
 * 数据内容检测规则: 按定时表达式在执行服务器上运行,state为1时启用
 */
@DBName(name = "SYSDB")
@Table(name = "P_ETLDataQualityContentRule")
public class P_ETLDataQualityContentRule extends BaseEntry {

	private String ruleName;
	private String expression;
	private String executeServer = "SingleServer";
	private String state;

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
}
