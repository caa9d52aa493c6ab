/*
 * Sends an e-mail notification as one node of an ETL process run. When a recipient is configured,
 * it gathers run-wide variables (times, counts summed over target and source node instances, the
 * incoming fields and the process's global variables). It fills them into title, recipient and
 * body, rendering the body with Velocity when bodyType is velocity, attaches files named in
 * configuration or listed by a previous node, and sends through MessageUtil. A failure replaces
 * the flowing document with an error document. An assertion then either stops the process here or
 * lets endNode save the node and route on.
 */
package cn.dornetec.etl.process.engine.drive.impl.message;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.message.service.MessageUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.bson.Document;

/**
 * Registered as a singleton, so every call of this node type shares the one Velocity engine held
 * in the field below.
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.msgNode", beanName = "邮件提醒节点驱动", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLMsgNode extends AbsETLBaseNodeDrive {
    /**
     * One engine is shared by all calls; it is used only through evaluate, with a new context and
     * writer each time.
     */
    private VelocityEngine ve = new VelocityEngine();

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        // mailFileFrom defaults to "0" (no attachments). prevNodeReadFileId defaults to the
        // constant key under which a previous node's file list is looked up.
        String bodyType = DocumentUtil.getString(modelNodeDoc, "bodyType");
        String filePath = DocumentUtil.getString(modelNodeDoc, "filePath");
        String mailFileFrom = DocumentUtil.getString(modelNodeDoc, "mailFileFrom", "0");
        String prevNodeReadFileId = DocumentUtil.getString(modelNodeDoc, "prevNodeReadFileId", ETLConstantUtil.NODE_READ_FIELLIST);
        String assertAction = modelNodeDoc.getString("assertAction");
        String sendTo = modelNodeDoc.getString("sendTo");
        String title = modelNodeDoc.getString("title");
        String body = modelNodeDoc.getString("body");
        Document vardoc = getParamsVariantDoc(engine, indoc, true);
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        // The node is marked started before anything is sent, so a failure below still leaves a
        // started record for endNode or the assertion path to save.
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        boolean exceptionFlag = false;
        try {
            ETLProcessDebugLogUtil.log(engine, "通知", "准备发送消息给:" + modelNodeDoc.getString("sendTo"));
            // With a blank recipient no mail is sent and no error is raised; the assertion and
            // routing below still run.
            if (StringUtils.isNotBlank(sendTo)) {
                vardoc.put("processName", engine.getProcessNodeConfig().getConfigName());
                vardoc.put("processId", engine.getProcessNodeConfig().getProcessId());
                vardoc.put("resultMsg", engine.getResultMsg());
                ETLProcessNodeInstanceEntry processInsNode = engine.getProcessInstanceDao().getProcessInsNode(engine.getTransactionId());
                if (processInsNode != null)
                    vardoc.put("startTime", processInsNode.getStartTime());
                vardoc.put("endTime", DateTimeUtil.getNow());
                for (String key : indoc.keySet()) {
                    if (!key.equalsIgnoreCase(ETLConstantUtil.DATAKEY)) {
                        vardoc.put(key, indoc.get(key));
                    }
                }
                // Totals are summed as in the DingTalk node. Example: targets with 4 and 6 inserts
                // and 1 failed update give totalSuccessCount 10 and totalFailedCount 1.
                List<ETLProcessNodeInstanceEntry> allInsNode = engine.getProcessInstanceDao().listInsNodesByNodeRole(engine.getTransactionId(), "target");
                long insertSuccessCount = 0;
                long updateSuccessCount = 0;
                long deleteSuccessCount = 0;
                long insertFailedCount = 0;
                long updateFailedCount = 0;
                long deleteFailedCount = 0;
                for (ETLProcessNodeInstanceEntry insNodeItem : allInsNode) {
                    insertSuccessCount += insNodeItem.getInsertSuccessCount();
                    updateSuccessCount += insNodeItem.getUpdateSuccessCount();
                    deleteSuccessCount += insNodeItem.getDeleteSuccessCount();
                    insertFailedCount += insNodeItem.getInsertFailedCount();
                    updateFailedCount += insNodeItem.getUpdateFailedCount();
                    deleteFailedCount += insNodeItem.getDeleteFailedCount();
                }
                long readTotalCount = 0;
                allInsNode = engine.getProcessInstanceDao().listInsNodesByNodeRole(engine.getTransactionId(), "source");
                for (ETLProcessNodeInstanceEntry insNodeItem : allInsNode) {
                    readTotalCount += insNodeItem.getTotalReadCount();
                }
                vardoc.put("totalSuccessCount", insertSuccessCount + updateSuccessCount + deleteSuccessCount);
                vardoc.put("totalFailedCount", insertFailedCount + updateFailedCount + deleteFailedCount);
                vardoc.put("totalReadCount", readTotalCount);
                // Global variables are added last, so they override any same-named key, e.g. a
                // global endTime replaces the send time set above.
                vardoc.putAll(engine.getGlobalVariable());
                // Placeholder substitution is skipped for a Velocity body so template syntax
                // reaches Velocity untouched; title and recipients are always substituted.
                if (!bodyType.equalsIgnoreCase("velocity")) {
                    body = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, body, vardoc, false);
                }
                title = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, title, vardoc, false);
                sendTo = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, sendTo, vardoc, false);

                if (bodyType.equalsIgnoreCase("velocity")) {
                    StringWriter writer = new StringWriter();
                    VelocityContext context = new VelocityContext();
                    // Placeholder substitution does not run on a velocity body. Velocity sees the
                    // engine, all variables and the row data, which the variable document leaves
                    // out.
                    context.put("engine", engine);
                    for (String key : vardoc.keySet()) {
                        context.put(key, vardoc.get(key));
                    }
                    context.put(ETLConstantUtil.DATAKEY, indoc.get(ETLConstantUtil.DATAKEY));
                    // Renders the body as a Velocity template against the context and replaces it
                    // with the rendered text.
                    ve.evaluate(context, writer, "", body);
                    body = writer.toString();
                }
                // "1" takes comma-separated paths from configuration; "2" takes a list a previous
                // node produced. Any other value except "0" leaves the list null, and the mail
                // goes out with an empty attachment map.
                if (!mailFileFrom.equals("0")) {
                    List<String> filePathArray = null;
                    if (mailFileFrom.equals("2")) {
                        if (indoc.containsKey(prevNodeReadFileId)) {
                            filePathArray = indoc.getList(prevNodeReadFileId, String.class);
                        } else {
                            // Falls back to the global variable of the same name when the incoming
                            // document lacks the key; if neither holds a list, no files are
                            // attached.
                            filePathArray = (List<String>) engine.getGlobalVariable().get(prevNodeReadFileId);
                        }
                    } else if (mailFileFrom.equals("1")) {
                        // Placeholders are filled first, then backslashes become slashes before
                        // the split. Example: "D:\out\a.csv,D:\out\b.csv" becomes two paths ending
                        // in a.csv and b.csv.
                        filePath = ETLSystemVarintUtil.replaceDocumentParams(filePath, vardoc).replace("\\", "/");
                        filePathArray = CommonUtil.splitAsList(filePath, ",");
                    }
                    HashMap<String, String> fileListMap = new HashMap<>();
                    if (filePathArray != null) {
                        ETLProcessDebugLogUtil.log(engine, "调试", "发送邮件附件:" + filePathArray);
                        for (String filePathItem : filePathArray) {
                            if (filePathItem.contains("\\")) {
                                filePathItem = filePathItem.replace("\\", "/");
                            }
                            // Attachments are keyed by file name, so two paths ending in the same
                            // name keep only the later one.
                            String fileName = StringUtils.substringAfterLast(filePathItem, "/");
                            fileListMap.put(fileName, filePathItem);
                        }
                    }
                    MessageUtil.sendMail(sendTo, "", title, body, fileListMap);
                } else {
                    MessageUtil.sendMail(sendTo, "", title, body, null);
                }
            }
        } catch (Exception e) {
            // On failure the flowing document is replaced by an error document with state false,
            // errcode 500, the exception message and an empty data list. Later nodes receive that
            // instead of the input.
            ExceptionUtil.log(e);
            exceptionFlag = true;
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("errcode", 500);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
        } finally {
            // Runs after success and after failure alike, so every run records an assertion result
            // on the node and with the engine.
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            // A failed assertion with assertAction "1" saves the node, sets the result message and
            // returns "0" from the finally block, skipping endNode and routing.
            if (assertFlag == 0 && ("1".equals(assertAction))) {
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    /**
     * Lets the base class close the node, persists the instance record, then routes to the next
     * node or returns "1" when routing is off.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        } else {
            return "1";
        }
    }

    /**
     * Returns 0 only when exceptionAssert is "0" and an exception occurred. Example:
     * exceptionAssert "0" with a failed send gives 0; any other setting, or a successful send,
     * gives 1.
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        if (exceptionAssert.equals("0") && exceptionFlag) {
            return 0;
        } else {
            return 1;
        }
    }

}
