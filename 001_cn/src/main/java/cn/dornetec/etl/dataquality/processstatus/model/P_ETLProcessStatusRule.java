/*
 * Holds one timeout-check rule, stored in table P_ETLProcessStatusRule of SYSDB. The rule dao
 * reads checkType, processIds and timenumber to decide what to scan and what counts as late. It
 * reads eventType, eventUrl and eventBody to decide whether and how to post the result. The
 * defaults make a new rule a type "1" check with no processes, a zero timeout and events turned
 * off.
 */
package cn.dornetec.etl.dataquality.processstatus.model;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.NoStore;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.List;

@DBName(name = "SYSDB")
@Table(name = "P_ETLProcessStatusRule")
public class P_ETLProcessStatusRule extends BaseEntry {
    /**
     * 规则名称
     */
    private String ruleName;
    /**
     * 备注
     */
    private String remark = "";
    /**
     * 定时表达式
     */
    private String expression;
    /**
     * 执行服务器名称
     */
    private String executeServer = "SingleServer";
    /**
     * 事件调用地址
     */
    private String eventUrl = "";
    /**
     * 事件消息体定义
     */
    private String eventBody = "";
    /**
     * 应用id
     */
    private String applicationId = "";

    /**
     * "0" never posts, "2" posts only when a check finds an overrun, and any other value posts
     * after every run.
     */
    private String eventType = "0";
    /**
     * 规则状态
     */
    private String state = "1";

    /**
     * 超时时长
     */
    private int timenumber = 0;
    /**
     * 检测流程ids
     */
    private List<String> processIds = new ArrayList<>();
    /**
     * 检测类型(1：流程执行检测,2：按调度检测)
     */
    private String checkType = "1";

    @NoStore
    private boolean runingFlag = false;
    /**
     * 下次运行时间
     */
    @NoStore
    private String nextRunTime = "";


    public List<String> getProcessIds() {
        return processIds;
    }

    public void setProcessIds(List<String> processIds) {
        this.processIds = processIds;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public int getTimenumber() {
        return timenumber;
    }

    public void setTimenumber(int timenumber) {
        this.timenumber = timenumber;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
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


    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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
}
