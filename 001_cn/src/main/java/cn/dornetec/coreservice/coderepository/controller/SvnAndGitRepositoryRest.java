/*
 * Serves REST endpoints that read source files from, and write them back to, a local working copy
 * kept in sync with either an SVN or a Git repository; the "repository.type" setting picks which.
 * The checkout and commit endpoints turn a configId into a dotted class path, then hand off to a
 * Git or SVN helper. Each helper builds a file path from configuration plus that class path and
 * rejects it through isInsideDir before touching the disk. Remote mode adds a pull/export before
 * reading, or a push/commit after writing.
 */
package cn.dornetec.coreservice.coderepository.controller;

import cn.dornetec.framework.coderepository.git.JGitUtil;
import cn.dornetec.framework.coderepository.svn.SVNUtil;
import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId="core", beanId = "SvnAndGitRepositoryRest", autowired = true, beanName = "SVN和GIT代码仓库服务类",
        beanType = "Controller", hotMode = true, singleton = true)
@RestConfig(url = "/rest/core/coderepository")
public class SvnAndGitRepositoryRest {

    /**
     * Used only to turn a bean id into its class path when a java configId has no dot.
     */
    private IBeanConfigDao beanConfigDao;

    @RestConfig(configName = "根据ConfigId从仓库中Checkout源码", method = "GET", url = "/checkout")
    @Params({
            @Param(id = "configId", name = "配置Id或者BeanId或者classPath", required = true),
            @Param(id = "codeType", name = "代码类型(java,sql,html,api,model,resource)", defaultValue = "java", required = true),
            @Param(id = "appId", name = "所在应用appId", required = false),
            @Param(id = "remote", name = "是否远程仓库(true表示是false表示否)", defaultValue = "true", required = false)
    })
    public DocAndView readCodeFromJavaFile(String configId, String codeType, String appId, boolean remote) throws Exception {
        //含有"."的configId直接作为classPath使用
        String classPath = "";
        // A dot means the caller already gave a class path; otherwise java looks up the bean, and
        // other types prefix the appId, e.g. appId "demo", configId "users" gives "demo.users".
        if (configId.contains(".")) {
            classPath = configId;
        } else {
            //尝试本地BeanId
            if (codeType.equalsIgnoreCase("java")) {
                P_BeanConfigEntry beanConfig = beanConfigDao.getByBeanId(configId);
                classPath = beanConfig.getClassPath();
            } else {
                classPath = appId + "." + configId;
            }
        }

        // Only a value of "svn" (any case) selects SVN; every other value goes to Git.
        if (ConfigUtil.getConfig("repository.type").equalsIgnoreCase("svn")) {
            return readCodeFromSvn(classPath, codeType, remote);
        } else {
            return readCodeFromGit(classPath, codeType, remote);
        }

    }

    @RestConfig(configName = "根据ConfigId提交代码到仓库中", method = "POST", url = "/commit")
    @Params({
            @Param(id = "configId", name = "Java BeanId或者是其他的配置Id或者classPath", required = true),
            @Param(id = "code", name = "要提交的Code", required = true),
            @Param(id = "msg", name = "提交说明", required = false),
            @Param(id = "codeType", name = "代码类型(java,sql,html,api,model,js,css)", defaultValue = "java", required = true),
            @Param(id = "appId", name = "所在应用appId", required = false),
            @Param(id = "remote", name = "是否远程仓库(true表示是false表示否)", defaultValue = "true", required = false)
    })
    public DocAndView commitToRepository(String configId, String code, String msg, String codeType, String appId, boolean remote) throws Exception {
        // Blank messages get a default naming the current user before either backend sees them.
        if (StringUtils.isBlank(msg)) {
            msg = AppContext.getUserId() + " 提交 ";
        }

        //含有"."的configId直接作为classPath使用
        String classPath = "";
        // Same configId resolution as the checkout endpoint.
        if (configId.contains(".")) {
            classPath = configId;
        } else {
            //尝试本地BeanId
            if (codeType.equalsIgnoreCase("java")) {
                P_BeanConfigEntry beanConfig = beanConfigDao.getByBeanId(configId);
                classPath = beanConfig.getClassPath();
            } else {
                classPath = appId + "." + configId;
            }
        }

        // Same backend choice as checkout: "svn" goes to SVN, anything else to Git.
        if (ConfigUtil.getConfig("repository.type").equalsIgnoreCase("svn")) {
            return svnCommitToRepository(classPath, code, msg, codeType, remote);
        } else {
            return gitCommitToRepository(classPath, code, msg, codeType, remote);
        }
    }


