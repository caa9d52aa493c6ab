/*
 * Declares the ETL process engine contract. It has lifecycle calls that initialise, start, run,
 * approve, compensate and end a process, and calls that drive control from a node or router to the
 * next. It also has accessors for per-run state such as request data, process parameters,
 * counters, flags and thread and gateway branches. An engine instance is passed to events through
 * IETLBaseEvent.execute and to pool threads through ETLThreadUtil.asynchronousStartNode, so
 * several threads reach one instance; the shared maps are typed as ConcurrentHashMap, which allows
 * that access.
 */
package cn.dornetec.etl.base;

import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.engine.dao.IETLProcessNodeHistoryDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.etl.process.task.model.ETLProcessTaskQueueEntry;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

/**
 * @Description: 流程引擎接口
 */
public interface IETLBaseProcessEngine {
    void  addApiResultData(String dataKey, Object dataObj);

    /**
     * Callers writing to this ConcurrentHashMap must not use null keys or values, because that map
     * type rejects them with a NullPointerException.
     */
    ConcurrentHashMap<String, Object> getGlobalVariable();
    void endExecution() throws Exception;

    void changeProcessCompensateStatus() throws Exception;

    /**
     * Node IDs are plain strings here and in getNodeAlreadyRunCount, matching the nodeId
     * parameters of run and approve.
     */
    List<String> getRuningNodeIdQueue() throws Exception;

    int getNodeAlreadyRunCount(String nodeId) throws Exception;

    /**
     * 开始流程
     * @param indoc
     * @return
     */
    public Document start(String userId, Document indoc, Document nodeDoc) throws Exception;

    /**
     * 运行节点
     * @param nodeId
     * @param indoc
     * @return
     */
    public Document run(String userId, String nodeId, Document indoc, Document nodeDoc) throws Exception;

    /**
     * 审批通过
     * @param nodeId
     * @param indoc
     * @return
     */
    public Document approve(String userId, String nodeId, Document indoc, Document nodeDoc,String thirdParam) throws Exception ;



    /**
     * 回滚(单步回滚,结束回滚)
     * @param compensateIndoc     单步补偿参数
     * @param compensateNodeId    需要补偿的节点Id
     * @param singleStep          true:表示单步补偿,false:表示直接补偿到尽头
     * @return
     */
    public Document compensate(String userId, String nodeId, String compensateNodeId, Document compensateIndoc, boolean singleStep) throws Exception;
    /**
     * 结束流程
     * @param processInstanceId
     * @return
     */
    public void end(String processInstanceId);

    /**
     * init takes the whole request context in one call: user, application ID, data document,
     * headers, request URI and a test document, plus a compensation flag and process ID; the
     * request accessors further down expose the same kinds of values.
     */
    public Document init(String userId, String applicationId,boolean isCompensate, Document dataDoc, String compensateProcessId, HashMap<String, String> headers, String requestURI, Document testDoc) throws Exception;

    //更新节点运行状态,并驱动下一个节点运行
    public Document executeNodeDrive(Document docConfig) throws Exception;


    /**
     * 驱动切换到下一个节点
     * @return
     */
    String goToNextNode(Document indoc, ETLProcessNodeInstanceEntry nodeInstance, Document drivelinkDoc, int checkLockType)throws Exception ;

    /**
     * 驱动切换到下一个路由
     * @return
     */
    String goToNextRouter(Document indoc, ETLProcessNodeInstanceEntry nodeInstance, Document drivelinkDoc, List<Document> nodeRunDirRelationArray, int checkLockType)throws Exception;


    /**
     * Start and end times come back as strings, so the caller must parse them before comparing or
     * computing with them; the overloads differ in taking an input document or a node ID and map
     * key.
     */
    String getLastStartTime() throws Exception ;
    String getLastStartTime(Document indoc) throws Exception ;
    String getLastEndTime() throws Exception;
    String getLastEndTime(Document indoc) throws Exception;
    String getLastEndTime(String nodeId, String mapKey) throws Exception;
    boolean isNewProcess(String status) throws Exception;

    IETLProcessInstanceDao getProcessInstanceDao();

    IETLProcessNodeHistoryDao getProcessNodeHistoryDao();

    //总览流程实例id
    public String getProcessId();

    public void setProcessId(String processId);

    public String getTransactionId();

    /**
     * ETLThreadUtil.endThread and getThreadName take a transaction ID and match threads whose
     * names start with ETL_ followed by it.
     */
    public void setTransactionId(String spiProcessInstanceId);

