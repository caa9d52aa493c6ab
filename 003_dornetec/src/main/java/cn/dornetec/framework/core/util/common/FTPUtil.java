/*
 * Wraps the Apache Commons Net FTPClient to log in, upload one file, and download a remote
 * directory tree. downloadFiles opens its own connection with connectFtp, filters the top-level
 * listing by extension, and passes each match to downloadFile. It closes that connection with
 * closeFtp in a finally block. downloadFile recurses into subdirectories by changing the server's
 * working directory and stepping back to the parent afterwards. isInsideDir keeps each downloaded
 * file and created subdirectory inside the local directory it was given.
 */
package cn.dornetec.framework.core.util.common;

import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPUtil {

    /**
     * 连接FTP服务
     *
     * @param host
     * @param port
     * @param userId
     * @param pwd
     * @return
     * @throws Exception
     */
    public static FTPClient connectFtp(String host, int port, String userId, String pwd) throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect(InetAddress.getByName(host), port);
        boolean loggedIn = ftp.login(userId, pwd);
        ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
        // The reply code belongs to the last command sent, the TYPE from setFileType, so a failed
        // login is checked separately through loggedIn. Either failure disconnects and throws.
        int reply = ftp.getReplyCode();
        if (!loggedIn || !FTPReply.isPositiveCompletion(reply)) {
            LogUtil.debug("FTP服务器链接失败=>" + host + ":" + port);
            ftp.disconnect();
            throw new IOException("FTP服务器链接失败=>" + host + ":" + port);
        }
        LogUtil.debug("FTP服务器链接成功=>" + ftp.toString());
        // Later listings and transfers open their data connections from the client side to the
        // server.
        ftp.enterLocalPassiveMode();
        return ftp;
    }

    /**
     * 关闭FTP连接
     *
     * @param ftp
     */
    public static void closeFtp(FTPClient ftp) {
        // A null or already disconnected client is ignored. logout and disconnect sit in separate
        // try blocks, so the socket is closed even if logout fails.
        if (ftp != null && ftp.isConnected()) {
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

    /**
     * 上传本地文件到FTP服务器
     *
     * @param ftp
     * @param remotePath
     * @param file
     * @param charset
     * @return
     * @throws Exception
     */
    public static boolean upload(FTPClient ftp, String remotePath, File file, String charset) throws Exception {
        // 设置控制连接的字符编码
        ftp.setControlEncoding(charset);
        LogUtil.debug("准备上传文件到:" + file.getPath() + "==>" + remotePath);

        // The path's bytes in charset become an ISO-8859-1 string with one char per byte; the file
        // name below is converted the same way.
        remotePath = new String(remotePath.getBytes(charset), "iso-8859-1");
        ftp.makeDirectory(remotePath);//如果目录已经存在则新建目录失败
        // The results of makeDirectory and changeWorkingDirectory are ignored, and the return
        // value reports only storeFile.
        ftp.changeWorkingDirectory(remotePath);
        FileInputStream input = new FileInputStream(file);
        boolean r;
        try {
            r = ftp.storeFile(new String(file.getName().getBytes(charset), "iso-8859-1"), input);
        } finally {
            // The local stream is closed even when storeFile throws.
            input.close();
        }
        return r;
    }

    /**
     * 下载FTP服务器指定类型文件
     *
     * @param host
     * @param port
     * @param userId
     * @param pwd
     * @param localBaseDir 本地保存文件目录
     * @param remoteBaseDir 远程文件目录
     * @param fileExtension 文件后缀
     * @param charset 字符编码
     * @return
     * @throws Exception
     */
    public static List<String> downloadFiles(String host, int port, String userId, String pwd, String localBaseDir, String remoteBaseDir, String fileExtension, String charset) throws Exception {
        List<String> fileNames = new ArrayList<>();
        FTPClient ftp = connectFtp(host, port, userId, pwd);
        try {
            FTPFile[] files = null;
            boolean changedir = ftp.changeWorkingDirectory(new String(remoteBaseDir.getBytes(charset), "ISO-8859-1"));
            LogUtil.debug("切换到远程目录:" + remoteBaseDir);
            // If the base directory cannot be entered, nothing is listed and an empty list is
            // returned.
            if (changedir) {
                ftp.setControlEncoding(charset);
                files = ftp.listFiles();
                LogUtil.debug("找到文件数为:" + files.length);
                for (int i = 0; i < files.length; i++) {
                    try {
                        String fileName = files[i].getName();
                        // This is the text after the last dot, or "" when the name has none, so
                        // "a.tar.gz" gives "gz".
                        String fileExtName = StringUtils.substringAfterLast(fileName, ".");//获取后缀名
                        if (fileName.equals(".") || fileName.equals("..")) continue;
                        // The extension list is split on runs of non-word characters, so "txt,pdf"
                        // and "txt pdf" both accept txt and pdf. Any '*' accepts every entry,
                        // including names without a dot. Directory names face the same test, so a
                        // top-level directory is descended into only when its name matches or '*'
                        // is given.
                        if ((!fileExtName.isEmpty() && Arrays.asList(fileExtension.split("\\W+")).contains(fileExtName)) || fileExtension.contains("*")) {
                            downloadFile(ftp, files[i], localBaseDir, remoteBaseDir, fileNames, charset);
                        }
                    } catch (Exception e) {
                        // A failing entry is logged and the loop continues with the next one.
                        ExceptionUtil.log(e);
                    }

                }
            }
        } catch (Exception e) {
            ExceptionUtil.log(e);
        } finally {
            closeFtp(ftp);
        }
        // Holds the local paths of files that downloaded successfully, including when an error cut
        // the listing short.
        return fileNames;
    }

    /**
     * 下载文件
     *
     * @param ftp
     * @param ftpFile
     * @param relativeLocalPath
     * @param relativeRemotePath
     * @param fileNames
     * @param charset
     */
    public static void downloadFile(FTPClient ftp, FTPFile ftpFile, String relativeLocalPath, String relativeRemotePath, List<String> fileNames, String charset) {
        if (ftpFile.isFile()) {
            // Names containing '?' are skipped entirely.
            if (ftpFile.getName().indexOf("?") == -1) {
                OutputStream outputStream = null;
                try {
                    String localFileName = "";
                    String remoteFileName = "";
                    String ftpFileName = ftpFile.getName();
                    if (relativeLocalPath.endsWith("/"))
                        localFileName = relativeLocalPath + ftpFileName;
                    else
                        localFileName = relativeLocalPath + "/" + ftpFile.getName();
                    File dirFile = new File(relativeLocalPath);
                    if (!dirFile.exists()) dirFile.mkdirs();
                    if (relativeRemotePath.endsWith("/"))
                        remoteFileName = relativeRemotePath + ftpFileName;
                    else
                        remoteFileName = relativeRemotePath + "/" + ftpFile.getName();

                    // Rejects names that resolve outside relativeLocalPath, such as one containing
                    // "../", before any local file is deleted or written.
                    if (!isInsideDir(relativeLocalPath, localFileName)) {
                        LogUtil.debug("跳过本地目录之外的文件:" + localFileName);
                        return;
                    }
                    LogUtil.debug("下载到本地文件:" + localFileName);
                    File localFile = new File(localFileName);
                    String localFilePath = localFile.getPath();
                    if (localFile.exists()) {
                        LogUtil.debug("本地文件已存在则删除掉");
                        localFile.delete();
                    }
                    outputStream = new FileOutputStream(localFileName);
                    // The file is fetched by its joined remote path rather than by its bare name;
                    // on failure the method returns without recording it.
                    if (!ftp.retrieveFile(new String(remoteFileName.getBytes(charset), "ISO-8859-1"), outputStream)) {
                        LogUtil.debug("文件下载失败:" + remoteFileName);
                        return;
                    }
                    fileNames.add(localFilePath);
                    outputStream.flush();
                    outputStream.close();
                    LogUtil.debug("文件下载成功:" + remoteFileName);
                } catch (Exception e) {
                    ExceptionUtil.log(e);
                } finally {
                    try {
                        if (outputStream != null)
                            outputStream.close();
                    } catch (IOException e) {
                        ExceptionUtil.log(e);
                    }
                }
            }
        } else {
            // This branch takes anything Commons Net does not report as a plain file, such as a
            // directory or a link.
            String newlocalRelatePath = (relativeLocalPath.endsWith("/") ? relativeLocalPath : relativeLocalPath + "/") + ftpFile.getName();
            String newRemote = new String((relativeRemotePath.endsWith("/") ? relativeRemotePath : relativeRemotePath + "/") + ftpFile.getName().toString());
            if (!isInsideDir(relativeLocalPath, newlocalRelatePath)) {
                LogUtil.debug("跳过本地目录之外的目录:" + newlocalRelatePath);
                return;
            }
            File fl = new File(newlocalRelatePath);
            if (!fl.exists()) {
                fl.mkdirs();
            }
            try {
                newlocalRelatePath = newlocalRelatePath + '/';
                newRemote = newRemote + "/";

                //转移到FTP服务器目录至指定的目录下
                String currentWorkDir = ftpFile.getName().toString();

                // Enters the subdirectory by its bare name, relative to the server's current
                // directory, which must be its parent at this point.
                boolean changedir = ftp.changeWorkingDirectory(new String(currentWorkDir.getBytes(charset), "ISO-8859-1"));

                if (changedir) {
                    FTPFile[] files = null;
                    files = ftp.listFiles();

                    for (int i = 0; i < files.length; i++) {
                        downloadFile(ftp, files[i], newlocalRelatePath, newRemote, fileNames, charset);
                    }
                }
                // Returns to the parent only after a successful change, so the working directory
                // is the same for the next sibling entry.
                if (changedir) {
                    ftp.changeToParentDirectory();
                }
            } catch (Exception e) {
                ExceptionUtil.log(e);
            }
        }
    }

    /**
     * 判断路径是否位于指定目录之下
     *
     * @param baseDir
     * @param path
     * @return
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            // Both paths are canonicalized to resolve "..". The base gets a trailing separator so
            // that base /data/out does not accept /data/outside/x. An IOException counts as
            // outside.
            String basePath = new File(baseDir.endsWith("/") ? baseDir : baseDir + "/").getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            String targetPath = new File(path).getCanonicalPath();
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            ExceptionUtil.log(e);
            return false;
        }
    }

}
