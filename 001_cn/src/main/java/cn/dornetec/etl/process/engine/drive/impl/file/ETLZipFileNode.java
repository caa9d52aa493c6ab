/*
 * Builds a zip archive as one step of an ETL process, either from a configured file or directory
 * or from a list of file paths that an earlier node left in the input document or in the global
 * variables. startNode reads the node settings and resolves variables in both paths. It optionally
 * stamps the archive name with the current time, zips through fileToZip (which recurses via
 * addDirToZip) or fileListToZip, and can then delete or move the configured source. The assertion
 * is always evaluated in the finally block; only when it does not stop the process does endNode
 * save the instance record and route on to the next node.
 */
package cn.dornetec.etl.process.engine.drive.impl.file;

import cn.dornetec.etl.base.IETLBaseProcessEngine;
import cn.dornetec.etl.common.ETLConstantUtil;
import cn.dornetec.etl.log.service.ETLProcessDebugLogUtil;
import cn.dornetec.etl.process.engine.base.AbsETLBaseNodeDrive;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.engine.utils.ETLSystemVarintUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * ETL流程节点-文件压缩
 */
@BeanConfig(appId = "etl", beanId = "etl.drive.zipFileNode", beanName = "文件压缩节点", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ETLZipFileNode extends AbsETLBaseNodeDrive{

    @Override
    public String startNode(IETLBaseProcessEngine processEngine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        // The base-class start runs before any setting of this node is read.
        super.startNode(processEngine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String assertAction = modelNodeDoc.getString("assertAction");// 断言失败后动作
        // 1 deletes the configured source after zipping, 2 moves it into targetFolder, and any
        // other value leaves it in place.
        int zipAfterAction = DocumentUtil.getInteger(modelNodeDoc, "zipAfterAction");  //压缩后动作
        String targetFilePath =  DocumentUtil.getString(modelNodeDoc, "targetFilePath"); //目标文件
        String sourceFilePath =  DocumentUtil.getString(modelNodeDoc, "sourceFilePath"); //源文件或目录
        String moveTargetFolder= DocumentUtil.getString(modelNodeDoc, "targetFolder");
        String dateTimeFormat=  DocumentUtil.getString(modelNodeDoc, "dateTimeFormat"); //文件名追加时间的格式
        String zipFileFrom=  DocumentUtil.getString(modelNodeDoc, "zipFileFrom"); //要压缩的文件源
        // When not configured, this falls back to ETLConstantUtil.NODE_READ_FIELLIST, the key
        // under which the list of source paths is looked up.
        String prevNodeReadFileId = DocumentUtil.getString(modelNodeDoc, "prevNodeReadFileId", ETLConstantUtil.NODE_READ_FIELLIST);// 引用前节点的压缩文件XID(零到多个文件列表)
        String readFilePathsVariantId =  DocumentUtil.getString(modelNodeDoc, "fileVariableId"); //多文件变量编号
        // These variables fill the placeholders in the source and target paths below.
        Document varDoc= getParamsVariantDoc(processEngine, indoc, false);

        sourceFilePath=ETLSystemVarintUtil.replaceStringParams(processEngine, modelNodeDoc, indoc, sourceFilePath, varDoc);
        targetFilePath= ETLSystemVarintUtil.replaceStringParams(processEngine, modelNodeDoc, indoc,targetFilePath,varDoc);
        // Backslashes become forward slashes so that the lastIndexOf('/') split below also works
        // on Windows-style paths.
        targetFilePath= targetFilePath.replace("\\","/");

        // Example: "/data/out/report.tar.zip" with format "yyyyMMdd" becomes "/data/out/report" +
        // the current time in that format + ".zip". Everything after the first dot is dropped.
        // With no "/" in the path the whole path is the name part, so the result is that name
        // before its first dot + time + ".zip".
        if(StringUtils.isNotBlank(dateTimeFormat)){
            int slashIndex = targetFilePath.lastIndexOf('/');
            String fileName=  targetFilePath.substring(slashIndex + 1);
            targetFilePath = targetFilePath.substring(0, slashIndex + 1);
            fileName= StringUtils.substringBefore(fileName,".");
            fileName +=DateTimeUtil.getNow(dateTimeFormat) + ".zip";
            targetFilePath +=fileName;
        }
        // An instance record already stored for this transaction and node is reused; otherwise a
        // fresh one is filled in.
        ETLProcessNodeInstanceEntry insNode = processEngine.getProcessInstanceDao().getInsNode(processEngine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }
        setStartNodeStatus(processEngine, modelNodeDoc, insNode, indoc);
        boolean exceptionFlag = false;
        int totalReadCount = 0;

        try {
            // "0" zips the configured sourceFilePath; any other value zips the path list taken
            // from the earlier node.
            if(zipFileFrom.equals("0")) {
                totalReadCount = fileToZip(sourceFilePath, targetFilePath);
            }else{
                List<String> sourceFilePathArray=null;
                // A list in the input document takes precedence over a global variable with the
                // same key.
                if(indoc.containsKey(prevNodeReadFileId)){
                    sourceFilePathArray = indoc.getList(prevNodeReadFileId, String.class);
                }else{
                    sourceFilePathArray = (List<String>) processEngine.getGlobalVariable().get(prevNodeReadFileId);
                }
                // A missing or empty list leaves the count at 0, so no archive is written and the
                // assertion fails unless notFindFile allows it.
                if (sourceFilePathArray != null && sourceFilePathArray.size() > 0) {
                    totalReadCount =fileListToZip(sourceFilePathArray,targetFilePath);
                } else {
                    LogUtil.info("流程(" + processEngine.getProcessId() + ")未找到要压缩的文件", new Object[0]);
                }
            }
            ETLProcessDebugLogUtil.log(processEngine,"调试", "压缩(" + totalReadCount + ")个文件到:" + targetFilePath);

            // The archive path is published under "<nodeId>_ZipFilePath" even when nothing was
            // zipped.
            processEngine.put(nodeId + "_ZipFilePath", targetFilePath);
            insNode.setTotalReadCount(totalReadCount);
            // Delete or move runs only after at least one item was zipped, and it always acts on
            // sourceFilePath, including in list mode.
            if(totalReadCount >0) {
                if (zipAfterAction == 1) {
                    ETLProcessDebugLogUtil.log(processEngine,"调试", "压缩后删除源文件:" + sourceFilePath);
                    File srcFile = new File(sourceFilePath);
                    if (srcFile.exists()) FileUtils.forceDelete(srcFile);
                } else if (zipAfterAction == 2 && StringUtils.isNotBlank(moveTargetFolder)) {
                    File srcFile = new File(sourceFilePath);
                    File  destFolder = FileUtils.getFile(moveTargetFolder);
                    ETLProcessDebugLogUtil.log(processEngine,"调试","压缩后移动源文件:" + sourceFilePath+"=>"+moveTargetFolder);
                    if (srcFile.isDirectory()) {
                        FileUtils.moveDirectoryToDirectory(srcFile, destFolder, true);
                    } else {
                        FileUtils.moveFileToDirectory(srcFile, destFolder, true);
                    }
                }
            }

            // The output is a one-element list holding the archive path, stored in the input
            // document under fileVariableId and globally under "<nodeId>_<fileVariableId>", the
            // same list shape that list mode reads.
            List<String> readFileList = new ArrayList<>();
            readFileList.add(targetFilePath);
            indoc.put(readFilePathsVariantId, readFileList);
            processEngine.getGlobalVariable().put(nodeId + "_" + readFilePathsVariantId, readFileList);

        } catch (Exception e) {
            // On any failure the input document is replaced, so later nodes see state false,
            // errcode 500, the message and an empty data list instead of the earlier output.
            ExceptionUtil.log(e);
            exceptionFlag = true;
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("errcode", 500);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());
        } finally {
            // Runs on success and on failure alike; a caught exception reaches the assertion as
            // exceptionFlag.
            assertFlag = executeAssertion(processEngine, modelNodeDoc, indoc, exceptionFlag, totalReadCount);
            insNode.setAssertResult(assertFlag);
            processEngine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(processEngine,"调试", "节点:" + nodeId + ",压缩文件数:" + totalReadCount + ",断言结果为:" + (assertFlag == 1 ? "成立" : "失败"));
            // With assertAction "1" a failed assertion stops the process: the record is saved here
            // because returning "0" from the finally block skips endNode and the next router.
            if (assertFlag == 0 && "1".equals(assertAction)) {
                //终止流程
                saveInsNodes(processEngine, insNode);
                processEngine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        // Normal path: endNode saves the instance and hands control to the next router.
        return endNode(processEngine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    /**
     * Writes every listed path as a top-level entry named by its file name, with no folder
     * structure, and returns the number of listed paths.
     */
    private int fileListToZip(List<String> sourceFilePath,String zipFilePath) throws Exception{
        int zipFileCount=0;

        File zipFile= new File(zipFilePath);
        // An earlier archive at the target path is removed before writing.
        if(zipFile.exists()) zipFile.delete();


        ArrayList<File> sourceFiles=new ArrayList<>();
        for(String sourceFilePathItem:sourceFilePath){
            sourceFiles.add(FileUtils.getFile(sourceFilePathItem));
        }
        // The count is the list size; a path that cannot be opened makes FileInputStream throw,
        // which aborts the whole archive.
        zipFileCount=sourceFiles.size();
        try (ZipOutputStream zos= new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {

            Set<String> entryNames = new HashSet<>();
            // One 10 KB buffer is reused for every file.
            byte[] bufs= new byte[1024*10];
            // Name clashes are resolved by prefixing the index: two files named a.txt at positions
            // 0 and 3 give a.txt and 3_a.txt, and if 3_a.txt is also taken the prefix repeats as
            // 3_3_a.txt.
            for(int i=0;i<zipFileCount;i++){
                // 创建ZIP实体并放到zip中
                String entryName = sourceFiles.get(i).getName();
                while (!entryNames.add(entryName)) entryName = i + "_" + entryName;
                ZipEntry zipEntry=new ZipEntry(entryName);
                zos.putNextEntry(zipEntry);
                // 读取待压缩的文件并写进压缩包里

                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourceFiles.get(i)), 1024 * 10)) {
                    int read = 0;
                    while ((read = bis.read(bufs, 0, 1024 * 10)) != -1) {
                        zos.write(bufs, 0, read);
                    }
                }
            }
            // Closing at the end of this block writes the zip central directory; without it the archive is unreadable.
        }
        return zipFileCount;
    }

    /**
     * Zips a single file, or the contents of a directory, and returns the count of top-level
     * items; a missing source returns 0 without touching any existing archive.
     */
    private int fileToZip(String sourceFilePath,String zipFilePath) throws Exception{
        int zipFileCount=0;
        boolean flag=false;
        File sourceFile = new File(sourceFilePath);

        /** 如果待压缩的文件或者文件夹不存在*/
        if (!sourceFile.exists()) {
            LogUtil.info(">>>>>> 待压缩的文件目录："+sourceFilePath+" 不存在. <<<<<<", new Object[0]);
            flag=false;
            return zipFileCount;
        }

        /** 压缩包存在先删除再创建.*/
        File zipFile= new File(zipFilePath);
        // Deleted only after the source is known to exist, so an empty directory below still
        // leaves no archive behind.
        if(zipFile.exists()) zipFile.delete();

        File[] sourceFiles;
        // Direct children are listed here; subfolders are added recursively. listFiles returns null on an I/O
        // error, and the null check below handles that.
        if(sourceFile.isDirectory()){
            // The directory itself gets no entry: /data/in holding a.txt and sub/b.txt yields
            // entries a.txt, sub/ and sub/b.txt.
            sourceFiles= sourceFile.listFiles();
        }else{
            // A single file is wrapped in a one-element array so both cases share the loop below.
            sourceFiles= new File[1];
            sourceFiles[0]=sourceFile;
        }
        /** 如果待压缩的文件夹里面不存在文件,就返回0*/
        if (null != sourceFiles && sourceFiles.length >= 1) {
            // Counts direct children only, so a subfolder counts as one whatever it holds.
            zipFileCount=sourceFiles.length;
            try (ZipOutputStream zos= new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
                byte[] bufs= new byte[1024*10];

                for(int i=0;i< sourceFiles.length;i++){
                    if (sourceFiles[i].isDirectory()) {
                        // Subfolders are handed to the recursive helper with a prefix ending in
                        // "/", which marks a directory entry in zip.
                        addDirToZip(zos, sourceFiles[i], sourceFiles[i].getName() + "/", bufs);
                        continue;
                    }
                    // 创建ZIP实体并放到zip中
                    ZipEntry zipEntry=new ZipEntry(sourceFiles[i].getName());
                    zos.putNextEntry(zipEntry);
                    // 读取待压缩的文件并写进压缩包里

                    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourceFiles[i]), 1024 * 10)) {
                        int read = 0;
                        while ((read = bis.read(bufs, 0, 1024 * 10)) != -1) {
                            zos.write(bufs, 0, read);
                        }
                    }

                }
                flag = true;
            }
            return zipFileCount;
        }else{
            // Reached for an empty directory or a failed listing: 0 is returned and no archive is
            // written.
            LogUtil.info(">>>>>> 待压缩的文件目录："+sourceFilePath+" 里面不存在文件,无需压缩. <<<<<<", new Object[0]);
            /** 如果待压缩的文件夹里面不存在文件,就返回0*/
            flag=false;
            return zipFileCount;
        }
    }

    /**
     * Adds an entry with no data for the directory itself, so empty folders survive, then adds
     * each child under prefix plus its name, recursing into subfolders.
     */
    private void addDirToZip(ZipOutputStream zos, File dir, String prefix, byte[] bufs) throws Exception {
        zos.putNextEntry(new ZipEntry(prefix));
        zos.closeEntry();
        File[] children = dir.listFiles();
        // A failed listing aborts the whole archive instead of silently leaving the folder out.
        if (children == null) throw new IOException("无法读取目录:" + dir.getPath());
        for (File child : children) {
            if (child.isDirectory()) {
                addDirToZip(zos, child, prefix + child.getName() + "/", bufs);
                continue;
            }
            zos.putNextEntry(new ZipEntry(prefix + child.getName()));
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(child), 1024 * 10)) {
                int read;
                while ((read = bis.read(bufs, 0, 1024 * 10)) != -1) {
                    zos.write(bufs, 0, read);
                }
            }
        }
    }


    /**
     * 结束节点
     * @param modelNodeDoc 节点模型文档
     * @param insNode 节点实例对象
     * @param indoc 上一节点输出文档
     * @param params 流程参数
     * @param assertFlag 本节点输出断言结果
     * @param gotoNextNodeFlag 是否运行下一节点
     * @return 下一路由的运行结果
     * @throws Exception 异常
     */
    @Override
    public String endNode(IETLBaseProcessEngine processEngine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        // The base class runs first; the instance record is then saved before routing so that it
        // is stored even if routing throws.
        super.endNode(processEngine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        saveInsNodes(processEngine, insNode);
        return processEngine.goToNextRouter(modelNodeDoc, insNode, indoc,null, assertFlag);
    }

    /**
     * Returns 1 (holds) or 0 (fails): zero files fail unless notFindFile is set to something other
     * than its default "0", and a caught exception fails when exceptionAssert is "0". Example: 0
     * files, notFindFile "1" and no exception give 1.
     */
    private int executeAssertion(IETLBaseProcessEngine processEngine, Document modelNodeDoc, Document indoc, boolean exceptionFlag, int totalFileCount) throws Exception {
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        String notFindFile=  DocumentUtil.getString(modelNodeDoc, "notFindFile","0");
        if(totalFileCount ==0 && notFindFile.equals("0")){
            return 0;
        }
        if (exceptionAssert.equals("0") && exceptionFlag) {
            return 0;
        }
        return 1;
    }
}