    public List<Document> getCurrentNodeDocList();

    public void setCurrentNodeDocList(List<Document> currentNodeDocList);

    public boolean getDebug();

    public void setDebug(boolean debug);

    public P_ETLProcessModelConfig getProcessNodeConfig();

    public void setProcessNodeConfig(P_ETLProcessModelConfig spiProcessModelConfig);

    public int getRunNodeCount();

    public void setRunNodeCount(int runNodeCount);

    public int getMaxNodeCount();

    public void setMaxNodeCount(int maxNodeCount);

    public String getResultMsg();

    public void setResultMsg(String resultMsg);

    /**
     * Process parameters are string-to-string: getProcessParam reads one by code, addProcessParam
     * adds one and getProcessParams returns the whole ConcurrentHashMap.
     */
    public String getProcessParam(String code);

    /**
     * These three map a status string to a code, an assert string and a not-assert string;
     * addNodeAssertResult records a result against a status.
     */
    String getStatusCode(String status);

    String getAssert(String status);

    String getNotAssert(String status);

    void addNodeAssertResult(String status, String result);
    public void clearData(Document indoc);

    int getEngineCompenstateStatus();

    void addProcessParam(String paramCode, String paramValue);
    public ConcurrentHashMap<String, String> getProcessParams();

    List<File> getFiles();
    void setFiles(List<File> files);

    String getUserId();

    void setUserId(String userId);

    int getResultCode();

    void setResultCode(int resultCode);

    /**
     * Thread branches map a branch name to a thread ID string, while gateway branches map a
     * gateway ID to an int branch value.
     */
    ConcurrentHashMap<String, String> getThreadBranch();

    void addThreadBranch(String branch, String threadId);

    ConcurrentHashMap<String, Integer> getGatewayBranch();

    void addGatewayBranch(String gatewayId, int branch);

    /**
     * getRequestHeader is overloaded: given a name it returns one header value, and with no
     * arguments it returns the whole header map, a plain HashMap rather than a concurrent one.
     */
    public String getRequestParam(String requestParamName);

    String getRequestHeader(String requestParamName);

    Document getRequestDocument();

    void setRequestDocument(Document requestDocument);

    String getRequestBody();

    void setRequestBody(String requestBody);

    HashMap<String, String> getRequestHeader();

    void setRequestHeader(HashMap<String, String> headers);

    String getRequestMethod();

    void setRequestMethod(String requestMethod);

    boolean getRunEndProcessFlag();

    void setRunEndProcessFlag(boolean runEndProcessFlag);

    boolean getCompensateRuningStatus();

    void setCompensateRuningStatus(boolean compensateRuningStatus);

    int getProcessTransactionFlag();

    void setProcessTransactionFlag(int processTransactionFlag);

    /**
     * End node IDs are kept as a Set, so the returned collection holds each ID at most once.
     */
    Set<String> getEndNodeIds();

    public void addEndNodeIds(String nodeId);

    //获取数据总条数
    long getDataTotalCount(Document docConfig);

    //获取数据
    List<Document> getData(Document docConfig);

    Object get(String key);

    void put(String key,Object val);

    int getCommitCount();

    void setCommitCount(int commitCount);

    /**
     * singleStep and compensateIndoc have the same names and types as the last two parameters of
     * compensate.
     */
    boolean getSingleStep();

    void setSingleStep(boolean singleStep);

    Document getCompensateIndoc();

    void setCompensateIndoc(Document compensateIndoc);

    ETLProcessTaskQueueEntry getProcessTaskQueueEntry();

    void setProcessTaskQueueEntry(ETLProcessTaskQueueEntry processTaskQueueEntry);
    String getLastSuccessEndTime() throws Exception;

    String getLastSuccessStartTime() throws Exception;

    /**
     * The data end flag is read, set and cancelled per docConfig document; the read form returns a
     * string.
     */
    String getDataEndFlag(Document docConfig);

    void cancelDataEndFlag(Document docConfig);
    void setDataEndFlag(Document docConfig);

    ConcurrentHashMap<String, String> getAllRunThreadIds();

    void setAllRunThreadIds(ConcurrentHashMap<String, String> allRunThreadIds);

    //流程运行来源
    int  getRunProcessSource();

    void  setRunProcessSource(int runProcessSource);

    ETLProcessNodeInstanceEntry  getProcessInsNode();

    void setProcessInsNode(ETLProcessNodeInstanceEntry processInsNode);
}
