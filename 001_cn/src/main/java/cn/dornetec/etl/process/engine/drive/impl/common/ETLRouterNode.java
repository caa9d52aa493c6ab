/*
 * Passes the data flow on to the next node. It can first cut the data to a window of rows and log
 * it for debugging. startNode works out the startNo and endNo bounds by substituting variables and
 * then evaluating arithmetic, and slices the data list when splitData is "1". It then records the
 * node instance, calls outputDebugLog and hands off to endNode. endNode saves the instance, can
 * empty the data list, makes sure a data key exists and routes through goToNextNode. All bounds,
 * log targets and flags are read from the node's model document.
 */
package cn.dornetec.etl.process.engine.drive.impl.common;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "etl", beanId = "etl.drive.router", beanName = "路由节点驱动",
        beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLRouterNode extends AbsETLBaseNodeDrive {

    /**
     * Negative bounds count back from the end of the list, and bounds past the end are clamped.
     * With 10 rows, startNo -3 and endNo 0 yield rows 7 to 9.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,
                            Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String dataSplit = DocumentUtil.getString(modelNodeDoc, "splitData", "0");
        int startNo = 0;
        if (modelNodeDoc.containsKey("startNo")) {
            String startNoStr = DocumentUtil.getString(modelNodeDoc, "startNo");
            // Only a bound containing "$" is substituted and evaluated; a plain number goes
            // straight to parseInt.
            if (startNoStr.contains("$")) {
                startNoStr = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, startNoStr, indoc, true);
                // Evaluation runs only when the substituted text contains a + or - and is made
                // only of arithmetic characters. "$x+1" with x = 4 becomes "4+1" and evaluates to
                // 5. A product such as "2*3" is not evaluated and reaches parseInt unchanged,
                // which throws NumberFormatException.
                if ((startNoStr.contains("+") || startNoStr.contains("-")) && isArithmeticExpression(startNoStr)) {
                    startNoStr = DynamicCodeUtil.invoke(nodeId, "function run(){return " + startNoStr + ";}", "run", new Object[]{""}).toString();
                }
            }
            // A non-numeric result throws NumberFormatException here, before the instance node is
            // loaded.
            startNo = Integer.parseInt(startNoStr);
        }
        int endNo = 0;
        if (modelNodeDoc.containsKey("endNo")) {
            String endNoStr = DocumentUtil.getString(modelNodeDoc, "endNo");
            // A "++N" or "--N" end is relative to the startNo resolved above and takes no
            // variables: startNo 10 with "++5" slices rows 10 to 14, and with "--3" rows 7 to 9.
            if (endNoStr.startsWith("++")) {
                endNoStr = StringUtils.substringAfter(endNoStr, "++");
                endNo = startNo + Integer.parseInt(endNoStr);
            } else if (endNoStr.startsWith("--")) {
                endNoStr = StringUtils.substringAfter(endNoStr, "--");
                endNo = startNo;
                startNo = startNo - Integer.parseInt(endNoStr);
            } else {
                if (endNoStr.contains("$")) {
                    endNoStr = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, endNoStr, indoc, true);
                    if ((endNoStr.contains("+") || endNoStr.contains("-")) && isArithmeticExpression(endNoStr)) {
                        endNoStr = DynamicCodeUtil.invoke(nodeId, "function run(){return " + endNoStr + ";}", "run", new Object[]{""}).toString();
                    }
                }
                endNo = Integer.parseInt(endNoStr);
            }
        }
        // Reuses the instance record already stored for this transaction and node, or starts a new
        // one; endNode saves it.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        insNode.setTargetId(modelNodeDoc.getString("targetId"));
        insNode.setSourceId(modelNodeDoc.getString("sourceId"));
        List<Document> dataDocs = engine.getData(indoc);
        Document newindoc;
        if (dataSplit.equals("1")) {
            //数据切割
            if (startNo > dataDocs.size()) {
                startNo = dataDocs.size();
            } else if (startNo < 0) {
                startNo = Math.max(dataDocs.size() + startNo, 0);
            }
            newindoc = new Document();
            List<Document> subDataDocs = new ArrayList<>();
            // Every key except the data key, matched case-insensitively, is carried over by
            // reference, so the sliced document keeps the original's other entries.
            for (String key : indoc.keySet()) {
                if (!key.equalsIgnoreCase(ETLConstantUtil.DATAKEY)) {
                    newindoc.put(key, indoc.get(key));
                }
            }
            if (endNo > 0) {
                if (endNo > dataDocs.size()) {
                    endNo = dataDocs.size();
                }
                // subList returns a view backed by dataDocs, not a copy. It throws if startNo ends
                // up above endNo, for example startNo 8 with endNo 5.
                subDataDocs = dataDocs.subList(startNo, endNo);
            } else if (endNo == 0) {
                subDataDocs = dataDocs.subList(startNo, dataDocs.size());
            } else if (endNo < 0) {
                // A negative endNo counts back from the end: with 10 rows, endNo -2 becomes 8. It
                // is not clamped, so an endNo below -size gives a negative index and subList
                // throws.
                endNo = dataDocs.size() + endNo;
                subDataDocs = dataDocs.subList(startNo, endNo);
            }
            ETLProcessDebugLogUtil.log(engine, "调试", "开始切分数据:" + startNo + "=>" + endNo);
            newindoc.put(ETLConstantUtil.DATAKEY, subDataDocs);
        } else {
            // Without splitting, the same indoc object is passed on unchanged.
            newindoc = indoc;
        }
        setStartNodeStatus(engine, modelNodeDoc, insNode, newindoc);
        outputDebugLog(engine, modelNodeDoc, newindoc);
        return endNode(engine, modelNodeDoc, insNode, newindoc, params, assertFlag, true);
    }

    /**
     * True only for a non-null string made entirely of digits, whitespace, decimal points,
     * parentheses and the operators + - * / %. This limits what reaches the dynamic evaluator to
     * plain arithmetic.
     */
    private static boolean isArithmeticExpression(String expr) {
        return expr != null && expr.matches("[0-9+\\-*/%().\\s]+");
    }

    /**
     * Writes the data flow to the application log ("1"), the process debug log ("2") or a file
     * ("3"), chosen by outputType; "4" turns logging off. outputRows picks the content: "1" logs
     * each row, "2" only the non-data entries plus the global variables, "4" only the row count,
     * and any other value the whole document.
     */
    public void outputDebugLog(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc) throws Exception {
        String outputType = DocumentUtil.getString(modelNodeDoc, "outputType");
        if (outputType.equals("4")) {
            return;
        }
        int maxWriteNum = DocumentUtil.getInteger(modelNodeDoc, "maxWriteNum");
        int startNum = DocumentUtil.getInteger(modelNodeDoc, "startNum");
        String logFilePath = modelNodeDoc.getString("logFilePath");
        String outputRows = DocumentUtil.getString(modelNodeDoc, "outputRows", "1");
        String debugOnlyFlag = DocumentUtil.getString(modelNodeDoc, "debugOnlyFlag", "1");
        String pNodeId = DocumentUtil.getString(modelNodeDoc, "pNodeId");
        // debugOnlyFlag "2" logs on every run, and "1" logs only when the engine is in debug mode;
        // any other value logs nothing.
        if (debugOnlyFlag.equals("2") || (debugOnlyFlag.equals("1") && engine.getDebug())) {
            List<Document> logDocs = engine.getData(indoc);
            // maxWriteNum caps the end index at the list size, and startNum is clamped to that end. For
            // example, maxWriteNum 10 with 3 rows logs rows startNum to 2.
            if (maxWriteNum > 0) {
                int epos = 0;
                if (maxWriteNum < logDocs.size()) {
                    epos = maxWriteNum;
                } else {
                    epos = logDocs.size();
                }
                logDocs = logDocs.subList(Math.min(startNum, epos), epos);
            }
            // The logged copy holds the capped row list, and indoc itself is left unchanged.
            Document newdoc = new Document();
            for (String key : indoc.keySet()) {
                if (!key.equalsIgnoreCase(ETLConstantUtil.DATAKEY)) {
                    newdoc.put(key, indoc.get(key));
                }
            }
            newdoc.put(ETLConstantUtil.DATAKEY, logDocs);
            if (outputType.equals("1")) {
                if (outputRows.equals("1")) {
                    for (Document logDoc : logDocs) {
                        LogUtil.info(pNodeId + "=>" + JsonUtil.doc2Json(logDoc));
                    }
                } else if (outputRows.equals("2")) {
                    newdoc.remove(ETLConstantUtil.DATAKEY);
                    LogUtil.info(JsonUtil.doc2Json(newdoc));
                    LogUtil.info("全局变量:" + engine.getGlobalVariable());
                } else if (outputRows.equals("4")) {
                    LogUtil.info("总记录数:" + logDocs.size());
                } else {
                    String jsonStr = JsonUtil.doc2Json(newdoc);
                    LogUtil.info(jsonStr);
                    LogUtil.info("全局变量:" + engine.getGlobalVariable());
                }
            } else if (outputType.equals("2")) {
                if (outputRows.equals("1")) {
                    for (Document logDoc : logDocs) {
                        ETLProcessDebugLogUtil.log(engine, "调试", JsonUtil.doc2Json(logDoc, true));
                    }
                } else if (outputRows.equals("2")) {
                    newdoc.remove(ETLConstantUtil.DATAKEY);
                    ETLProcessDebugLogUtil.log(engine, "调试", JsonUtil.doc2Json(newdoc, true));
                    // In the debug-log mode, the global variables and the row count still go to
                    // the application log.
                    LogUtil.info("全局变量:" + engine.getGlobalVariable());
                } else if (outputRows.equals("4")) {
                    LogUtil.info("总记录数:" + logDocs.size());
                } else {
                    String jsonStr = JsonUtil.doc2Json(newdoc, true);
                    ETLProcessDebugLogUtil.log(engine, "调试", jsonStr);
                }
            } else if (outputType.equals("3")) {
                // A blank logFilePath falls back to the attachment base directory, and the file is
                // named after the transaction id.
                if (StringUtils.isBlank(logFilePath)) {
                    logFilePath = AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.ATTACHMENTSPATH);
                }
                String fullFilePath = logFilePath + "/" + engine.getTransactionId() + ".json";
                ETLProcessDebugLogUtil.log(engine, "调试", "输出数据流日志到文件:" + fullFilePath);
                if (outputRows.equals("1")) {
                    for (Document logDoc : logDocs) {
                        String jsonStr = JsonUtil.doc2Json(logDoc);
                        // Per-row output appends each row's JSON to the file with no separator
                        // between rows. The other modes overwrite the file.
                        FileUtils.writeStringToFile(FileUtils.getFile(fullFilePath), jsonStr, "utf-8", true);
                    }
                } else if (outputRows.equals("2")) {
                    newdoc.remove(ETLConstantUtil.DATAKEY);
                    FileUtils.writeStringToFile(FileUtils.getFile(fullFilePath), JsonUtil.doc2Json(newdoc, true), "utf-8");
                    LogUtil.info("全局变量:" + engine.getGlobalVariable());
                } else if (outputRows.equals("4")) {
                    LogUtil.info("总记录数:" + logDocs.size());
                } else {
                    String jsonStr = JsonUtil.doc2Json(newdoc, true);
                    FileUtils.writeStringToFile(FileUtils.getFile(fullFilePath), jsonStr, "utf-8");
                }
            }
        }
    }

    /**
     * Runs at the end of startNode: it saves the instance record first, then optionally empties
     * the data list before routing.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc,
                          ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        String nodeId = modelNodeDoc.getString("pNodeId");
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        if (DocumentUtil.getString(modelNodeDoc, "clearProcessMainData").equals("1")) {
            // Clears the list in place, so any holder of the same list sees it empty.
            engine.getData(indoc).clear();
            ETLProcessDebugLogUtil.log(engine, "调试", "提示:" + nodeId + "清空数据流!");
        }
        // Guarantees the next node finds a data list even when the input had none.
        if (!indoc.containsKey(ETLConstantUtil.DATAKEY)) {
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
        }
        return engine.goToNextNode(modelNodeDoc, insNode, indoc, assertFlag);
    }
}
