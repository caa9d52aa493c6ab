/*
 * Mutable record of one node's run inside a process instance, persisted to
 * P_ETLProcessNodeInstance in ETLDB over the logClient connection per its annotations. It carries
 * identity (process, node, transaction), timing, status, HTTP request and response data,
 * compensation state, approval temporaries and row counters. The write counters come in pairs: a
 * cumulative counter and a last-run twin. Each add method bumps both members of a pair, while each
 * setter touches only its own field. Totals are computed on demand from those counters, and the
 * read and write details fields grow as comma-separated histories.
 */
package cn.dornetec.etl.process.engine.model;

import cn.dornetec.framework.core.annotation.model.DBConn;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.base.BaseEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@DBConn("logClient")
@DBName(name = "ETLDB")
@Table(name = "P_ETLProcessNodeInstance")
public class ETLProcessNodeInstanceEntry extends BaseEntry {


    private String transactionId;
    private String startTime;
    private String endTime;
    private String lastRunTime;//最后一次运行时间
    private String currentStatus;
    private String currentNodeId;
    private String executeMsg;
    private String startDate;//开始日期
    private String startMonth;//开始月份
    private int resultCode;//错误码
    private String runServerId;
    private String runServerIP;
    private long totalRunTime;//总运行时长
    private String runingFlag;//是否正在执行，1：正在执行，0：执行完
    private String responseCode;
    private String responseBody;
    private Document clientRequestDocument;
    /**
     * Starts at 1, so an instance reports a successful assertion until something sets it to 0.
     */
    private int assertResult = 1;//断言结果，0：不成功，1：成功
    private String lastCompensateTime;//最后一次补偿时间
    private int compensateFlag = 0;//是否进入补偿模式
    private int compensateRunCount = 0;//补偿次数
    private int compensateResultStatus = 12;//补偿状态
    /**
     * Capitalised field name; getLogStrategy and setLogStrategy are its only accessors here, and
     * the setter assigns it without this.
     */
    private String LogStrategy = "1";//日志处理策略，1:fulllog,2:summarylog
    private Document requestDocument;
    private String requestBody;
    private HashMap<String, String> requestHeader;
    private String requestMethod;
    private String processOwners;

    private String compensateRule;

    /**
     * Initialised to an empty list so the getter does not return null unless null is passed to the
     * setter.
     */
    private List<String> runingNodeIdQueue = new ArrayList<String>();
    private int endExecutionFlag = 0;//结束执行流程标志

    private boolean singleStep = false;//是否单步执行

    /**
     * 网关多分支的运行次数，当运行次数等于运行节点次数是，才会执行后续节点
     */
    private int gatewayBranchCount = 0;


    private String categoryId;
    private String processId;
    private String pNodeId;
    private String pNodeName;
    private String pNodeType;
    private String pNodeRole;
    private String targetId;
    private String sourceId;
    private String apiUrl;
    private String ruleId;
    /**
     * Defaults to 0, meaning no wait unless a timer value is set.
     */
    private int timeNodeSecond = 0;//定时器等待时长


    /**
     * 临时使用模型变量
     */
    private String approverUserIds = "";//当流程由审批任务过来时，这个变量用来传递审批人实际参与审批的用户ID
    private String approverEndUserIds = "";//审批人最终审批通过的用户ID

    private int approverFlag = 0;//展开模式下，0：仅流程责任人就能审批，1：流程审批人都允许才能审批，2：实例创建人也能审批。审批用的
    /**
     * Starts as an empty list; the getter hands out this same list, so callers that add remarks
     * change this instance.
     */
    private List<Document> approverRemarkDocs = new ArrayList<Document>();//审批人意见

    private Document tmpIndoc;//流程中循环流程时使用的变量


    /**
     * Stays null until addNodeMetaData or setNodeMetaData is called, so getNodeMetaData can return
     * null.
     */
    private Document nodeMetaData;//节点数据集合，用来在流程中缓存每个节点的输入输出变量

    private String dbConnId;
    private String tableName;

    private String metaDataConfigId;//源数据列表配置ID

    private long threadId;//执行的线程ID
    private String threadState;//线程状态

    private long totalInCount = 0;//输入数据量
    private long totalOutCount = 0;//输出数据量