    @RestConfig(configName = "获取当前本地GIT分支的名称", method = "GET", url = "/current/branchname")
    public DocAndView getCurrentBranchName() throws Exception {
        // Returned as-is when the repository is not Git, so SVN setups still get a success view.
        String branchName = "-主分支-";
        if (ConfigUtil.getConfig("repository.type").equalsIgnoreCase("git")) {
            String projectDir = ConfigUtil.getConfig("git.projectdir");
            branchName = JGitUtil.getCurrentBranch(projectDir);
        }
        return ViewUtil.getSuccessView(branchName);
    }


    /*******************************GIT相关操作**********************************/
    private DocAndView gitCommitToRepository(String classPath, String code, String msg, String codeType, boolean remote) throws Exception {
        String username = ConfigUtil.getConfig("git.username");
        String password = ConfigUtil.getConfig("git.password");
        String projectDir = ConfigUtil.getConfig("git.projectdir");

        if (StringUtils.isBlank(msg)) {
            msg = AppContext.getUserId() + "从WebIDE中提交";
        }

        //本地源码路径
        String codeDir = ConfigUtil.getConfig("repository." + codeType + ".dir");
        // The codeType doubles as the file extension: codeDir "/src", classPath "a.b.C", type
        // "java" gives "/src/a/b/C.java", relative to projectDir.
        String filePath = codeDir + "/" + classPath.replace(".", "/") + "." + codeType;
        String srcFilePath = projectDir + filePath;
        // The check runs before writing, so a resolved path outside projectDir+codeDir never gets
        // written.
        if (!isInsideDir(projectDir + codeDir, srcFilePath)) {
            return ViewUtil.getErrorView("文件路径错误:" + srcFilePath);
        }
        File file = new File(srcFilePath);
        try {
            // The file is written before any commit, so a later commit failure still leaves the
            // new content on disk.
            FileUtils.writeStringToFile(file, code, "utf-8");
        } catch (Exception ex) {
            return ViewUtil.getErrorView("文件写入错误:" + srcFilePath);
        }

        if (remote) {
            // The push gets the path relative to projectDir, while the local commit below gets the
            // full path.
            JGitUtil.commitAndPush(projectDir, filePath, msg, username, password);
        } else {
            JGitUtil.commitToLocal(projectDir, srcFilePath, msg);
        }
        String tip = remote ? "远程" : "本地";
        return ViewUtil.getSuccessView("成功提交到git" + tip + "服务器");
    }

    //从本地仓库中读取代码(远程时先pull,否则不需要pull)
    private DocAndView readCodeFromGit(String classPath, String codeType, boolean remote) throws Exception {
        //classPath Java类文件
        String projectDir = ConfigUtil.getConfig("git.projectdir");
        String codeDir = ConfigUtil.getConfig("repository." + codeType + ".dir");
        // Built the same way as in the Git commit, so a read and a commit for the same inputs hit
        // the same file.
        String filePath = codeDir + "/" + classPath.replace(".", "/") + "." + codeType;
        String srcFilePath = projectDir + filePath;
        LogUtil.info("准备从git服务器同步代码到rc服务器:" + srcFilePath);
        if (!isInsideDir(projectDir + codeDir, srcFilePath)) {
            return ViewUtil.getErrorView("文件路径错误:" + srcFilePath);
        }


        // Only remote reads pull first; local reads return whatever is already on disk.
        if (remote) {
            //拉取最新
            JGitUtil.pull(projectDir, "");
        }

        String newCode = "";
        File file = new File(srcFilePath);
        // The file is checked after the pull, so a file that only exists upstream can still be
        // found.
        if (!file.exists()) {
            return ViewUtil.getErrorView("错误:本地文件(" + srcFilePath + ")不存在!");
        }
        try {
            newCode = FileUtils.readFileToString(file, "utf-8");
        } catch (Exception ex) {
            return ViewUtil.getErrorView("文件读取错误:" + srcFilePath);
        }

        Document returnDoc = new Document();
        returnDoc.put("code", newCode);
        // Git reads report no revision, so version is an empty string.
        returnDoc.put("version", "");
        return ViewUtil.getJsonView(returnDoc);
    }


    /*******************************SVN相关操作**********************************/

