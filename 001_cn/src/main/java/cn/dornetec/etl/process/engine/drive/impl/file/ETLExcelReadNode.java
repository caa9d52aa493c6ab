/*
 * Reads spreadsheet rows from one or more files into the flow's data stream and records which
 * files were read. startNode chooses files by readType: one named file or a path from the input,
 * files changed since the node last ended, every matching file under a folder, or paths published
 * by an earlier node. Each file goes through readExcel, which parses one sheet, then may delete or
 * move the file, and appends its path to a shared list. The merged rows go into indoc under
 * DATAKEY after engine.clearData, and the path list is stored on the engine. An assertion then
 * either stops the flow or routes on through endNode.
 */
package cn.dornetec.etl.process.engine.drive.impl.file;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.service.ETLProcessNodeCommonUtil;
import cn.dornetec.etl.process.engine.utils.ETLDataTagsUtil;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.EasyExcelUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * ETL Excel文件读取数据流节点数据处理驱动类
 */
@BeanConfig(beanId = "etl.drive.excelReadNode", beanName = "Excel读取数据", appId = "etl", autowired = true,
        singleton = true, hotMode = true, beanType = "Service")
public class ETLExcelReadNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String assertAction = modelNodeDoc.getString("assertAction");
        // The "[]" default makes jsonArray2docs return no columns, so headerFields stays empty
        // when no columns are configured.
        String tableColumns = DocumentUtil.getString(modelNodeDoc, "tableColumns", "[]");
        String dateTimeFormat = modelNodeDoc.getString("dateTimeFormat");
        String fileName = modelNodeDoc.getString("fileName");
        String filePath = modelNodeDoc.getString("filePath");
        String readType = modelNodeDoc.getString("readType");
        // Only readType "2" uses this, and only when it is greater than zero.
        int forwardSecond = DocumentUtil.getInteger(modelNodeDoc, "forwardSecond");
        // Extensions are written without dots and comma-separated, then split for
        // FileUtils.listFiles.
        String fileExtension = DocumentUtil.getString(modelNodeDoc, "fileExtension", "xlsx,xls,csv");
        // Zero means no limit, because each loop checks maxReadFileCount!=0 before comparing.
        int maxReadFileCount = DocumentUtil.getInteger(modelNodeDoc, "maxReadFileCount");
        String prevNodeReadFileId = DocumentUtil.getString(modelNodeDoc, "prevNodeReadFileId");
        List<String> readFileList = new ArrayList<>();

        // The same variable document fills placeholders in filePath here and in fileName for
        // readType "1" and "4".
        Document varDoc = getParamsVariantDoc(engine, indoc, false);
        filePath = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, filePath, varDoc);

        // Column ids are kept in configuration order, and readExcel maps sheet columns to them
        // only when headerFromType is "2".
        List<String> headerFields = new ArrayList<>();
        List<Document> tableColumnsDocs = JsonUtil.jsonArray2docs(tableColumns);
        for (Document cdoc : tableColumnsDocs) {
            headerFields.add(cdoc.getString("colId"));
        }

        // An instance record already stored for this transaction and node is reused, so counts and
        // status update it instead of starting a new one.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null)
            insNode = new ETLProcessNodeInstanceEntry();
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);

        boolean exceptionFlag = false;
        int totalReadCount = 0, totalFileCount = 0;
        try {
            List<Document> readDocs = new ArrayList<>();
            // Types "1" and "4" read at most one file.
            if(readType.equals("1") || readType.equals("4")) {
                fileName = ETLSystemVarintUtil.replaceDocumentParams(fileName, varDoc);
                if (StringUtils.isNotBlank(dateTimeFormat)) {
                    // The name is split at its first dot, so "data.xlsx" with "yyyyMMdd" becomes
                    // "data" + stamp + ".xlsx", while "a.b.xlsx" becomes "a" + stamp + ".b.xlsx".
                    String extFileName = StringUtils.substringAfter(fileName, ".");
                    String bFileName = StringUtils.substringBefore(fileName, ".");
                    fileName = bFileName + DateTimeUtil.getNow(dateTimeFormat) + "." + extFileName;
                }
                String fullFilePath = filePath + "/" + fileName;
                // Type "4" discards the built path and reads the file named by the input
                // document's filePath field.
                if(readType.equals("4")){
                    fullFilePath = indoc.getString("filePath");
                }
                ETLProcessDebugLogUtil.log(engine, "调试","读取Excel文件:"+fullFilePath);
                File file = FileUtils.getFile(fullFilePath);
                // A missing file is not an error: no rows are read, the file count stays 0, and
                // the assertion still passes.
                if(file.exists()){
                    readDocs = readExcel(engine, modelNodeDoc, indoc, file, headerFields, readFileList);
                    totalFileCount = 1;
                }else{
                    ETLProcessDebugLogUtil.log(engine, "调试","Excel文件不存在,读取失败:"+file.getPath());
                    totalFileCount = 0;
                }
            } else if (readType.equals("2")) { //读取上次运行后有更新的文件
                String nodeLastEndTime = engine.getLastEndTime(modelNodeDoc);
                // This widens the window backwards: with a last end of 10:00:00 and forwardSecond
                // 60, files changed after 09:59:00 are read again.
                if(forwardSecond>0){
                    Date lastPrvDateTime = DateTimeUtil.addDateTime(nodeLastEndTime, Calendar.SECOND, -forwardSecond);
                    nodeLastEndTime = DateTimeUtil.formatDateTime(lastPrvDateTime, "");
                }
                // The true argument makes the listing recurse into subfolders.
                Collection<File> files = FileUtils.listFiles(new File(filePath), fileExtension.split(","), true);
                for (File file : files) {
                    // The modification time is cut to whole seconds before DateTimeUtil compares
                    // it with the node's last end time.
                    String fielEditTime = DateTimeUtil.long2dateString(file.lastModified(), "yyyy-MM-dd HH:mm:ss");
                    if (DateTimeUtil.startTimeGreaterEndTime(fielEditTime, nodeLastEndTime)) { //excel的文件更新时间大于节点上次结束时间
                        readDocs.addAll(readExcel(engine, modelNodeDoc, indoc, file, headerFields, readFileList));
                        totalFileCount++;
                    }
                    // Only files that were actually read count toward the limit. Unchanged files
                    // are skipped without counting.
                    if(maxReadFileCount!=0 && totalFileCount>=maxReadFileCount)
                        break;
                }
            } else if (readType.equals("3")) { //读取所有文件
                Collection<File> files = FileUtils.listFiles(new File(filePath), fileExtension.split(","), true);
                for (File file : files) {
                    List<Document> fileReadDocs = readExcel(engine, modelNodeDoc, indoc, file, headerFields, readFileList);
                    readDocs.addAll(fileReadDocs);
                    totalFileCount++;
                    if(maxReadFileCount!=0 && totalFileCount>=maxReadFileCount)
                        break;
                }
            } else if (readType.equals("5")) { //读取上节点输出的文件
                List<String> readFilePathList = new ArrayList<>();
                // The input document is checked before the global variables. If neither holds the
                // key, the list stays empty and nothing is read. ETLExcelWriteNode publishes its
                // paths under both kinds of key.
                if(indoc.containsKey(prevNodeReadFileId)){
                    readFilePathList = indoc.getList(prevNodeReadFileId, String.class);
                } else if(engine.getGlobalVariable().containsKey(prevNodeReadFileId)){
                    readFilePathList = (List<String>)engine.getGlobalVariable().get(prevNodeReadFileId);
                }
                for(String filePathItem : readFilePathList){
                    // Unlike types "1" and "4", there is no existence check. The path goes
                    // straight to readExcel.
                    File file = FileUtils.getFile(filePathItem);
                    readDocs.addAll(readExcel(engine, modelNodeDoc, indoc, file, headerFields, readFileList));
                    totalFileCount++;
                    if(maxReadFileCount!=0 && totalFileCount>=maxReadFileCount)
                        break;
                }
            }

            if (StringUtils.isNotBlank(tableColumns) && readDocs!=null && readDocs.size()>0)
                ETLProcessNodeCommonUtil.formartTableColumnsDataByColumnsConfig(engine, modelNodeDoc, tableColumns, nodeId, readDocs, true);

            // The incoming data is cleared before the read rows replace it, so upstream rows do
            // not pass beyond this node.
            engine.clearData(indoc);
            totalReadCount = readDocs.size();
            indoc.put(ETLConstantUtil.DATAKEY, readDocs);
            // The key is prefixed with the node id so later steps can find the paths this
            // particular node read.
            engine.put(nodeId+"_"+ETLConstantUtil.NODE_READ_FIELLIST, readFileList);
            ETLDataTagsUtil.addDataSourceTags(nodeId, "excel", "", indoc);
            insNode.setTotalReadCount(totalReadCount);
        } catch (Exception e){
            ExceptionUtil.log(e);
            exceptionFlag = true;
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("errcode", 500);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
        } finally {
            // This block runs on success and on failure. The flow stops with "0" only when the
            // assertion fails and assertAction is "1". Otherwise it continues to endNode, even
            // after an exception.
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag, totalReadCount);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:"+nodeId+",读取数据量:"+totalReadCount+",断言结果为:"+(assertFlag==1?"成立":"失败"));
            if (assertFlag==0 && "1".equals(assertAction)) {
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
                return "0";
            }
        }
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    /**
     * The path is added only after the sheet parses and the delete or move succeeds, and it is the
     * original path even if the file was moved. A parse failure propagates to startNode's catch.
     */
    private List<Document> readExcel(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc,
                                     File file, List<String> headerFields, List<String> readFileList) throws Exception {
        ETLProcessDebugLogUtil.log(engine, "调试", "读取文件:" + file.getPath());
        List<Document> readDocs = new ArrayList<>();
        int readAfterAction = DocumentUtil.getInteger(modelNodeDoc, "readAfterAction");
        String targetFolder = DocumentUtil.getString(modelNodeDoc, "targetFolder");
        String headerFromType = DocumentUtil.getString(modelNodeDoc, "headerFromType", "2");
        // The sheet number may contain variables and is parsed with Integer.parseInt after
        // substitution. A value that is not numeric throws, and startNode's catch handles it.
        String sheetNo = DocumentUtil.getString(modelNodeDoc, "sheetNo", "1");
        Document varDoc = getParamsVariantDoc(engine, indoc, false);
        sheetNo = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, sheetNo, varDoc, true);
        // "2" applies the configured column ids, "3" takes the first row as titles (the only mode
        // that passes true), and any other value lets EasyExcelUtil generate titles.
        if (headerFromType.equals("2")){//使用指定列头
            readDocs.addAll(EasyExcelUtil.readExcel(file.getPath(), Integer.parseInt(sheetNo), headerFields,false));
        } else if (headerFromType.equals("3")) { //首行为列标题
            readDocs.addAll(EasyExcelUtil.readExcel(file.getPath(), Integer.parseInt(sheetNo), null, true));
        } else { //自动生成列标题
            readDocs.addAll(EasyExcelUtil.readExcel(file.getPath(),  Integer.parseInt(sheetNo), null, false));
        }

        // readAfterAction 1 deletes the file. 2 moves it into targetFolder, and the true argument
        // creates that folder if needed. Any other value leaves the file in place.
        if (readAfterAction == 1) { //删除文件
            file.delete();
        } else if (readAfterAction == 2 && StringUtils.isNotBlank(targetFolder)) {//移动文件
            File destFile = FileUtils.getFile(targetFolder);
            FileUtils.moveFileToDirectory(file, destFile, true);
        }
        readFileList.add(file.getPath());
        return readDocs;
    }

    /**
     * This version routes to the next node whatever gotoNextNodeFlag holds.
     */
    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null,assertFlag);
    }

    /**
     * The result is 0 only when exceptionAssert is "0" and an exception occurred. The read count
     * does not affect it.
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag, int totalReadCount) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        if (exceptionAssert.equals("0") && exceptionFlag) //0:失败
            return 0;

        return 1;
    }


}