    private long totalReadCount = 0;//读取数据条数
    /**
     * Cumulative write counters; each add method for one of these also increments the matching
     * last counter below.
     */
    private long insertSuccessCount = 0;//写入-新增成功条数
    private long updateSuccessCount = 0;//写入-修改成功条数
    private long deleteSuccessCount = 0;//写入-删除成功条数
    private long insertFailedCount = 0;//写入-新增失败条数
    private long updateFailedCount = 0;//写入-修改失败条数
    private long deleteFailedCount = 0;//写入-删除失败条数
    /**
     * Page numbering starts at 1, not 0.
     */
    private int currentPageNo = 1;//当前页数
    /**
     * Read together with breakPointTableName, which defaults to an empty string.
     */
    private long breakPointNum = 0;//当前表断点续存条数
    private String breakPointTableName = "";
    /**
     * Empty by default; the add methods turn it into a list such as "100,100,37".
     */
    private String readCountDetails = "";//每次读取数据条数，逗号分隔
    private String writeCountDetails = "";//每次写入数据条数，逗号分隔
    /**
     * 以下最后一次统计字段用于循环的统计展示
     */
    private long lastInsertSuccessCount = 0;//最后一次写入-新增成功条数
    private long lastUpdateSuccessCount = 0;//最后一次写入-修改成功条数
    private long lastDeleteSuccessCount = 0;//最后一次写入-删除成功条数
    private long lastInsertFailedCount = 0;//最后一次写入-新增失败条数
    private long lastUpdateFailedCount = 0;//最后一次写入-修改失败条数
    private long lastDeleteFailedCount = 0;//最后一次写入-删除失败条数

    /**
     * Set only through setters; nothing in this class sums node counters into them.
     */
    private long processTotalSuccessCount = 0;//所有节点的执行成功条数之和
    private long processTotalFailedCount = 0;//所有节点的执行失败条数之和
    private int processCompensateCount = 0;//流程补偿次数
    private String applicationId = "";//程序ID
    /**
     * An unset value is 0, which is none of the listed sources 1 to 3.
     */
    private int runProcessSource;//流程运行来源，1，任务列表点击运行，2，流程设计器点击运行，3，调度器运行
    /**
     * Not linked to the string startTime and endTime fields or to totalRunTime; each is set on its
     * own.
     */
    private long startTimeMillis;
    private long endTimeMillis;

    private String createTaskTime;
    private String createTaskServerId;
    private String processName;

    /**
     * A boolean getter named get rather than is, so the bean property is named singleStep.
     */
    public boolean getSingleStep() {
        return this.singleStep;
    }

    public void setSingleStep(boolean singleStep) {
        this.singleStep = singleStep;
    }

    /**
     * Appends the count after a comma, e.g. "" then 5 gives "5", then 3 gives "5,3". isNotBlank
     * also treats null or whitespace-only as empty, so those are replaced by the first count
     * instead of being appended to.
     */
    public void addReadCountDetails(int count) {
        if (StringUtils.isNotBlank(readCountDetails)) {
            readCountDetails = readCountDetails + "," + count;
        } else {
            readCountDetails = String.valueOf(count);
        }
    }

    public String getReadCountDetails() {
        return readCountDetails;
    }

    public void setReadCountDetails(String readCountDetails) {
        this.readCountDetails = readCountDetails;
    }

    /**
     * Same append rule as addReadCountDetails, applied to writeCountDetails.
     */
    public void addWriteCountDetails(int count) {
        if (StringUtils.isNotBlank(writeCountDetails)) {
            writeCountDetails = writeCountDetails + "," + count;
        } else {
            writeCountDetails = String.valueOf(count);
        }
    }

    public String getWriteCountDetails() {
        return writeCountDetails;
    }