    //读取本地代码(远程时先从SVN导出到本地)
    private DocAndView readCodeFromSvn(String classPath, String codeType, boolean remote) throws Exception {
        //classPath Java类文件
        String svnUrl = ConfigUtil.getConfig("svn.url");
        String username = ConfigUtil.getConfig("svn.username");
        String password = ConfigUtil.getConfig("svn.password");
        String projectDir = ConfigUtil.getConfig("svn.projectdir");
        //本地源代码的相对路径
        String codeDir = ConfigUtil.getConfig("repository." + codeType + ".dir");
        // Unlike the commit paths, this filePath leaves out codeDir, because it is also appended
        // to svnUrl. The repository URL therefore maps to the codeDir root.
        String filePath = classPath.replace(".", "/") + "." + codeType;
        String srcFilePath = projectDir + codeDir + "/" + filePath;
        if (!isInsideDir(projectDir + codeDir, srcFilePath)) {
            return ViewUtil.getErrorView("文件路径错误:" + srcFilePath);
        }
        //远程服务器地址
        String svnFileFullPath = svnUrl + "/" + filePath;
        // The SVN URL is checked even when remote is false, so a local-only read still needs
        // server access.
        if (!SVNUtil.isURLExist(svnFileFullPath, username, password)) {
            return ViewUtil.getErrorView("错误:文件在SVN中不存在:" + svnFileFullPath);
        }
        // Stays 0 for local reads, which is then reported as the version.
        long r = 0;
        if (remote) {
            // Remote reads export the file over the local copy before it is read below.
            r = SVNUtil.doExport(svnUrl, svnFileFullPath, srcFilePath, username, password);
        }
        String newCode = FileUtils.readFileToString(FileUtils.getFile(srcFilePath), "utf-8");
        Document returnDoc = new Document();
        returnDoc.put("code", newCode);
        returnDoc.put("version", r);
        return ViewUtil.getJsonView(returnDoc);
    }

    private DocAndView svnCommitToRepository(String classPath, String code, String msg, String codeType, boolean remote) throws Exception {
        String svnUrl = "";
        svnUrl = ConfigUtil.getConfig("svn.url");
        String username = ConfigUtil.getConfig("svn.username");
        String password = ConfigUtil.getConfig("svn.password");
        String projectDir = ConfigUtil.getConfig("svn.projectdir");

        if (StringUtils.isBlank(msg)) {
            msg = AppContext.getUserId() + "从WebIDE中提交";
        }

        //要提交的本地文件
        String codeDir = ConfigUtil.getConfig("repository." + codeType + ".dir");
        // Here filePath includes codeDir, and it is the path handed to doCommit relative to
        // projectDir.
        String filePath = codeDir + "/" + classPath.replace(".", "/") + "." + codeType;
        String srcFilePath = projectDir + filePath;
        if (!isInsideDir(projectDir + codeDir, srcFilePath)) {
            return ViewUtil.getErrorView("文件路径错误:" + srcFilePath);
        }
        File file = new File(srcFilePath);
        try {
            FileUtils.writeStringToFile(file, code, "utf-8");
        } catch (Exception ex) {
            return ViewUtil.getErrorView("文件写入错误:" + srcFilePath);
        }
        long r = 0;
        if (remote) {
            // The revision number returned here decides the outcome below.
            r = SVNUtil.doCommit(projectDir, filePath, username, password, msg);
            LogUtil.info("提示:提交文件(" + filePath + ")至svn服务器!");
        }

        String tip = remote ? "远程" : "本地";
        // A remote result of -1 means nothing changed; any other non-positive value is a failure.
        // Local writes always succeed and report version 0.
        if (r <= 0 && remote) {
            if (r == -1) {
                return ViewUtil.getErrorView("操作成功，但代码没有更新!");
            }
            return ViewUtil.getErrorView("提交失败(" + r + ")!");
        } else {
            return ViewUtil.getSuccessView("提交" + tip + "仓库成功,最新版本号:" + r);
        }
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before comparing, so "base/../other/x" is
     * judged by where it really points. Adding the separator stops "/code2/x" passing for base
     * "/code". A target equal to the base itself fails, because it lacks the trailing separator.
     */
    private static boolean isInsideDir(String baseDir, String filePath) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        // getCanonicalPath may throw IOException, which reaches the endpoint callers through their
        // throws clauses.
        String target = new File(filePath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

}
