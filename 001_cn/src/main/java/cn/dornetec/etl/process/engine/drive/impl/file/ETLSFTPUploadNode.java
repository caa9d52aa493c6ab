/*
 * An ETL process node that uploads local files to a remote server over SFTP or FTP and then hands
 * control to the next router. startNode reads connection and file settings from the node model
 * document and resolves variables in the folder paths. It picks the source files in one of three
 * ways: a scan of a local folder by extension, a file list passed on by an earlier node, or the
 * node's input written out as a json or xml file. Each file is uploaded, then kept, deleted or
 * moved. Connections are closed in a finally block, and an assertion then decides whether the
 * process stops or endNode saves the node instance and routes onward.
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
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.common.SFTPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.bson.Document;

/**
 * SFTP文件上传接点
 */
@BeanConfig(appId = "etl",
        beanId = "etl.drive.sftpUploadNode",
        beanName = "SFTP上传文件",
        beanType = "Service",
        autowired = true,
        singleton = true, hotMode = true)
public class ETLSFTPUploadNode extends AbsETLBaseNodeDrive {

    /**
     * Runs the whole upload, storing the uploaded paths in indoc under the same read-file-list key
     * that earlier nodes use, so a following node can pick up this node's output.
     */
    @Override
    public String startNode(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, Document params, int assertFlag, boolean returnResultFlag) throws Exception {
        super.startNode(engine, modelNodeDoc, indoc, params, assertFlag, returnResultFlag);
        //1、获取变量
        String nodeId = modelNodeDoc.getString("pNodeId");
        // A value of "1" stops the process when the assertion fails; see the check after
        // executeAssertion.
        String assertAction = modelNodeDoc.getString("assertAction");
        String host = modelNodeDoc.getString("host");
        int port = DocumentUtil.getInteger(modelNodeDoc, "port");
        String userName = DocumentUtil.getString(modelNodeDoc, "userName", "Anonymous");
        String password = modelNodeDoc.getString("password");
        String sftpFolder = modelNodeDoc.getString("sftpFolder");
        String fileType = modelNodeDoc.getString("fileType");
        // Defaults to the key this node also writes its own result under, so upload nodes can
        // follow a file-reading node with no extra setting.
        String prevNodeReadFileId = DocumentUtil.getString(modelNodeDoc, "prevNodeReadFileId", ETLConstantUtil.NODE_READ_FIELLIST);
        // "0" (default) keeps uploaded files, "1" deletes them, "2" moves them to targetFolder;
        // see moveOrDeleteFile.
        String deleteFile = DocumentUtil.getString(modelNodeDoc, "deleteFile", "0");
        String localFolder = modelNodeDoc.getString("localFolder");
        String fileExtension = modelNodeDoc.getString("fileExtension");
        String ftpType = DocumentUtil.getString(modelNodeDoc, "ftpType");
        // Used only by the FTP branch, both as control encoding and to convert remote folder and
        // file names; GBK when unset.
        String charset = DocumentUtil.getString(modelNodeDoc, "charset", "GBK");
        String targetFolder = DocumentUtil.getString(modelNodeDoc, "targetFolder");
        // Passive mode is turned on only for the exact string "true"; any other value keeps active
        // mode.
        boolean enterLocalPassiveMode = DocumentUtil.getString(modelNodeDoc, "enterLocalPassiveMode").equals("true");

        //2、获取参数
        Document varDoc = this.getParamsVariantDoc(engine, indoc, false);
        // Folder paths may hold variables, so they are resolved against the process variables
        // before any file is listed or written.
        sftpFolder = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, sftpFolder, varDoc);
        localFolder = ETLSystemVarintUtil.replaceStringParams(engine, modelNodeDoc, indoc, localFolder, varDoc);

        //3、定义变量
        ETLProcessNodeInstanceEntry insNode = engine.getProcessInstanceDao().getInsNode(engine.getTransactionId(), nodeId);
        if (insNode == null) {
            insNode = new ETLProcessNodeInstanceEntry();
        }

