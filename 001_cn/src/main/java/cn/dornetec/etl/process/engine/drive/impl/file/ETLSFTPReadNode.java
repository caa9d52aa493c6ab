/*
 * Copies files from a remote SFTP or FTP directory into a local folder as one step of an ETL
 * process, then records what was fetched and routes the flow onward. startNode reads connection
 * and filter settings from the model node document and substitutes variables into both folder
 * paths. It then dispatches to downloadSFtpFiles or downloadFtpFiles and publishes the returned
 * local paths in indoc and in the engine. executeAssertion turns the file count and any exception
 * into a pass or fail flag: a failure can stop the flow, otherwise endNode saves the node instance
 * and asks the engine for the next route. FTP downloads recurse into subdirectories and can filter
 * by modification time; SFTP downloads read one level and can delete remote files afterwards.
 */
package cn.dornetec.etl.process.engine.drive.impl.file;

import cn.dornetec.etl.Exception.DirectoryNotFoudException;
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
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.common.FTPUtil;
import cn.dornetec.framework.core.util.common.SFTPUtil;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.bson.Document;

/**
 * 该驱动负责将远程SFTP目录或FTP目录下的文件拉取到本地
 *
 */
@BeanConfig(appId="etl",beanId = "etl.drive.sftpReadNode",beanName = "SFTP读取文件",beanType = "Service",autowired = true,singleton = true,hotMode = true)
public class ETLSFTPReadNode extends AbsETLBaseNodeDrive {

    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine,modelNodeDoc,indoc,params,assertFlag,returnResultFlag);
        String nodeId = modelNodeDoc.getString("pNodeId");
        String assertAction = modelNodeDoc.getString("assertAction");
        String host = modelNodeDoc.getString("host");
        int port = DocumentUtil.getInteger(modelNodeDoc,"port");
        String userName = DocumentUtil.getString(modelNodeDoc,"userName","Anonymous");
        String password = modelNodeDoc.getString("password");
        String sftpFolder = modelNodeDoc.getString("sftpFolder");
        String fileExtension = modelNodeDoc.getString("fileExtension");
        String fileNameRule=modelNodeDoc.getString("fileNameRule");
        // Only the value 1 enables deletion, and only the SFTP branch uses this flag.
        boolean deleteFileFlag = DocumentUtil.getInteger(modelNodeDoc,"deleteFile") == 1;
        String localFolder = modelNodeDoc.getString("localFolder");
        String fileVariableId = modelNodeDoc.getString("fileVariableId");
        String ftpType = DocumentUtil.getString(modelNodeDoc,"ftpType");
        // The charset, the time cutoff settings and the passive-mode switch are passed only to the
        // FTP branch.
        String charset = DocumentUtil.getString(modelNodeDoc,"charset","GBK");
        int forwardSecond = DocumentUtil.getInteger(modelNodeDoc,"forwardSecond");
        String downloadLastModifiedFlag = DocumentUtil.getString(modelNodeDoc,"downloadLastModifiedFlag","0");
        String enterLocalPassiveMode = DocumentUtil.getString(modelNodeDoc,"enterLocalPassiveMode","1");

        // Variables in the remote and local folder settings are replaced with values from this
        // document before any connection is made.
        Document varDoc = getParamsVariantDoc(engine,indoc,false);

        sftpFolder = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,sftpFolder,varDoc);
        localFolder = ETLSystemVarintUtil.replaceStringParams(engine,modelNodeDoc,indoc,localFolder,varDoc);


        // The stored instance for this transaction and node is reused when one exists, so status
        // and assertion results land on the same record.
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(),nodeId);
        if(insNode ==null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }

        this.setStartNodeStatus(engine,modelNodeDoc,insNode,indoc);

        // Declared outside the try so the finally block can pass them to executeAssertion whether
        // or not the download failed.
        boolean exceptionFlag = false;
        int totalReadCount = 0;
        engine.clearData(indoc);
        try{
            String nodeLastEndTime = "";
            // The cutoff is the node's last end time, or the current time when none is stored,
            // moved earlier by forwardSecond; with forwardSecond 60, files modified up to one
            // minute before the previous run ends are fetched again.
            if(downloadLastModifiedFlag.equals("1")) {
                nodeLastEndTime = engine.getLastEndTime(modelNodeDoc);
                if(StringUtils.isBlank(nodeLastEndTime)) {
                    // With no stored end time, only files stamped later than now pass the time
                    // check in downloadFtpFiles.
                    nodeLastEndTime = DateTimeUtil.getNow();
                }
                if(forwardSecond>0) {
                    Date lastPrvDateTime = DateTimeUtil.addDateTime(nodeLastEndTime,Calendar.SECOND,-forwardSecond);
                    nodeLastEndTime = DateTimeUtil.formatDateTime(lastPrvDateTime,"");
                }
            }
            // If ftpType is neither "sftp" nor "ftp" (case ignored), the list stays empty and the
            // count is 0.
            List<String> filePaths = new ArrayList<>();
            if(ftpType.equalsIgnoreCase("sftp")) {
                SFTPUtil sftpUtil = SFTPUtil.getInstance(host,port,userName,password);
                filePaths = downloadSFtpFiles(engine,sftpUtil.getSftp(),indoc,sftpFolder,localFolder, CommonUtil.splitAsList(fileExtension,","),fileNameRule,deleteFileFlag);
            }else if(ftpType.equalsIgnoreCase("ftp")) {
                filePaths = downloadFtpFiles(engine,indoc,host,port,userName,password,localFolder,sftpFolder,fileExtension,charset,nodeLastEndTime,fileNameRule,enterLocalPassiveMode);
            }

            totalReadCount = filePaths.size();

            // The list is published twice: in indoc under fileVariableId, and in the engine under
            // nodeId plus "_" plus fileVariableId, e.g. node "n1" and variable "files" give
            // "n1_files".
            indoc.put("totalDownloadFile",totalReadCount);
            indoc.put(fileVariableId,filePaths);
            engine.put(nodeId+"_"+fileVariableId,filePaths);

        }catch(Exception e){
            ExceptionUtil.log(e);
            exceptionFlag = true;

            // On failure indoc is replaced by an error document (state false, errcode 500, the
            // message, an empty data list), which is what endNode forwards if the assertion still
            // passes.
            indoc = new Document();
            indoc.put("state",false);
            indoc.put("errcode",500);
            indoc.put("msg",e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY,new ArrayList<>());

        }finally {

            // Runs on success and failure alike; the incoming assertFlag parameter is overwritten
            // with the computed result.
            assertFlag = executeAssertion(engine,modelNodeDoc,indoc,exceptionFlag,totalReadCount);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId,String.valueOf(assertFlag));

            ETLProcessDebugLogUtil.log(engine,"调试","节点:"+nodeId+",下载文件量:"+totalReadCount+",断言结果为:"+(assertFlag==1?"成立":"失败"));

            // When assertAction is "1", a failed assertion saves the instance and returns "0"
            // instead of routing to the next node.
            if(assertFlag ==0 && "1".equals(assertAction)) {//断言失败，终止执行
                saveInsNodes(engine,insNode);
                engine.setResultMsg(nodeId+":断言失败，终止流程运行!");
                return "0";
            }

        }

        return endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,true);

    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        super.endNode(engine,modelNodeDoc,insNode,indoc,params,assertFlag,gotoNextNodeFlag);

        // The instance is saved before routing so the next node sees this node's final state.
        saveInsNodes(engine,insNode);
        return engine.goToNextRouter(modelNodeDoc,insNode,indoc,null,assertFlag);
    }

    //该方法用于执行断言
    private int executeAssertion(IETLBaseProcessEngine engine,Document modelNodeDoc,Document indoc,boolean exceptionFlag,int totalReadCount) throws Exception {
        // Checks run in order: with notFindFile "0" (the default) an empty download fails first;
        // then an exception fails only when exceptionAssert is "0". E.g. an exception with 3 files
        // and exceptionAssert "1" passes.
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc,"exceptionAssert");
        String notFindFile = DocumentUtil.getString(modelNodeDoc,"notFindFile","0");
        if(totalReadCount==0 && notFindFile.equals("0")) {
            return 0;
        }
        if(exceptionAssert.equals("0") && exceptionFlag) {
            return 0;
        }
        return 1;

    }



    //该方法用于下载ftp文件
    private List<String> downloadFtpFiles(IETLBaseProcessEngine engine,Document indoc,String host,int port,String userId,String pwd,String localBaseDir,String remoteBaseDir,String fileExtension,String charset,String nodeLastEndTime,String fileNameRule,String enterLocalPassiveMode) throws Exception {

        // Collects local paths across every recursive call of downloadFtpFile.
        List<String> fileNames = new ArrayList<>();

        // Passive mode must be set before any listing or transfer, since those open data
        // connections.
        FTPClient ftp = FTPUtil.connectFtp(host,port,userId, pwd);
        if(enterLocalPassiveMode.equals("1")) {
            ftp.enterLocalPassiveMode();
        }

        try {

            FTPFile[] files = null;
            // Commons Net sends commands in the encoding set at connect (ISO-8859-1), so every path
            // is re-encoded to put its bytes on the wire in the configured charset (GBK by
            // default).
            boolean changedir = ftp.changeWorkingDirectory(new String(remoteBaseDir.getBytes(charset), "ISO-8859-1"));
            // A missing remote directory throws DirectoryNotFoudException, which is rethrown past
            // the general catch so startNode records an exception; other errors are only logged
            // and the partial list is returned.
            if(!changedir) {
                throw new DirectoryNotFoudException("FTP切换远程目录失败");
            }
            ETLProcessDebugLogUtil.log(engine,"调试","切换到远程目录:"+remoteBaseDir);
            // The control encoding is switched after the directory change so names returned by
            // listFiles decode in the configured charset.
            ftp.setControlEncoding(charset);
            files = ftp.listFiles();
            ETLProcessDebugLogUtil.log(engine,"调试","找到文件数为:"+files.length);
            for (int i = 0; i < files.length; i++) {
                // Each entry has its own try, so one failing file is logged and the loop moves on.
                try {

                    // Files whose timestamp is not later than the cutoff are skipped; the cutoff
                    // is blank unless downloadLastModifiedFlag is "1".
                    if(StringUtils.isNotBlank(nodeLastEndTime)) {//作时间判定
                        String fileEditTime = DateTimeUtil.formatDateTime(files[i].getTimestamp().getTime(),"");
                        if(!DateTimeUtil.startTimeGreaterEndTime(fileEditTime,nodeLastEndTime)){
                            ETLProcessDebugLogUtil.log(engine,"调试","跳过文件("+files[i].getName()+")，因为修改时间小于流程最后运行时间:"+fileEditTime+"<"+nodeLastEndTime);
                            continue;
                        }
                    }

                    String fileName = files[i].getName();
                    // The extension is the text after the last dot: "data.csv" gives "csv", while
                    // a name with no dot gives an empty string.
                    String fileExtName = StringUtils.substringAfterLast(fileName,".");
                    // The extension must be one of the comma-separated setting's entries, as in
                    // the SFTP branch. A "*" anywhere accepts every extension.
                    if(!fileName.equals(".") && !fileName.equals("..") && (CommonUtil.splitAsList(fileExtension,",").contains(fileExtName) || fileExtension.contains("*"))) {

                        // The rule has three modes: a leading "^" means the whole name must match
                        // the regex (e.g. "^data_\\d+\\.csv" accepts "data_01.csv"); a leading
                        // "${" resolves against indoc into a list of exact names; anything else is
                        // a substring test.
                        if(StringUtils.isNotBlank(fileNameRule)) {
                            if(fileNameRule.startsWith("^")) {//正则表达式
                                boolean isMatch = Pattern.matches(fileNameRule,fileName);
                                if(!isMatch) { //不匹配
                                    ETLProcessDebugLogUtil.log(engine,"调试","跳过文件，因为文件名称与正则表达式不匹配");
                                    continue;
                                }
                            }else if(fileNameRule.trim().startsWith("${")) {//变量
                                String resolvedRule = ETLSystemVarintUtil.replaceStringParams(engine,null,null,fileNameRule,indoc,true);
                                List<String> fileNamesArray = CommonUtil.splitAsList(resolvedRule);
                                if(!fileNamesArray.contains(fileName)) {
                                    ETLProcessDebugLogUtil.log(engine,"调试","跳过文件，因为文件名("+fileName+")不在要下载的文件列表中:"+resolvedRule);
                                    continue;
                                }
                            }else { //普通包含即可
                                if(!fileName.contains(fileNameRule)) {
                                    ETLProcessDebugLogUtil.log(engine,"调试","跳过文件，因为文件名称不包含相应字符串");
                                    continue;
                                }
                            }
                        }

                        ETLProcessDebugLogUtil.log(engine,"调试","开始下载文件:"+files[i].getName());

                        // Handles both files and directories; directories are descended into from
                        // here.
                        downloadFtpFile(engine,ftp,files[i],localBaseDir,remoteBaseDir,fileNames,charset);

                    }else {
                        ETLProcessDebugLogUtil.log(engine,"调试","跳过文件，因为文件("+fileName+")后缀不匹配");
                    }
                }catch(Exception e) {
                    ExceptionUtil.log(e);
                }
            }
        } catch (DirectoryNotFoudException directoryNotFoudException) {
            throw directoryNotFoudException;
        } catch(Exception e) {
            ExceptionUtil.log(e);
        }finally {
            // The connection is closed on every exit path, including the rethrown directory error.
            FTPUtil.closeFtp(ftp);
        }
        return fileNames;
    }

    /**
     * The FTP working directory must be the parent of ftpFile when this is called, because
     * subdirectories are entered by bare name; each descent ends with a move back to the parent so
     * sibling entries still resolve.
     */
    private void downloadFtpFile(IETLBaseProcessEngine engine,FTPClient ftp,FTPFile ftpFile,String relativeLocalPath,String relativeRemotePath,List<String> fileNames,String charset) throws Exception{

        if(ftpFile.isFile()){
            // Names containing "?" or a path separator are skipped without a log entry.
            if(ftpFile.getName().indexOf("?") == -1 && isSingleFileName(ftpFile.getName())){
                OutputStream outputStream = null;
                try{
                    String localFileName = "";
                    String remoteFileName = "";
                    String ftpFileName = ftpFile.getName();
                    // A "/" is inserted only when the base path lacks one, so "out" and "out/"
                    // both give "out/a.txt".
                    if(relativeLocalPath.endsWith("/")) {
                        localFileName = relativeLocalPath+ ftpFileName;
                    }else {
                        localFileName = relativeLocalPath + "/" + ftpFile.getName();
                    }

                    // mkdir creates only the last level; deeper levels come from the mkdirs call
                    // in the directory branch.
                    File dirFile = new File(relativeLocalPath);
                    if(!dirFile.exists()) {
                        dirFile.mkdir();
                    }

                    if(relativeRemotePath.endsWith("/")) {
                        remoteFileName = relativeRemotePath+ ftpFileName;
                    }else {
                        remoteFileName = relativeRemotePath + "/" + ftpFile.getName();
                    }
                    ETLProcessDebugLogUtil.log(engine,"调试","下载到本地文件:"+localFileName);
                    File localFile = new File(localFileName);
                    String localFilePath = localFile.getPath();
                    // Any existing local copy is removed first, so the file always holds this
                    // download.
                    if(localFile.exists()) {
                        ETLProcessDebugLogUtil.log(engine,"调试","本地文件已存在，正在删除后再下载");
                        localFile.delete();
                    }

                    outputStream = new FileOutputStream(localFileName);
                    // The remote path is re-encoded like the directory change; on a false result
                    // the stream is closed and the partial local file removed before the
                    // IOException is thrown.
                    if(!ftp.retrieveFile(new String(remoteFileName.getBytes(charset), "ISO-8859-1"), outputStream)) {
                        outputStream.close();
                        localFile.delete();
                        throw new IOException("文件下载失败:"+remoteFileName);
                    }

                    // The path is recorded only after retrieveFile reports success.
                    fileNames.add(localFilePath);

                    outputStream.flush();
                    outputStream.close();

                    ETLProcessDebugLogUtil.log(engine,"调试","文件下载成功:"+remoteFileName);
                }catch(Exception e){
                    ExceptionUtil.log(e);
                }finally{
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }catch (IOException e) {
                        ExceptionUtil.log(e);
                    }
                }
            }
        }else{
            // A directory name that is ".", ".." or contains a separator is not descended into.
            if(!isSingleFileName(ftpFile.getName())) {
                ETLProcessDebugLogUtil.log(engine,"调试","跳过目录("+ftpFile.getName()+")，因为目录名称无效");
                return;
            }
            // Local and remote child paths are built with the same single-slash joining as files.
            String newlocalRelatePath =(relativeLocalPath.endsWith("/") ? relativeLocalPath : relativeLocalPath + "/")  + ftpFile.getName();
            String newRemote = new String((relativeRemotePath.endsWith("/") ? relativeRemotePath : relativeRemotePath + "/") + ftpFile.getName().toString());

            File fl = new File(newlocalRelatePath);
            if (!fl.exists()) {
                fl.mkdirs();
            }
            try {

                // The trailing slash lets children be joined without another separator.
                newlocalRelatePath = newlocalRelatePath + '/';
                newRemote = newRemote  + "/";


                // The change uses the bare name, relative to the current working directory.
                String currentWorkDir =  ftpFile.getName().toString();
                boolean changedir = ftp.changeWorkingDirectory(new String(currentWorkDir.getBytes(charset), "ISO-8859-1"));
                if(changedir)
                {
                    FTPFile[] files = null;
                    files = ftp.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        downloadFtpFile(engine,ftp,files[i],newlocalRelatePath,newRemote,fileNames,charset);
                    }
                }

                // The parent directory is restored only when the change succeeded; if it failed,
                // the directory's contents are skipped.
                if(changedir)
                {
                    ftp.changeToParentDirectory();
                }
            } catch (Exception e) {
                ExceptionUtil.log(e);
                throw e;
            }
        }
    }

    //判断名称是否为单一的文件名(不含路径分隔符，且不是.或..)
    private static boolean isSingleFileName(String name) {
        // new File(name).getName() drops any directory part, so "a/b.txt" yields "b.txt" and is
        // rejected while "b.txt" passes.
        return StringUtils.isNotEmpty(name) && !name.equals(".") && !name.equals("..") && name.equals(new File(name).getName());
    }

    /**
     * Downloads the top-level entries of remotePath that pass the extension and name filters into
     * localPath, optionally removing each from the server, and returns their local paths.
     */
    private List<String> downloadSFtpFiles(IETLBaseProcessEngine engine, ChannelSftp sftp, Document indoc, String remotePath,String localPath, List<String> fileExtension, String fileNameRule, boolean deleteFlag) throws Exception {

        List<String> fileList = new ArrayList<>();
        try {
            // A trailing slash is ensured so file names can be appended directly.
            if(!localPath.endsWith("/")) {
                localPath += "/";
            }

            Vector<ChannelSftp.LsEntry> files = sftp.ls(remotePath);
            // Two or fewer entries are treated as empty, taking them as "." and ".."; the finally
            // block still closes the session on this early return.
            if(files.size()<=2) {
                LogUtil.info("该目录("+remotePath+")下没有文件",new Object[]{});
                return fileList;
            }

            // The folder is not created here; if it is missing, opening the output stream throws
            // FileNotFoundException, which is logged and rethrown to startNode.
            File f = new File(localPath);
            if(!f.exists()) {
                LogUtil.info(localPath+" is not exists!",new Object[]{});
            }

            // This variable document is what a "${" name rule resolves against in this branch.
            Document varDoc = getParamsVariantDoc(engine,indoc,false);

            // Changing into the remote folder lets get and rm below use bare file names.
            sftp.cd(remotePath);

            for (ChannelSftp.LsEntry file : files) {
                String fileName = file.getFilename();
                String fileExtName = StringUtils.substringAfterLast(fileName,".");
                if(fileName.equals(".") || fileName.equals("..")) {
                    continue;
                }
                if(!isSingleFileName(fileName)) {
                    ETLProcessDebugLogUtil.log(engine,"调试","跳过文件("+fileName+")，因为文件名称无效");
                    continue;
                }
                // Matches the extension against the entries of the comma-separated setting; a "*"
                // entry accepts every extension.
                if(fileExtension.contains(fileExtName) || fileExtension.contains("*")) {

                    // Same three rule modes as the FTP branch, but mismatches are only logged in
                    // the variable mode.
                    if(StringUtils.isNotBlank(fileNameRule)) {
                        if(fileNameRule.startsWith("^")) {//正则表达式
                            boolean isMatch = Pattern.matches(fileNameRule,fileName);
                            if(!isMatch) { //不匹配
                                continue;
                            }
                        }else if(fileNameRule.trim().startsWith("${")) {//变量
                            String resolvedRule = ETLSystemVarintUtil.replaceStringParams(engine,null,null,fileNameRule,varDoc,true);
                            List<String> fileNamesArray = CommonUtil.splitAsList(resolvedRule);
                            if(!fileNamesArray.contains(fileName)) {
                                ETLProcessDebugLogUtil.log(engine,"调试","跳过文件，因为文件名("+fileName+")不在要下载的文件列表中:"+resolvedRule);
                                continue;
                            }
                        }else { //普通包含即可
                            if(!fileName.contains(fileNameRule)) {
                                continue;
                            }
                        }
                    }

                    LogUtil.info(fileName+"is downloading.",new Object[]{});
                    File localFile = new File(localPath+fileName);
                    // The stream is closed in finally even when get fails, and the exception then
                    // leaves the loop.
                    OutputStream os = new FileOutputStream(localFile);
                    try {
                        sftp.get(fileName, os);
                    } finally {
                        os.close();
                    }

                    // Recorded only after get returns, so a failed transfer never appears in the
                    // result.
                    fileList.add(localFile.getPath());

                    // The remote copy is removed only after the local write finished.
                    if(deleteFlag) {
                        sftp.rm(fileName);
                    }
                }
            }

            return fileList;

        }catch(Exception e) {
            ExceptionUtil.log(e);
            throw e;
        }finally {
            // The session and channel are shut down on every exit, including the early return for
            // an empty directory.
            if(sftp.getSession().isConnected()) {
                sftp.getSession().disconnect();
                sftp.quit();
                sftp.disconnect();
            }
        }
    }


}
