/*
 * Wraps a JSch SFTP channel so code can upload a local file into remote directories that are
 * created as needed, download filtered files from a remote directory, and delete remote files.
 * getInstance connects with a password and stores the channel in one shared static object,
 * replacing the channel from any earlier call. download and deleteFile call disconnect in their
 * finally blocks, so after either one the object needs another getInstance before further use;
 * upload leaves the connection open. mkDir, download and deleteFile change the channel's remote
 * working directory, and later relative names resolve against it.
 */
package cn.dornetec.framework.core.util.common;

import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * SFTP 操作类
 *
 */
public class SFTPUtil {

    private ChannelSftp sftp;

    private static SFTPUtil instance = null;

    private SFTPUtil() {
    }

    /**
     * 获取实例并连接服务器
     * 
     * @param host
     *            服务器地址IP地址
     * @param port
     *            端口
     * @param username
     *            登录用户名
     * @param password
     *            登录密码
     */
    public static SFTPUtil getInstance(String host, int port, String username,
            String password) {
        if (instance == null) {
            instance = new SFTPUtil();
        }
        // The static object is created only once. Every call then opens a new connection and
        // assigns it to that same object, so all callers share whichever channel connected last.
        instance.sftp = instance.connect(host, port, username, password);
        return instance;
    }

    /**
     * 连接sftp服务器
     * 
     * @param host
     *            主机
     * @param port
     *            端口
     * @param username
     *            用户名
     * @param password
     *            密码
     * @return
     */
    public ChannelSftp connect(String host, int port, String username,
            String password) {
        // Opens an SSH session with password authentication, then an sftp channel on it. Any
        // failure is logged and rethrown wrapped in a RuntimeException, so the method never
        // returns a null channel.
        ChannelSftp sftp = null;
        try {
            JSch jsch = new JSch();
            jsch.getSession(username, host, port);

            // 根据用户名，主机ip，端口获取一个Session对象
            Session sshSession = jsch.getSession(username, host, port);
            sshSession.setPassword(password);

            Properties sshConfig = new Properties();
            sshConfig.put("StrictHostKeyChecking", "no");
            sshSession.setConfig(sshConfig);

            sshSession.connect();

            LogUtil.info("SFTP Session connected.");
            // The channel can only be opened after the session has connected, so these calls must
            // stay in this order.
            Channel channel = sshSession.openChannel("sftp");
            channel.connect();

            sftp = (ChannelSftp) channel;

            LogUtil.info("Connected to " + host);
        } catch (Exception e) {
            ExceptionUtil.log(e);
            throw new RuntimeException(e);
        }
        return sftp;
    }

    /**
     * 将本地文件上传到SFTP服务器(可以自动创建服务器上路径)
     * 
     * @param remoteFile
     *            远程文件路径
     * @param localFile
     *            本地文件路径
     */
    public void upload(String remoteFile,
            String localFile) throws Exception {
        FileInputStream localFileStream = null;

        try {
            // A trailing slash is dropped so the last segment is taken as the file name. For
            // example, "/data/in/a.txt/" becomes "/data/in/a.txt", and its parent "/data/in" is
            // then passed to mkDir.
            if (remoteFile.endsWith("/")) {
                remoteFile = remoteFile
                        .substring(0, remoteFile.length() - 1);
            }
            // A path with no slash creates nothing. For "/a.txt" the parent is the empty string,
            // which mkDir skips entirely.
            int slashIndex = remoteFile.lastIndexOf("/");
            if (slashIndex >= 0) {
                String remoteDir = remoteFile
                        .substring(0, slashIndex);
                mkDir(remoteDir);
            }
            localFileStream = new FileInputStream(
                    new File(localFile));
            LogUtil.info("准备上传文件:" + localFile);
            sftp.put(localFileStream, remoteFile);
        } catch (Exception e) {
            throw e;
        } finally {
            // The local stream is closed in finally whether put succeeds or throws.
            if (localFileStream != null) {
                localFileStream.close();
            }
        }
    }

