/*
 * Writes the node's incoming data rows to one local file as comma-separated text, JSON or XML,
 * then hands the written path on to later nodes. startNode reads the node settings, trims and
 * reshapes the rows, builds the file name, writes the file and records counts on the node
 * instance; an exception there becomes a failure document instead of propagating. executeAssertion
 * then decides pass or fail: a failed assertion with assertAction "1" saves the instance and stops
 * the flow with "0", otherwise endNode saves the instance and routes on.
 */
package cn.dornetec.etl.process.engine.drive.impl.file;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * ETL本地文件输出
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.txtFileWriteNode", beanName = "数据流输出到文本文件",
        beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLTxtFileWriteNode extends AbsETLBaseNodeDrive {
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String dateTimeFormat = modelNodeDoc.getString("dateTimeFormat");
        String fileName = modelNodeDoc.getString("fileName");
        // A value of zero or less means no row limit, since trimming only happens for positive
        // values.
        int maxWriteNum = DocumentUtil.getInteger(modelNodeDoc, "maxWriteNum");
        String filePath = modelNodeDoc.getString("filePath");
        String tableColumns = DocumentUtil.getString(modelNodeDoc, "tableColumns", "[]");
        String assertAction = modelNodeDoc.getString("assertAction");
        String dataType = DocumentUtil.getString(modelNodeDoc, "dataType");
        String outputHeader = DocumentUtil.getString(modelNodeDoc, "outputHeader", "1");
        // Only the exact string "true", which is also the default when the setting is absent, sets
        // this flag; any other value clears it.
        boolean deleteNotConfigField = DocumentUtil.getString(modelNodeDoc, "deleteNotConfigField", "true").equals("true");
        // This id names the output path list both in indoc and, prefixed with the node id, in the
        // engine's global variables.
        String readFilePathsVariantId = DocumentUtil.getString(modelNodeDoc, "fileVariableId");

        Document varDoc = getParamsVariantDoc(engine, indoc, false);
        // Placeholders in the file name are filled from the flow variables before any timestamp is
        // added, so the timestamp step works on the resolved name.
        fileName = ETLSystemVarintUtil.replaceDocumentParams(fileName, varDoc);

        // An instance already stored for this transaction and node is reused so counts and results
        // land on it; otherwise a fresh one is used.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        List<Document> dataDocs = engine.getData(indoc);
        // With maxWriteNum 100 and 250 incoming rows, only the first 100 are kept, and the trimmed
        // list is put back into indoc so the json and xml output and later nodes see the same
        // rows.
        if (maxWriteNum > 0 && maxWriteNum < dataDocs.size()) {
            dataDocs = dataDocs.subList(0, maxWriteNum);
            indoc.put(ETLConstantUtil.DATAKEY, dataDocs);
        }
        // The timestamp goes before the part after the first dot: "out.txt" becomes "out" plus the
        // formatted current time plus ".txt", while "a.b.csv" becomes "a" plus time plus ".b.csv";
        // a name without a dot gets a trailing dot because substringAfter returns an empty string.
        if (StringUtils.isNotBlank(dateTimeFormat)) {
            String extFileName = StringUtils.substringAfter(fileName, ".");
            String bFileName = StringUtils.substringBefore(fileName, ".");
            fileName = bFileName + DateTimeUtil.getNow(dateTimeFormat) + "." + extFileName;
        }
        String fullFilePath = filePath + "/" + fileName;
        ETLProcessDebugLogUtil.log(engine, "调试", "输出数据流(" + dataDocs.size() + ")到文件:" + fullFilePath);
        indoc.put("fileName", fileName);
        indoc.put("filePath", fullFilePath);
        List<Document> nodeColumnConfigDocs = JsonUtil.jsonArray2docs(tableColumns);
        // Rows are reshaped in place by the column config before writing, so the text output sees
        // the configured columns.
        ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, nodeColumnConfigDocs, nodeId, dataDocs, deleteNotConfigField);
        LinkedHashMap<String, String> heads = new LinkedHashMap<>();
        // Header labels keep the config order through the LinkedHashMap and fall back to colId
        // when colName is absent.
        for (Document columnConfigDoc : nodeColumnConfigDocs) {
            String colId = columnConfigDoc.getString("colId");
            String colName = DocumentUtil.getString(columnConfigDoc, "colName", colId);
            heads.put(colId, colName);
        }
        boolean exceptionFlag = false;
        try {
            File file = new File(fullFilePath);
            StringBuilder outContentStr = new StringBuilder();
            // Only the "txt" branch writes in append mode, so content already in the file is kept;
            // the json and xml branches replace the file and serialize the whole indoc, not just
            // the rows.
            if (dataType.equals("txt")) {
                if (outputHeader.equals("1")) {
                    for (String key : heads.keySet()) {
                        if (outContentStr.length() > 0) {
                            outContentStr.append(",");
                        }
                        outContentStr.append(heads.get(key));
                    }
                    outContentStr.append("\n");
                }
                int totalRows = 0;
                for (Document dataDoc : dataDocs) {
                    // A newline goes before every row except the first, so no newline follows the
                    // last row; the header line already ends with its own newline.
                    if (totalRows > 0) {
                        outContentStr.append("\n");
                    }
                    int colNum = 0;
                    // Values follow each row document's own key order and are joined with commas
                    // without quoting.
                    for (String key : dataDoc.keySet()) {
                        if (colNum > 0) {
                            outContentStr.append(",");
                        }
                        outContentStr.append(DocumentUtil.getString(dataDoc, key));
                        colNum++;
                    }
                    // The buffer is flushed when the zero-based row index is a multiple of 50000,
                    // i.e. after rows 0, 50000, 100000 and so on, which bounds memory; the write
                    // after the loop flushes the remainder.
                    if (totalRows % 50000 == 0) {
                        FileUtils.writeStringToFile(file, outContentStr.toString(), "utf-8", true);
                        outContentStr = new StringBuilder();
                    }
                    totalRows++;
                }
                FileUtils.writeStringToFile(file, outContentStr.toString(), "utf-8", true);
            } else if (dataType.equals("json")) {
                FileUtils.writeStringToFile(file, JsonUtil.doc2Json(indoc), "utf-8");
            } else if (dataType.equals("xml")) {
                FileUtils.writeStringToFile(file, "<xml>" + JsonUtil.json2xml(JsonUtil.doc2Json(indoc)) + "</xml>", "utf-8");
            }
            List<String> readFileList = new ArrayList<>();
            readFileList.add(file.getPath());
            indoc.put(readFilePathsVariantId, readFileList);
            engine.getGlobalVariable().put(nodeId + "_" + readFilePathsVariantId, readFileList);
            // The success count is the number of rows handled and is only set when the whole write
            // finishes without an exception.
            insNode.setInsertSuccessCount(dataDocs.size());
            insNode.setLastInsertSuccessCount(insNode.getInsertSuccessCount());
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // On failure indoc is replaced by a fresh document holding state false, the node id,
            // the error message and an empty data list, and that is what the assertion and later
            // nodes receive.
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("nodeId", nodeId);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
            insNode.setResultCode(0);
        } finally {
            // This runs on both success and failure, so the assertion result is always recorded on
            // the instance and the engine.
            assertFlag = executeAssertion(engine, modelNodeDoc, insNode, indoc, exceptionFlag);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + ",成功写入数据量:" + insNode.getLastTotalSuccessCount() + ",断言结果为:" + (assertFlag == 1 ? "成立" : "失败"));

            // Returning from finally ends the node here; only assertAction "1" halts on a failed
            // assertion, any other value goes on to endNode with assertFlag 0.
            if (assertFlag == 0 && "1".equals(assertAction)) {
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        // Start status is recorded after the write, using whichever indoc is current: the original
        // or the error document.
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }


    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
                          Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {

        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        // The instance is saved after the base class handling; with gotoNextNodeFlag false the
        // method returns "1" without routing.
        saveInsNodes(engine, insNode);
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
        }
        return "1";
    }

    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc,
                                 ETLProcessNodeInstanceEntry insNode, Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        // Only exceptionAssert "0" lets an exception fail the assertion; with any other value this
        // method returns 1 even after an exception.
        if (exceptionAssert.equals("0")) {
            if (exceptionFlag) {
                return 0;
            }
        }
        return 1;
    }
}
