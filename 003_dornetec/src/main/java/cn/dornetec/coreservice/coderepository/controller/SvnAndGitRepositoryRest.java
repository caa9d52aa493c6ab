/*
 * Serves REST endpoints that return a source file's text from a local working copy tied to an SVN
 * or Git repository, or write submitted text to that file and commit it. Both public entry points
 * turn configId into a dotted class path and pick the SVN or Git helper from the repository.type
 * setting. Each helper maps the class path to a file under a per-codeType directory, rejects any
 * path that resolves outside that directory through isInsideDir, and reads or writes the file as
 * UTF-8. The remote flag decides whether the repository server is contacted (pull or export, push
 * or commit) or only the local copy is used.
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

/**
 * 功能：读取代码从SVN或GIT代码仓库中，或者提交代码到SVN或GIT代码仓库中
 */

@BeanConfig(appId="core", beanId = "SvnAndGitRepositoryRest", beanName="SVN和GIT代码仓库服务类",
        beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/coderepository")
public class SvnAndGitRepositoryRest {
    /**
     * Used only to turn a bean id into its class path when configId has no dot and codeType is
     * java. It is not assigned anywhere in this class, so it must be filled from outside before
     * the checkout or commit endpoints reach that lookup.
     */
    private IBeanConfigDao beanConfigDao;

    /**
     * 功能：根据ConfigId将仓库Checkout最新源码
     * @param configId
     * @param codeType
     * @param appId 非java类型且configId不含"."时使用
     * @param remote 是否远程仓库
     * @return
     * @throws Exception
     */
    @RestConfig(configName="根据ConfigId从仓库中Checkout源码", method="GET", url = "/checkout")
    @Params({
            @Param(id="configId", name = "配置Id或者BeanId或者classPath", required=true),
            @Param(id="codeType", name = "代码类型(java,sql,html,api,model,resource)", required=true, defaultValue = "java"),
            @Param(id="appId", name = "所在应用appId", required=false),
            @Param(id="remote", name = "是否远程仓库(true表示是false表示否)", required=false, defaultValue = "true"),
    })
    public DocAndView readCodeFromJavaFile(String configId,String codeType,String appId,boolean remote) throws Exception{
        String classPath = "";
        // A dot marks configId as a finished class path. Otherwise java ids are looked up as bean
        // ids, and other types are prefixed with appId: for example, appId "core" and configId
        // "userList" give "core.userList".
        if (configId.contains(".")){
            classPath = configId;
        }else{
            if (codeType.equalsIgnoreCase("java")){
                P_BeanConfigEntry beanConfig = beanConfigDao.getByBeanId(configId);
                classPath = beanConfig.getClassPath();
            }else {
                classPath = appId + "." + configId;
            }

        }
        // Only the value "svn", in any letter case, selects SVN. Every other value, not just
        // "git", goes to the Git reader.
        if (ConfigUtil.getConfig("repository.type" ).equalsIgnoreCase("svn")){
            return readCodeFromSvn(classPath,codeType,remote);
        }else{
            return readCodeFromGit(classPath,codeType,remote);
        }        
    }

    /**
     * 功能：根据ConfigId将修改过的代码提交到代码仓库中
     * @param configId
     * @param code
     * @param msg
     * @param remote 是否提交到远程主机上
     * @return
     * @throws Exception
     */
    @RestConfig(configName="根据ConfigId提交代码到仓库中", method="POST", url = "/commit")
    @Params({
            @Param(id="configId", name = "Java BeanId或者是其他的配置Id或者classPath", required=true),
            @Param(id="code", name = "要提交的Code", required=true),
            @Param(id="msg", name = "提交说明", required=false),
            @Param(id="codeType", name = "代码类型(java,sql,html,api,model,js,css)", required=true, defaultValue = "java"),
            @Param(id="appId", name = "所在应用appId", required=false),
            @Param(id="remote", name = "是否远程仓库(true表示是false表示否)", required=false, defaultValue = "true"),
    })
    public DocAndView commitToRepository(String configId,String code, String msg,
                                           String codeType,String appId,boolean remote) throws Exception{
        // This default always contains " 提交 ", so msg is never blank when passed on. The
        // blank-message defaults inside the two commit helpers are therefore not reached from this
        // endpoint.
        if (StringUtils.isBlank(msg)){
            msg = AppContext.getUserId() + " 提交 ";
        }

        //计算classPath
        String classPath = "";
        // This is the same derivation as the checkout endpoint. Both must stay in step, because
        // reading and committing have to map one configId to the same file.
        if (configId.contains(".")){
            classPath = configId;
        }else{
            if (codeType.equalsIgnoreCase("java")){
                P_BeanConfigEntry beanConfig =  beanConfigDao.getByBeanId(configId);
                classPath = beanConfig.getClassPath();
            }else {
                classPath = appId + "." + configId;
            }
        }

        if (ConfigUtil.getConfig("repository.type" ).equalsIgnoreCase("svn")){
            return svnCommitToRepository(classPath,code,msg,codeType,remote);
        }else{
            return gitCommitToRepository(classPath,code,msg,codeType,remote);
        }
    }

    @RestConfig(configName="获取当前本地GIT分支的名称", method="GET",url = "/current/branchname")
    public DocAndView getCurrentBranchName() throws Exception{
        String branchName = "-主分支-";
        // Any repository type other than git returns the fixed placeholder label without calling
        // JGit.
        if (ConfigUtil.getConfig("repository.type" ).equalsIgnoreCase("git")){
            String projectDir = ConfigUtil.getConfig("git.projectdir" );
            branchName = JGitUtil.getCurrentBranch(projectDir);
        }
        return ViewUtil.getSuccessView(branchName);
    }

    //----------------- 以下是内部方法 --------------//

    private DocAndView gitCommitToRepository(String classPath,String code, String msg,String codeType,boolean remote) throws Exception{
        String gitUrl = ConfigUtil.getConfig("git.url" );
        String username = ConfigUtil.getConfig("git.username" );
        String password = ConfigUtil.getConfig("git.password" );
        String projectDir = ConfigUtil.getConfig("git.projectdir" );
        if (StringUtils.isBlank(msg)){
            msg = AppContext.getUserId() + "从WebIDE中提交";
        }
        String codeDir = ConfigUtil.getConfig("repository." + codeType + ".dir");
        // With codeDir "/src/main/java" and classPath "a.b.Foo", filePath is
        // "/src/main/java/a/b/Foo.java". Every dot becomes a slash, so the extension always comes
        // from codeType. filePath, relative to projectDir, is what the push receives; srcFilePath
        // is the file on disk.
        String filePath = codeDir + "/" + classPath.replace(".","/") + "." + codeType;
        String srcFilePath = projectDir + filePath;
        // This check runs before the write, so text is only written inside the configured code
        // directory.
        if (!isInsideDir(projectDir + codeDir, srcFilePath)){
            return ViewUtil.getErrorView("错误:文件路径不合法:" + srcFilePath);
        }

        File file = new File(srcFilePath);
        try {
            // The file stays written even if the following commit throws. That exception
            // propagates out of the method, and the changed file remains in the working copy.
            FileUtils.writeStringToFile(file,code,"utf-8");
        }catch (Exception e){
            return ViewUtil.getErrorView("文件写入错误:" + srcFilePath);
        }

        if (remote){
            JGitUtil.commitAndPush(projectDir,filePath,msg,username,password);
        }else{
            JGitUtil.commitToLocal(projectDir,srcFilePath,msg);
        }
        String tip = remote ? "远程" : "本地";
        return ViewUtil.getSuccessView("成功提交到git" + tip + "服务器");
    }   

    private DocAndView readCodeFromGit(String classPath,String codeType,boolean remote) throws Exception{
        String projectDir = ConfigUtil.getConfig("git.projectdir" );
        String codeDir = ConfigUtil.getConfig("repository." + codeType + ".dir");
        String filePath = codeDir + "/" + classPath.replace(".","/") + "." + codeType;
        String srcFilePath = projectDir + filePath;
        if (!isInsideDir(projectDir + codeDir, srcFilePath)){
            return ViewUtil.getErrorView("错误:文件路径不合法:" + srcFilePath);
        }
        LogUtil.info("准备从git服务器同步代码到rc服务器:" + srcFilePath);
        if (remote){
            // The pull runs before the existence check, so a file that exists only in the remote
            // repository can be found after syncing.
            JGitUtil.pull(projectDir,"");
        }
        String newCode = "";
        File file = new File(srcFilePath);
        if (!file.exists()){
            return ViewUtil.getErrorView("错误:本地文件(" + srcFilePath + ")不存在!");
        }
        try {
            newCode = FileUtils.readFileToString(file,"utf-8");
        }catch (Exception e){
            return ViewUtil.getErrorView("文件读取错误:" + srcFilePath);
        }
        Document returnDoc = new Document();
        returnDoc.put("code",newCode);
        // No revision is read for Git, so version is an empty string, unlike the numeric revision
        // from the SVN reader.
        returnDoc.put("version","");
        return ViewUtil.getJsonView(returnDoc);
    }

    /**
     * 功能：从SVN仓库中读取源码并返回(远程模式下先从SVN仓库导出文件到本地再读取)
     * @param configId
     * @return
     * @throws Exception
     */
    private DocAndView readCodeFromSvn(String configId,String codeType,boolean remote) throws Exception{
        String svnUrl = ConfigUtil.getConfig("svn.url" );
        String username = ConfigUtil.getConfig("svn.username" );
        String password = ConfigUtil.getConfig("svn.password" );
        String projectDir = ConfigUtil.getConfig("svn.projectdir" );
        String codeDir = ConfigUtil.getConfig("repository." + codeType + ".dir");
        // Unlike the other helpers, filePath here excludes codeDir. It is appended to projectDir +
        // codeDir for the local file, but directly to svn.url for the repository URL.
        String filePath = configId.replace(".","/") + "." + codeType;
        String srcFilePath = projectDir + codeDir +  "/" + filePath;
        if (!isInsideDir(projectDir + codeDir, srcFilePath)){
            return ViewUtil.getErrorView("错误:文件路径不合法:" + srcFilePath);
        }

        String svnFileFullPath = svnUrl +  "/" + filePath;
        // The existence check contacts the SVN server even when remote is false.
        if (!SVNUtil.isURLExist(svnFileFullPath,username,password)){
            return ViewUtil.getErrorView("错误:文件在SVN中不存在:" + svnFileFullPath);
        }
        // r stays 0 in local mode, so a returned version of 0 means nothing was exported on this
        // call.
        long r = 0;
        if (remote){
            r = SVNUtil.doExport(svnUrl,svnFileFullPath,srcFilePath,username,password);
        }

        // Read as utf-8, the same as the Git read.
        String newCode = FileUtils.readFileToString(FileUtils.getFile(srcFilePath),"utf-8");
        Document returnDoc = new Document();
        returnDoc.put("code",newCode);
        returnDoc.put("version",r);
        return ViewUtil.getJsonView(returnDoc);
    }

    private DocAndView svnCommitToRepository(String classPath,String code, String msg,String codeType,boolean remote) throws Exception{
        String svnUrl = ConfigUtil.getConfig("svn.url" );
        String username = ConfigUtil.getConfig("svn.username" );
        String password = ConfigUtil.getConfig("svn.password" );

        String projectDir = ConfigUtil.getConfig("svn.projectdir" );
        if (StringUtils.isBlank(msg)){
            msg = AppContext.getUserId() + "从WebIDE中提交";
        }
        String codeDir = ConfigUtil.getConfig("repository." + codeType + ".dir");
        String filePath = codeDir + "/" + classPath.replace(".","/") + "." + codeType;

        String srcFilePath = projectDir + filePath;
        if (!isInsideDir(projectDir + codeDir, srcFilePath)){
            return ViewUtil.getErrorView("错误:文件路径不合法:" + srcFilePath);
        }

        File file = new File(srcFilePath);
        try {
            FileUtils.writeStringToFile(file,code,"utf-8");
        }catch (Exception e){
            return ViewUtil.getErrorView("文件写入错误:" + srcFilePath);
        }

        long r = 0;
        if (remote){
            // The return value is read below as the new revision number, where -1 means nothing
            // changed and other values of zero or less mean failure.
            r = SVNUtil.doCommit(projectDir,filePath,username,password,msg);
            LogUtil.info("提示:提交文件(" + filePath + ")至svn服务器!");
        }
        String tip = remote ? "远程" : "本地";
        // Only remote commits are judged by r. Local mode never contacts the repository and
        // reports success with revision 0.
        if (r <= 0 && remote){
            if (r == -1L){
                return ViewUtil.getErrorView("操作成功，但代码没有更新!");
            }
            return ViewUtil.getErrorView("提交失败(" + r + ")!");
        }

        return ViewUtil.getSuccessView("提交" + tip + "仓库成功,最新版本号:" + r);
    }

    /**
     * Compares canonical forms, so "..", "." and doubled separators are resolved first, and
     * IOException from resolving propagates to the caller. Path.startsWith matches whole name
     * elements. With base "/proj/src", the target "/proj/src/../etc/x.java" becomes
     * "/proj/etc/x.java" and fails, and "/proj/srcx/a" fails as well.
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.toPath().startsWith(base.toPath());
    }

}