    /**
     * 下载目录下符合条件的文件
     * 
     * @param remotePath
     *            Linux服务器文件目录
     * @param localPath
     *            下载到本地文件目录
     */
    public List<String> download(String remotePath,
            String localPath, List<String> fileExtension,
            String fileNameRule, boolean deleteFlag) throws Exception {
        // Keeps the entries whose extension is in fileExtension, or all entries when fileExtension
        // holds "*". These are narrowed by fileNameRule, each one is streamed into localPath, and
        // the method returns the local paths written.
        List<String> fileList = new ArrayList<String>();

        try {
            if (!localPath.endsWith("/")) {
                localPath += "/";
            }
            @SuppressWarnings("unchecked")
            Vector<ChannelSftp.LsEntry> files = sftp.ls(remotePath);
            // A listing with two or fewer entries is treated as empty. The "." and ".." entries
            // are also skipped one by one in the loop below.
            if (files.size() <= 2) {
                LogUtil.info("该目录(" + remotePath + ")下没有文件");
                return fileList;
            }

            // A missing local directory is only logged, not created.
            File f = new File(localPath);
            if (!f.exists()) {
                LogUtil.info(localPath + " is not exists!");
            }

            // After this cd, the bare file names passed to get and rm resolve inside remotePath.
            sftp.cd(remotePath);

            for (ChannelSftp.LsEntry file : files) {
                String fileName = file.getFilename();

                // substringAfterLast gives an empty string for a name with no dot, so such a file
                // passes only through "*" or an empty-string entry.
                String fileExtName = StringUtils
                        .substringAfterLast(fileName, ".");
                if (fileName.equals(".") || fileName.equals("..")) {
                    continue; // 跳过当前目录和上级目录
                } else if (fileExtension.contains(fileExtName)
                        || fileExtension.contains("*")) {
                    if (StringUtils.isNotBlank(fileNameRule)) {// 含有文件规则
                        // A rule starting with "^" is a regular expression that must match the
                        // whole name. For example, "^data_\d+\.csv" accepts "data_12.csv" but
                        // rejects "data_12.csv.bak". Any other rule is a plain substring test.
                        if (fileNameRule.startsWith("^")) {// 是否为正则表达式
                            boolean isMatch = Pattern.matches(fileNameRule,
                                    fileName);
                            if (!isMatch) {// 如果不能匹配则跳过
                                continue;
                            }
                        } else {
                            if (!fileName.contains(fileNameRule)) {// 如果不包含则跳过
                                continue;
                            }
                        }
                    }
                } else {
                    continue;
                }
                LogUtil.info(fileName + "is downloading.");
                File localFile = new File(localPath + fileName);
                // Canonical paths are compared, so a name that resolves outside localPath, such as
                // one containing "../", is skipped instead of written.
                if (!isInsideDir(f, localFile)) {
                    LogUtil.info(fileName + " is not within " + localPath + ", skipped.");
                    continue;
                }

                OutputStream os = new FileOutputStream(localFile);
                try {
                    // The output stream is closed even if get throws; the exception then ends the
                    // whole loop.
                    sftp.get(fileName, os);
                } finally {
                    os.close();
                }

                // The remote file is removed only after it has been written locally and its path
                // recorded.
                fileList.add(localFile.getPath());

                // 删除远程文件
                if (deleteFlag)
                    sftp.rm(fileName);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            this.disconnect();
        }
        return fileList;
    }

    /**
     * 删除文件
     * 
     * @param remotePath
     *            FTP服务器保存目录
     * @param remoteFilename
     *            要删除的文件名称
     */
    public boolean deleteFile(String remotePath, String remoteFilename)
            throws Exception {
        // Failures are logged and reported as false rather than thrown. A null or blank remotePath
        // leaves the working directory as it is, so remoteFilename resolves against it.
        boolean success = false;
        try {
            if (remotePath != null && !remotePath.trim().isEmpty())
                this.sftp.cd(remotePath);
            this.sftp.rm(remoteFilename);
            LogUtil.info("删除远程文件" + remoteFilename + "成功!");
            success = true;
        } catch (Exception e) {
            ExceptionUtil.log(e);
        } finally {
            this.disconnect();
        }
        return success;
    }

    /**
     * 关闭连接 server
     * 
     * @throws JSchException
     */
    public void disconnect() throws JSchException {
        try {
            // Nothing happens unless the session is still connected, so a second call does
            // nothing. The session is torn down before the channel.
            if (this.sftp.getSession().isConnected()) {
                this.sftp.getSession().disconnect();
                this.sftp.quit();
                this.sftp.disconnect();
            }
        } catch (JSchException e) {
            throw e;
        }
    }

    /**
     * 在服务器上创建一个文件夹
     * 
     * @param pathname
     *            文件夹名称，全路径
     */
    public void mkDir(String pathname) throws Exception {
        // Walks the path from the root one segment at a time, creating each missing directory and
        // cd'ing into it. Empty segments from leading, doubled or trailing slashes are skipped.
        // For "/data/in" it checks "/data/", then "/data/in/", and leaves the working directory at
        // "/data/in/". A relative argument is still rooted at "/".
        String[] strings = pathname.split("/");
        StringBuffer dirPath = new StringBuffer("/");
        for (String str : strings) {
            if (str.length() == 0) {
                continue;
            }
            dirPath.append(str + "/");
            String dir = dirPath.toString();
            if (!isDirExit(dir)) {
                this.sftp.mkdir(dir);
            }
            this.sftp.cd(dir);
        }
    }

    /**
     * 判断服务器上文件夹是否存在
     * 
     * @param dir
     *            全路径
     * @return
     */
    public boolean isDirExit(String dir) {
        // lstat throws for a missing path; that exception is logged and the result stays false. A
        // path that exists but is not a directory also gives false.
        boolean isDirExistFlag = false;
        try {
            SftpATTRS sftpATTRS = this.sftp.lstat(dir);
            isDirExistFlag = sftpATTRS.isDir();
        } catch (Exception e) {
            ExceptionUtil.log(e);
        }
        return isDirExistFlag;
    }

    public ChannelSftp getSftp() {
        return sftp;
    }

    /**
     * The separator is appended before the prefix test, so with base "/tmp/out" a sibling such as
     * "/tmp/out2/x" does not pass. The directory itself does not count as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
}
