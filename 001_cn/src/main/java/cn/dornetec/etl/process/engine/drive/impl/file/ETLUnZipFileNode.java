/*
 * Extracts one or more ZIP archives into a target folder, publishes the list of extracted file
 * paths, and can then delete or move the source archives. startNode takes the archive paths either
 * from a previous node's file list or from the configured source path, and unzip streams each
 * archive entry by entry, refusing entries whose resolved path leaves the target folder. The
 * number of extracted files drives executeAssertion; a failed assertion with assertAction "1"
 * saves the instance and stops the flow with "0", otherwise endNode saves it and routes to the
 * next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.file;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 解压文件
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.unZipFileNode", beanName = "文件解压缩节点",
        beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLUnZipFileNode extends AbsETLBaseNodeDrive {
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String assertAction = modelNodeDoc.getString("assertAction");
        // Value 1 deletes the source archives after extraction and 2 moves them into targetFolder;
        // other values leave them in place.
        int zipAfterAction = DocumentUtil.getInteger(modelNodeDoc, "zipAfterAction");
        String targetFilePath = DocumentUtil.getString(modelNodeDoc, "targetFilePath");
        String sourceFilePath = DocumentUtil.getString(modelNodeDoc, "sourceFilePath");
        String moveTargetFolder = DocumentUtil.getString(modelNodeDoc, "targetFolder");
        String fileVariableId = DocumentUtil.getString(modelNodeDoc, "fileVariableId");
        String zipFileFrom = DocumentUtil.getString(modelNodeDoc, "zipFileFrom");
        // The key defaults to the shared file-list constant, so a list published under that name
        // is found without extra configuration.
        String prevNodeReadFileId = DocumentUtil.getString(modelNodeDoc, "prevNodeReadFileId", ETLConstantUtil.NODE_READ_FIELLIST);

        List<String> sourceFilePathArray = null;
        Document varDoc = getParamsVariantDoc(engine, indoc, false);
        // With zipFileFrom "1" the list comes from indoc when it holds the key, otherwise from the
        // engine's global variables under the same key; any other value splits the configured
        // sourceFilePath after placeholder replacement.
        if (zipFileFrom.equals("1")) {
            if (indoc.containsKey(prevNodeReadFileId)) {
                sourceFilePathArray = indoc.getList(prevNodeReadFileId, String.class);
            } else {
                sourceFilePathArray = (List<String>) engine.getGlobalVariable().get(prevNodeReadFileId);
            }
        } else {
            sourceFilePath = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, sourceFilePath, varDoc);
            sourceFilePathArray = CommonUtil.splitAsList(sourceFilePath);
        }
        // The target path is resolved from variables too; unzip creates it when it does not exist.
        targetFilePath = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, targetFilePath, varDoc);

        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        // Start status is recorded before extraction, with the original indoc.
        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        boolean exceptionFlag = false;
        int totalReadCount = 0;
        try {
            List<String> readFileList = new ArrayList<>();
            // Each archive's extracted paths are appended in turn, so the list covers every
            // archive in source order.
            for (String filePathItem : sourceFilePathArray) {
                File file = FileUtils.getFile(filePathItem);
                ETLProcessDebugLogUtil.log(engine, "调试", "准备解压缩(" + filePathItem + ")文件到:" + targetFilePath);
                readFileList.addAll(unzip(engine, file, targetFilePath));
            }
            ETLProcessDebugLogUtil.log(engine, "调试", "解压后的文件列表:" + readFileList);
            totalReadCount = readFileList.size();
            insNode.setTotalReadCount(totalReadCount);
            // The list is published both as an engine value keyed by node id, underscore and
            // fileVariableId, and in indoc under fileVariableId.
            engine.put(nodeId + "_" + fileVariableId, readFileList);
            indoc.put(fileVariableId, readFileList);
            // Sources are deleted or moved only when the combined count is above zero; if one
            // archive yielded files, an empty archive in the same list is handled too.
            if (totalReadCount > 0) {
                for (String moveFilePathItem : sourceFilePathArray) {
                    if (zipAfterAction == 1) {
                        ETLProcessDebugLogUtil.log(engine, "调试", "解压后删除源文件:" + moveFilePathItem);
                        File srcFile = new File(moveFilePathItem);
                        srcFile.delete();
                        continue;
                    }
                    // Moving needs a non-blank targetFolder; the true argument makes the
                    // destination folder when missing, and directories go through
                    // moveDirectoryToDirectory.
                    if (zipAfterAction == 2 && StringUtils.isNotBlank(moveTargetFolder)) {
                        File srcFile = new File(moveFilePathItem);
                        File destFolder = FileUtils.getFile(moveTargetFolder);
                        ETLProcessDebugLogUtil.log(engine, "调试", "解压后移动源文件:" + moveFilePathItem + "=>" + moveTargetFolder);
                        if (srcFile.isDirectory()) {
                            FileUtils.moveDirectoryToDirectory(srcFile, destFolder, true);
                        } else {
                            FileUtils.moveFileToDirectory(srcFile, destFolder, true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // The error document carries state false, errcode 500, the message and an empty data
            // list, replacing the original indoc for the assertion and routing.
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("errcode", 500);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList<>());
        } finally {
            // totalReadCount stays 0 when the failure happened before the count was set, which by
            // itself can fail the assertion.
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag, totalReadCount);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + ",压缩文件数:" + totalReadCount + ",断言结果为:" + (assertFlag == 1 ? "成立" : "失败"));
            // Returning from finally ends the node; only assertAction "1" halts here, other values
            // route on with assertFlag 0.
            if (assertFlag == 0 && "1".equals(assertAction)) {
                saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        return endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    /**
     * 解压缩Zip
     */
    public static List<String> unzip(IETLBaseProcessEngine engine, File zipFile, String descDir)throws Exception {
        List<String> fileList = new ArrayList<>();
        // try-with-resources closes the archive stream on every path, and the outer catch logs and
        // rethrows so startNode's own catch handles the failure.
        try (ZipArchiveInputStream inputStream = getZipFile(zipFile)) {
            File pathFile = new File(descDir);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            // entries must stay inside the target folder
            String destCanonicalPath = pathFile.getCanonicalPath() + File.separator;
            // The trailing separator on the prefix keeps a sibling folder such as out2 from
            // passing a check against out.
            ZipArchiveEntry entry = null;
            while ((entry = inputStream.getNextZipEntry()) != null) {
                if (entry.isDirectory()) {
                    File directory = new File(descDir, entry.getName());
                    // A directory entry resolving outside the target is skipped silently rather
                    // than raising an error.
                    if (directory.getCanonicalPath().startsWith(destCanonicalPath)) {
                        directory.mkdirs();
                    }
                } else {
                    OutputStream os = null;
                    try {
                        // Parent folders are created when absent, so entries without separate
                        // directory entries still extract.
                        File file = new File(descDir, entry.getName());
                        // The exception is thrown before any stream opens, so the catch below sees
                        // os as null, logs it and skips only this entry while extraction
                        // continues.
                        if (!file.getCanonicalPath().startsWith(destCanonicalPath)) {
                            throw new IOException("Zip entry outside target folder: " + entry.getName());
                        }
                        file.getParentFile().mkdirs();
                        os = new BufferedOutputStream(new FileOutputStream(file));
                        // ZipArchiveInputStream ends each entry's data at its boundary, so the
                        // copy reads only the current entry's bytes.
                        IOUtils.copy(inputStream, os);
                        // The path is listed after copying, so a failed copy is not listed.
                        fileList.add(file.getPath());
                    } catch (Exception e) {
                        ExceptionUtil.log(e);
                        // Failures after the output file was opened are rethrown and abort the
                        // whole archive, while the finally block still closes the file.
                        if (os != null) {
                            throw e;
                        }
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }
        return fileList;
    }

    private static ZipArchiveInputStream getZipFile(File zipFile) throws Exception {
        // The stream reads the archive from the start; the caller owns it and closes it.
        return new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode,
                          Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {

        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(engine, insNode);
        // Unlike the base signature suggests, this always routes to the next node whatever
        // gotoNextNodeFlag says.
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }

    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc,
                                 Document indoc, boolean exceptionFlag, int totalFileCount) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        String notFindFile = DocumentUtil.getString(modelNodeDoc, "notFindFile", "0");
        // notFindFile defaults to "0", so zero extracted files fails the assertion even without an
        // exception; an archive holding only directory entries gives a count of 0 and fails.
        if (totalFileCount == 0 && notFindFile.equals("0")) {
            return 0;
        }
        // An exception fails the assertion only when exceptionAssert is "0"; otherwise the method
        // returns 1.
        if (exceptionAssert.equals("0")) {
            if (exceptionFlag) {
                return 0;
            }
        }
        return 1;
    }
}