        setStartNodeStatus(engine, modelNodeDoc, insNode, indoc);
        List<String> sourceFilePathArray = null;
        // For ReadFileList the input document wins over the engine's global variables; the list
        // may still be null, which both upload branches log and skip.
        if (fileType.equals("ReadFileList")) {
            if (indoc.containsKey(prevNodeReadFileId)) {
                sourceFilePathArray = indoc.getList(prevNodeReadFileId, String.class);
            } else {
                sourceFilePathArray = (List<String>) engine.getGlobalVariable().get(prevNodeReadFileId);
            }
        }
        FTPClient ftpClient = null;
        SFTPUtil sftp = null;
        boolean exceptionFlag = false;
        int totalReadCount = 0;
        String inJson = null;
        // For json and xml output the input is serialised now, because the input data is cleared
        // just below.
        if (!fileType.equals("file") && !fileType.equals("ReadFileList")) {
            inJson = JsonUtil.doc2Json(indoc);
        }
        // The incoming file list, and the input data for json or xml, must be read before this
        // call, which clears the input data.
        engine.clearData(indoc);
        List<String> uploadFileNames = new ArrayList();//上传成功的文件列表
        try {
            // ftpType is matched case-insensitively; any value other than sftp or ftp uploads
            // nothing and stores an empty list.
            if (ftpType.equalsIgnoreCase("sftp")) {
                sftp = SFTPUtil.getInstance(host, port, userName, password);
                if (fileType.equals("file")) {
                    String[] extArray = null;
                    // "*" leaves the extension array null, which makes listFiles return every
                    // file; otherwise "csv,txt" gives {"csv","txt"}. The scan descends into
                    // subfolders.
                    if (!fileExtension.equals("*")) {
                        extArray = fileExtension.split(",");
                    }
                    Collection<File> files = FileUtils.listFiles(new File(localFolder), extArray, true);
                    for (File file : files) {
                        ETLProcessDebugLogUtil.log(engine, "调试", "准备上传文件:" + file.getPath());
                        // The remote name is the folder plus the bare file name, so files from
                        // local subfolders all land flat in one remote folder.
                        sftp.upload(sftpFolder + "/" + file.getName(), file.getPath());
                        // In the SFTP branch a file is recorded as soon as upload returns without
                        // an exception; there is no boolean result to check as in the FTP branch.
                        uploadFileNames.add(file.getPath());
                        moveOrDeleteFile(deleteFile, file, targetFolder);
                    }
                } else if (fileType.equals("ReadFileList")) {
                    if (sourceFilePathArray != null) {
                        for (String filePath : sourceFilePathArray) {
                            File file = FileUtils.getFile(new String[]{filePath});
                            ETLProcessDebugLogUtil.log(engine, "调试", "准备上传文件:" + file.getPath());
                            sftp.upload(sftpFolder + "/" + file.getName(), file.getPath());
                            uploadFileNames.add(file.getPath());
                            moveOrDeleteFile(deleteFile, file, targetFolder);
                        }
                    } else {
                        LogUtil.info(engine.getProcessId() + "=>" + nodeId + "没发现有传入的文件列表!");
                    }
                } else {
                    // Any fileType other than file and ReadFileList goes here; only "xml" converts
                    // the json, and other values write the json text as it is.
                    String jsonStr = inJson;
                    if (fileType.equals("xml"))
                        jsonStr = JsonUtil.json2xml(jsonStr);
                    // The temporary file is named from the node id, the current time and the
                    // fileType, e.g. node "n1" with "json" gives n1_<yyyyMMddHHmmss>.json in the
                    // local folder.
                    File file = FileUtils.getFile(new String[]{localFolder + "/" + nodeId + "_" + DateTimeUtil.getNow("yyyyMMddHHmmss") + "." + fileType});
                    FileUtils.writeStringToFile(file, jsonStr, "utf-8");
                    sftp.upload(sftpFolder + "/" + file.getName(), file.getPath());
                    uploadFileNames.add(file.getPath());
                    moveOrDeleteFile(deleteFile, file, targetFolder);
                }
            } else if (ftpType.equalsIgnoreCase("ftp")) {
                // Throws when login or the reply code fails, which sends control to the catch
                // block with no uploads.
                ftpClient = connectFtp(engine, host, port, userName, password, enterLocalPassiveMode);
                if (fileType.equals("file")) {
                    String[] extArray = null;
                    if (!fileExtension.equals("*")) {
                        extArray = fileExtension.split(",");
                    }
                    Collection<File> files = FileUtils.listFiles(new File(localFolder), extArray, true);
                    for (File file : files) {
                        // Only files for which storeFile reports success are recorded and then
                        // deleted or moved; failed files stay where they are.
                        boolean r = upload(engine, ftpClient, sftpFolder, file, charset);
                        if (r) {
                            uploadFileNames.add(file.getPath());
                            moveOrDeleteFile(deleteFile, file, targetFolder);
                        }
                    }
                } else if (fileType.equals("ReadFileList")) {
                    if (sourceFilePathArray != null) {
                        for (String filePath : sourceFilePathArray) {
                            File file = FileUtils.getFile(new String[]{filePath});
                            boolean r = upload(engine, ftpClient, sftpFolder, file, charset);
                            if (r) {
                                uploadFileNames.add(file.getPath());
                                moveOrDeleteFile(deleteFile, file, targetFolder);
                            }
                        }
                    } else {
                        LogUtil.info(engine.getProcessId() + "=>" + nodeId + "没发现有传入的文件列表!");
                    }
                } else {
                    String jsonStr = inJson;
                    if (fileType.equals("xml"))
                        jsonStr = JsonUtil.json2xml(jsonStr);
                    File file = FileUtils.getFile(new String[]{localFolder + "/" + nodeId + "_" + DateTimeUtil.getNow("yyyyMMddHHmmss") + "." + fileType});
                    FileUtils.writeStringToFile(file, jsonStr, "utf-8");
                    boolean r = upload(engine, ftpClient, sftpFolder, file, charset);
                    if (r) {
                        uploadFileNames.add(file.getPath());
                        moveOrDeleteFile(deleteFile, file, targetFolder);
                    }
                }
            }
            // Replaces whatever list came in under this key with the paths actually uploaded.
            indoc.put(ETLConstantUtil.NODE_READ_FIELLIST, uploadFileNames);
        } catch (Exception e) {
            ExceptionUtil.log(e);
            exceptionFlag = true;
            // On any failure the input document is replaced by an error document with an empty
            // data list, so paths uploaded before the failure are not passed on.
            indoc = new Document();
            indoc.put("state", false);
            indoc.put("errcode", 500);
            indoc.put("msg", e.getMessage());
            indoc.put(ETLConstantUtil.DATAKEY, new ArrayList());
        } finally {
            try {
                if (sftp != null) {
                    sftp.disconnect();
                }
                closeFtp(ftpClient);
            } catch (Exception e) {
                ExceptionUtil.log(e);
            }

            //3、执行断言
            assertFlag = executeAssertion(engine, modelNodeDoc, indoc, exceptionFlag, totalReadCount);
            insNode.setAssertResult(assertFlag);
            engine.addNodeAssertResult(nodeId, String.valueOf(assertFlag));
            ETLProcessDebugLogUtil.log(engine, "调试", "节点:" + nodeId + ",读取数据量:" + totalReadCount + ",断言结果为:" + (assertFlag == 1 ? "成立" : "失败"));
            // Saves the instance and returns "0" here instead of going through endNode, so no next
            // router is called.
            if (assertFlag == 0 && "1".equals(assertAction)) { //断言失败且要求终止流程
                this.saveInsNodes(engine, insNode);
                engine.setResultMsg(nodeId + ":断言失败，终止流程运行!");
                return "0";
            }
        }
        return this.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, true);
    }

    /**
     * 转移或删除文件
     *
     * @param deleteFile
     * @param file
     * @param targetFolder
     * @throws IOException
     */
    private void moveOrDeleteFile(String deleteFile, File file, String targetFolder) throws IOException {
        // Any value other than "1" or "2" leaves the file in place.
        if (deleteFile.equals("1")) {
            file.delete();
        } else if (deleteFile.equals("2")) {
            // With a blank targetFolder, mode "2" does nothing and the file stays.
            if (StringUtils.isNotBlank(targetFolder)) {
                File destFolder = FileUtils.getFile(new String[]{targetFolder});
                File destFile = FileUtils.getFile(new String[]{targetFolder + "/" + file.getName()});
                // A same-named file already in the target is deleted first, because
                // FileUtils.moveFileToDirectory refuses to overwrite an existing destination.
                if (destFile.exists()) {
                    destFile.delete();
                }
                // The true flag creates the target folder when it does not exist.
                FileUtils.moveFileToDirectory(file, destFolder, true);
            }
        }
    }

    @Override
    public String endNode(IETLBaseProcessEngine engine, Document modelNodeDoc, ETLProcessNodeInstanceEntry insNode, Document indoc, Document params, int assertFlag, boolean gotoNextNodeFlag) throws Exception {
        // Lets the base class finish the node, stores the instance record, and returns whatever
        // the engine's router returns for the next step.
        super.endNode(engine, modelNodeDoc, insNode, indoc, params, assertFlag, gotoNextNodeFlag);
        this.saveInsNodes(engine, insNode);
        return engine.goToNextRouter(modelNodeDoc, insNode, indoc, null, assertFlag);
    }

    /**
     * 执行断言，返回最终的断言结果
     *
     * @param engine
     * @param modelNodeDoc
     * @param indoc
     * @param exceptionFlag
     * @param totalReadCount
     * @return
     * @throws Exception
     */
    private int executeAssertion(IETLBaseProcessEngine engine, Document modelNodeDoc, Document indoc, boolean exceptionFlag, int totalReadCount) throws Exception {
        // An exception fails the assertion only when exceptionAssert is "0"; in every other case
        // the result is 1.
        String exceptionAssert = DocumentUtil.getString(modelNodeDoc, "exceptionAssert");
        if (exceptionAssert.equals("0") && exceptionFlag) { //执行异常属于断言失败
            return 0;
        }
        return 1;
    }

    /**
     * 连接FTP服务器
     *
     * @param engine
     * @param host
     * @param port
     * @param userId
     * @param pwd
     * @param enterLocalPassiveMode 是否使用被动模式连接
     * @return
     * @throws Exception
     */
    private FTPClient connectFtp(IETLBaseProcessEngine engine, String host, int port, String userId, String pwd, boolean enterLocalPassiveMode) throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect(InetAddress.getByName(host), port);
        boolean loggedIn = ftp.login(userId, pwd);
        // Sets binary transfer mode (commons-net BINARY_FILE_TYPE is 2) so file bytes are not
        // altered in transit.
        ftp.setFileType(2);
        int reply = ftp.getReplyCode();
        // Both the login result and the last reply code must be good; otherwise the socket is
        // closed before the exception is thrown.
        if (!loggedIn || !FTPReply.isPositiveCompletion(reply)) {
            ETLProcessDebugLogUtil.log(engine, "调试", "FTP服务器链接失败=>" + host + ":" + port);
            ftp.disconnect();
            throw new IOException("FTP服务器链接失败=>" + host + ":" + port);
        }
        ETLProcessDebugLogUtil.log(engine, "调试", "FTP服务器链接成功=>" + ftp.toString());
        // Passive mode is set after login and applies to the data connections opened by later
        // transfers.
        if (enterLocalPassiveMode) {
            ftp.enterLocalPassiveMode();
        }
        return ftp;
    }

    /**
     * 上传文件到ftp服务器
     *
     * @param engine
     * @param ftp
     * @param remotePath
     * @param file
     * @param charset
     * @return
     * @throws Exception
     */
    private boolean upload(IETLBaseProcessEngine engine, FTPClient ftp, String remotePath, File file, String charset) throws Exception {
        // The control encoding is set on every call, before any names are sent, so the converted
        // names below reach the server as the charset's bytes.
        ftp.setControlEncoding(charset);
        ETLProcessDebugLogUtil.log(engine, "调试", "准备上传文件到:" + file.getPath() + "(大小:" + (file.length() / 1024) + "k)==>" + remotePath);
        // Encodes the path in the configured charset and reads the bytes back as ISO-8859-1, so
        // each byte maps to one char and goes to the server unchanged; a Chinese character in GBK
        // becomes two chars.
        remotePath = new String(remotePath.getBytes(charset), "iso-8859-1");
        // The starting directory is kept so it can be restored after the transfer, and the next
        // call resolves its relative remotePath from the same place.
        String home = ftp.printWorkingDirectory();
        // The result is ignored because makeDirectory also fails when the folder exists;
        // changeWorkingDirectory decides whether the folder can be used.
        ftp.makeDirectory(remotePath);
        if (!ftp.changeWorkingDirectory(remotePath)) {
            throw new IOException("无法进入FTP目录:" + remotePath);
        }
        FileInputStream input = new FileInputStream(file);
        boolean r;
        // The input stream is closed even when storeFile throws.
        try {
            r = ftp.storeFile(new String(file.getName().getBytes(charset), "iso-8859-1"), input);
        } finally {
            input.close();
        }
        // The directory is restored only after storeFile returns; if it throws, the connection is
        // closed in startNode anyway.
        if (home != null) {
            ftp.changeWorkingDirectory(home);
        }
        return r;
    }

    /**
     * 将FTP从FTP服务器上关闭
     *
     * @param ftp 文件传输协议
     */
    private void closeFtp(FTPClient ftp) {
        // Logout and disconnect have separate try blocks so the socket is still closed when logout
        // fails; a null or unconnected client is left alone.
        if (ftp != null) {
            if (ftp.isConnected()) {
                try {
                    ftp.logout();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    ftp.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