    public void setWriteCountDetails(String writeCountDetails) {
        this.writeCountDetails = writeCountDetails;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public int getProcessCompensateCount() {
        return processCompensateCount;
    }

    public void setProcessCompensateCount(int processCompensateCount) {
        this.processCompensateCount = processCompensateCount;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Document> getApproverRemarkDocs() {
        return approverRemarkDocs;
    }

    public void setApproverRemarkDocs(List<Document> approverRemarkDocs) {
        this.approverRemarkDocs = approverRemarkDocs;
    }

    public String getApproverEndUserIds() {
        return approverEndUserIds;
    }

    public void setApproverEndUserIds(String approverEndUserIds) {
        this.approverEndUserIds = approverEndUserIds;
    }

    public String getBreakPointTableName() {
        return breakPointTableName;
    }

    public void setBreakPointTableName(String breakPointTableName) {
        this.breakPointTableName = breakPointTableName;
    }

    public long getBreakPointNum() {
        return breakPointNum;
    }

    public void setBreakPointNum(long breakPointNum) {
        this.breakPointNum = breakPointNum;
    }

    public int getCurrentPageNo() {
        return currentPageNo;
    }

    public void setCurrentPageNo(int currentPageNo) {
        this.currentPageNo = currentPageNo;
    }

    public String getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(String currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public String getLogStrategy() {
        return LogStrategy;
    }

    /**
     * Assigns the capitalised LogStrategy field.
     */
    public void setLogStrategy(String logStrategy) {
        LogStrategy = logStrategy;
    }

    public Document getTmpIndoc() {
        return tmpIndoc;
    }

    public void setTmpIndoc(Document tmpIndoc) {
        this.tmpIndoc = tmpIndoc;
    }

    public String getApproverUserIds() {
        return approverUserIds;
    }

    public void setApproverUserIds(String approverUserIds) {
        this.approverUserIds = approverUserIds;
    }

    public int getApproverFlag() {
        return approverFlag;
    }

    public void setApproverFlag(int approverFlag) {
        this.approverFlag = approverFlag;
    }

    public long getLastInsertSuccessCount() {
        return lastInsertSuccessCount;
    }

    public void setLastInsertSuccessCount(long lastInsertSuccessCount) {
        this.lastInsertSuccessCount = lastInsertSuccessCount;
    }

    public long getLastUpdateSuccessCount() {
        return lastUpdateSuccessCount;
    }

    public void setLastUpdateSuccessCount(long lastUpdateSuccessCount) {
        this.lastUpdateSuccessCount = lastUpdateSuccessCount;
    }

    public long getLastDeleteSuccessCount() {
        return lastDeleteSuccessCount;
    }

    public void setLastDeleteSuccessCount(long lastDeleteSuccessCount) {
        this.lastDeleteSuccessCount = lastDeleteSuccessCount;
    }

    public long getLastInsertFailedCount() {
        return lastInsertFailedCount;
    }

    public void setLastInsertFailedCount(long lastInsertFailedCount) {
        this.lastInsertFailedCount = lastInsertFailedCount;
    }

    public long getLastUpdateFailedCount() {
        return lastUpdateFailedCount;
    }

    public void setLastUpdateFailedCount(long lastUpdateFailedCount) {
        this.lastUpdateFailedCount = lastUpdateFailedCount;
    }

    public long getLastDeleteFailedCount() {
        return lastDeleteFailedCount;
    }

    public void setLastDeleteFailedCount(long lastDeleteFailedCount) {
        this.lastDeleteFailedCount = lastDeleteFailedCount;
    }

    public String getDbConnId() {
        return dbConnId;
    }

    public void setDbConnId(String dbConnId) {
        this.dbConnId = dbConnId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getMetaDataConfigId() {
        return metaDataConfigId;
    }

    public void setMetaDataConfigId(String metaDataConfigId) {
        this.metaDataConfigId = metaDataConfigId;
    }

    public long getProcessTotalSuccessCount() {
        return processTotalSuccessCount;
    }

    public void setProcessTotalSuccessCount(long processTotalSuccessCount) {
        this.processTotalSuccessCount = processTotalSuccessCount;
    }

    public long getProcessTotalFailedCount() {
        return processTotalFailedCount;
    }

    public void setProcessTotalFailedCount(long processTotalFailedCount) {
        this.processTotalFailedCount = processTotalFailedCount;
    }

    public String getThreadState() {
        return threadState;
    }

    public void setThreadState(String threadState) {
        this.threadState = threadState;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    /**
     * Computed on each call from the three cumulative success counters, e.g. 10 inserts, 2 updates
     * and 1 delete give 13; no total is stored.
     */
    public long getTotalSuccessCount() {
        return insertSuccessCount + updateSuccessCount + deleteSuccessCount;
    }

    public long getTotalFailedCount() {
        return insertFailedCount + updateFailedCount + deleteFailedCount;
    }

    /**
     * Same sum over the last counters, e.g. after the last counters are set to 0 and 4 inserts and
     * 1 update follow, this returns 5.
     */
    public long getLastTotalSuccessCount() {
        return lastInsertSuccessCount + lastUpdateSuccessCount + lastDeleteSuccessCount;
    }

    public long getLastTotalFailedCount() {
        return lastInsertFailedCount + lastUpdateFailedCount + lastDeleteFailedCount;
    }

    public long getInsertSuccessCount() {
        return insertSuccessCount;
    }

    /**
     * Sets only the cumulative value; lastInsertSuccessCount keeps its own value.
     */
    public void setInsertSuccessCount(long insertSuccessCount) {
        this.insertSuccessCount = insertSuccessCount;
    }

    /**
     * Raises both the cumulative and the last counter by one. For example, with the cumulative
     * count at 50 and the last count set to 0, three calls give 53 and 3.
     */
    public void addInsertSuccessCount() {
        this.insertSuccessCount++;
        this.lastInsertSuccessCount++;
    }

    public long getInsertFailedCount() {
        return insertFailedCount;
    }

    public void setInsertFailedCount(long insertFailedCount) {
        this.insertFailedCount = insertFailedCount;
    }

    /**
     * Same paired increment for insert failures.
     */
    public void addInsertFailedCount() {
        this.insertFailedCount++;
        this.lastInsertFailedCount++;
    }

    public long getTotalInCount() {
        return totalInCount;
    }

    public void setTotalInCount(long totalInCount) {
        this.totalInCount = totalInCount;
    }

    /**
     * Adds exactly one; there is no batch variant for the in and out counts.
     */
    public void addTotalInCount() {
        this.totalInCount += 1;
    }

    public long getTotalOutCount() {
        return totalOutCount;
    }

    public void setTotalOutCount(long totalOutCount) {
        this.totalOutCount = totalOutCount;
    }

    public void addTotalOutCount() {
        this.totalOutCount += 1;
    }

    public long getTotalReadCount() {
        return totalReadCount;
    }

    public void setTotalReadCount(long totalReadCount) {
        this.totalReadCount = totalReadCount;
    }

    /**
     * Adds one row; the int overload below adds a whole batch.
     */
    public void addTotalReadCount() {
        this.totalReadCount++;
    }

    /**
     * Adds the given batch size, e.g. 100 then 50 gives 150; a negative argument lowers the total.
     */
    public void addTotalReadCount(int totalReadCount) {
        this.totalReadCount = this.totalReadCount + totalReadCount;
    }

    public long getUpdateSuccessCount() {
        return updateSuccessCount;
    }

    public void setUpdateSuccessCount(long updateSuccessCount) {
        this.updateSuccessCount = updateSuccessCount;
    }

    /**
     * Paired increment for update successes, as in addInsertSuccessCount.
     */
    public void addUpdateSuccessCount() {
        this.updateSuccessCount++;
        this.lastUpdateSuccessCount++;
    }

    public long getDeleteSuccessCount() {
        return deleteSuccessCount;
    }

    public void setDeleteSuccessCount(long deleteSuccessCount) {
        this.deleteSuccessCount = deleteSuccessCount;
    }

    /**
     * Paired increment for delete successes.
     */
    public void addDeleteSuccessCount() {
        this.deleteSuccessCount++;
        this.lastDeleteSuccessCount++;
    }

    public long getUpdateFailedCount() {
        return updateFailedCount;
    }

    public void setUpdateFailedCount(long updateFailedCount) {
        this.updateFailedCount = updateFailedCount;
    }

    /**
     * Paired increment for update failures.
     */
    public void addUpdateFailedCount() {
        this.updateFailedCount++;
        this.lastUpdateFailedCount++;
    }

    public long getDeleteFailedCount() {
        return deleteFailedCount;
    }

    public void setDeleteFailedCount(long deleteFailedCount) {
        this.deleteFailedCount = deleteFailedCount;
    }

    /**
     * Paired increment for delete failures.
     */
    public void addDeleteFailedCount() {
        this.deleteFailedCount++;
        this.lastDeleteFailedCount++;
    }

    public Document getNodeMetaData() {
        return nodeMetaData;
    }

    /**
     * Creates the Document on first use. A repeated key overwrites the earlier value, e.g. putting
     * "out" twice keeps only the second value.
     */
    public void addNodeMetaData(String key, Object value) {
        if (nodeMetaData == null) {
            nodeMetaData = new Document();
        }
        nodeMetaData.put(key, value);
    }

    /**
     * Replaces the whole map; passing null is allowed, and the next addNodeMetaData starts a fresh
     * Document.
     */
    public void setNodeMetaData(Document nodeMetaData) {
        this.nodeMetaData = nodeMetaData;
    }

    public String getpNodeRole() {
        return pNodeRole;
    }

    public void setpNodeRole(String pNodeRole) {
        this.pNodeRole = pNodeRole;
    }

    public int getEndExecutionFlag() {
        return endExecutionFlag;
    }

    public void setEndExecutionFlag(int endExecutionFlag) {
        this.endExecutionFlag = endExecutionFlag;
    }

    public int getGatewayBranchCount() {
        return gatewayBranchCount;
    }

    public void setGatewayBranchCount(int gatewayBranchCount) {
        this.gatewayBranchCount = gatewayBranchCount;
    }

    /**
     * Returns the live list, so changes made by the caller are visible through this instance.
     */
    public List<String> getRuningNodeIdQueue() {
        return runingNodeIdQueue;
    }

    /**
     * Replaces the list reference; the previous list is no longer tied to this instance.
     */
    public void setRuningNodeIdQueue(List<String> runingNodeIdQueue) {
        this.runingNodeIdQueue = runingNodeIdQueue;
    }

    public String getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(String lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public int getTimeNodeSecond() {
        return timeNodeSecond;
    }

    public void setTimeNodeSecond(int timeNodeSecond) {
        this.timeNodeSecond = timeNodeSecond;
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

    public int getCompensateResultStatus() {
        return compensateResultStatus;
    }

    public void setCompensateResultStatus(int compensateResultStatus) {
        this.compensateResultStatus = compensateResultStatus;
    }

    public int getCompensateRunCount() {
        return compensateRunCount;
    }

    public void setCompensateRunCount(int compensateRunCount) {
        this.compensateRunCount = compensateRunCount;
    }

    public int getCompensateFlag() {
        return compensateFlag;
    }

    public void setCompensateFlag(int compensateFlag) {
        this.compensateFlag = compensateFlag;
    }

    public Document getRequestDocument() {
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

    /**
     * Declared as HashMap rather than Map, so the setter only accepts that implementation.
     */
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

    public String getLastCompensateTime() {
        return lastCompensateTime;
    }

    public void setLastCompensateTime(String lastCompensateTime) {
        this.lastCompensateTime = lastCompensateTime;
    }

    public int getAssertResult() {
        return assertResult;
    }

    public void setAssertResult(int assertResult) {
        this.assertResult = assertResult;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public Document getClientRequestDocument() {
        return clientRequestDocument;
    }

    public void setClientRequestDocument(Document clientRequestDocument) {
        this.clientRequestDocument = clientRequestDocument;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getRuningFlag() {
        return runingFlag;
    }

    public void setRuningFlag(String runingFlag) {
        this.runingFlag = runingFlag;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getExecuteMsg() {
        return executeMsg;
    }

    public void setExecuteMsg(String executeMsg) {
        this.executeMsg = executeMsg;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getpNodeId() {
        return pNodeId;
    }

    public void setpNodeId(String pNodeId) {
        this.pNodeId = pNodeId;
    }

    public String getpNodeName() {
        return pNodeName;
    }

    public void setpNodeName(String pNodeName) {
        this.pNodeName = pNodeName;
    }

    public String getpNodeType() {
        return pNodeType;
    }

    public void setpNodeType(String pNodeType) {
        this.pNodeType = pNodeType;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(String startMonth) {
        this.startMonth = startMonth;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getRunServerId() {
        return runServerId;
    }

    public void setRunServerId(String runServerId) {
        this.runServerId = runServerId;
    }

    public String getRunServerIP() {
        return runServerIP;
    }

    public void setRunServerIP(String runServerIP) {
        this.runServerIP = runServerIP;
    }

    public long getTotalRunTime() {
        return totalRunTime;
    }

    public void setTotalRunTime(long totalRunTime) {
        this.totalRunTime = totalRunTime;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getRunProcessSource() {
        return runProcessSource;
    }

    public void setRunProcessSource(int runProcessSource) {
        this.runProcessSource = runProcessSource;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public String getCreateTaskTime() {
        return createTaskTime;
    }

    public void setCreateTaskTime(String createTaskTime) {
        this.createTaskTime = createTaskTime;
    }

    public String getCreateTaskServerId() {
        return createTaskServerId;
    }

    public void setCreateTaskServerId(String createTaskServerId) {
        this.createTaskServerId = createTaskServerId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    /**
     * Remains 0 until set; this class never derives totalRunTime from startTimeMillis and
     * endTimeMillis.
     */
    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }
}
