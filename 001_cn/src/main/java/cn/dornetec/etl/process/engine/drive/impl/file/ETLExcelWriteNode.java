/*
 * Writes the node's incoming rows to one spreadsheet file and publishes the written path for later
 * nodes. startNode caps the row count, builds a file name that may carry a timestamp, formats the
 * rows by the column configuration, and builds an ordered map from column id to header title.
 * EasyExcelUtil then writes the file. The path list goes into indoc under the fileVariableId
 * setting and into the global variables under nodeId + "_" + that id, which is where
 * ETLExcelReadNode's readType "5" looks for paths. An assertion then decides whether the flow
 * stops or goes through endNode.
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
import cn.dornetec.framework.core.util.EasyExcelUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * ETL 数据流输出到excel节点数据处理驱动类
 */
@BeanConfig(beanId = "etl.drive.excelWriteNode", beanName = "数据流输出到Excel节点", appId = "etl", autowired = true,
        singleton = true, hotMode = true, beanType = "Service")
public class ETLExcelWriteNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String nodeName = modelNodeDoc.getString("pNodeIName");
        String dateTimeFormat = modelNodeDoc.getString("dateTimeFormat");
        String fileName = modelNodeDoc.getString("fileName");
        int maxWriteNum = DocumentUtil.getInteger(modelNodeDoc, "maxWriteNum");
        String filePath = modelNodeDoc.getString("filePath");
        String tableColumns = DocumentUtil.getString(modelNodeDoc, "tableColumns", "[]");
        String assertAction = modelNodeDoc.getString("assertAction");
        // Any value other than "true" turns this off. The flag is passed to the column formatter.
        boolean deleteNotConfigField = DocumentUtil.getString(modelNodeDoc, "deleteNotConfigField", "true").equals("true");
        String readFilePathsVariantId = DocumentUtil.getString(modelNodeDoc, "fileVariableId");

        Document varDoc = getParamsVariantDoc(engine, indoc, false);
        fileName = ETLSystemVarintUtil.replaceDocumentParams(fileName, varDoc);
        // An instance record already stored for this transaction and node is reused.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null)
            insNode = new ETLProcessNodeInstanceEntry();

        List<Document> dataDocs = engine.getData(indoc);
        // With 1000 rows and maxWriteNum 200, only the first 200 are written. Zero or a negative
        // value writes everything. subList gives a view of the original list.
        if(maxWriteNum>0 && maxWriteNum<dataDocs.size()){
            dataDocs = dataDocs.subList(0, maxWriteNum);
        }
        // Same naming rule as the read node: "out.xlsx" becomes "out" + stamp + ".xlsx", split at
        // the first dot.
        if (StringUtils.isNotBlank(dateTimeFormat)) {
            String extFileName = StringUtils.substringAfter(fileName, ".");
            String bFileName = StringUtils.substringBefore(fileName, ".");
            fileName = bFileName + DateTimeUtil.getNow(dateTimeFormat) + "." + extFileName;
        }
        String fullFilePath = filePath + "/" + fileName;
        ETLProcessDebugLogUtil.log(engine, "调试", "输出数据流("+dataDocs.size()+")到文件:"+fullFilePath);
        List<Document> nodeColumnConfigDocs = JsonUtil.jsonArray2docs(tableColumns);
        // The rows are formatted in place before writing, so the written cells reflect the
        // configured column handling.
        ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, nodeColumnConfigDocs, nodeId, dataDocs, deleteNotConfigField);


        // LinkedHashMap keeps configuration order, so columns are written in the order they are
        // configured. A repeated colId keeps its first position and takes the last name. colName
        // falls back to colId.
        Map<String, String> headMap = new LinkedHashMap<>();
        List<String> headList = new ArrayList<>();
        for (Document columnConfigDoc : nodeColumnConfigDocs) {
            String colId = columnConfigDoc.getString("colId");
            String colName = DocumentUtil.getString(columnConfigDoc,"colName", colId);
            headList.add(colName);
            headMap.put(colId, colName);
        }

        boolean exceptionFlag = false;
        try {
            // With no rows, no file is written and the published path list below stays empty.
            if(dataDocs.size()>0) {
                EasyExcelUtil.docs2Excel(dataDocs, headMap, fullFilePath, nodeName);
                // The success counts equal the number of rows handed to the writer.
                insNode.setInsertSuccessCount(dataDocs.size());
                insNode.setLastInsertSuccessCount(insNode.getInsertSuccessCount());
            } else {
                ETLProcessDebugLogUtil.log(engine, "调试", "输出到Excel的数据量为0，跳过输出到Excel");
            }
            List<String> readFileList = new ArrayList<>();
            if(dataDocs.size()>0) {
                readFileList.add(fullFilePath);
            }
            // An empty list is still published, so a downstream reader finds the key and reads no
            // files.
            indoc.put(readFilePathsVariantId, readFileList);
            engine.getGlobalVariable().put(nodeId+"_"+readFilePathsVariantId, readFileList);
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // On failure, indoc becomes an error document with empty data, and the instance result
            // code is set to 0.
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("nodeId", nodeId);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
            insNode.setResultCode(0);
        } finally {
            // The flow stops with "0" only when the assertion fails and assertAction is "1".
            // Otherwise execution continues below, even after an exception.
            assertFlag = executeAssertion(engine, modelNodeDoc, insNode, indoc, exceptionFlag);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:"+nodeId+",成功写入数据量:"+insNode.getLastTotalSuccessCount()+",断言结果为:"+(assertFlag==1?"成立":"失败"));
            if (assertFlag==0 && "1".equals(assertAction)) {
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
                return "0";
            }
        }

        // This runs only when the node is not stopped, so a stopped node is saved without it.
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        // startNode always passes true. With false, the instance is saved and "1" is returned
        // without routing.
        if (gotoNextNodeFlag) {
            return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null,assertFlag);
        }
        return "1";
    }

    /**
     * Returns 0 only when exceptionAssert is "0" and writing threw.
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
                                 Document indoc, boolean exceptionFlag) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        if (exceptionAssert.equals("0") && exceptionFlag) //0:失败
            return 0;

        return 1;
    }

}
