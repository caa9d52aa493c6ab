/*
 * REST controller that stores Java source entries and compiles them at runtime, then refreshes the
 * bean and REST registries. It also reads and overwrites source files in the local project tree
 * and fills code templates from a bean's configuration. Most endpoints look up a P_BeanConfigEntry
 * by beanId through beanConfigDao to get the class path. They then either pass code to
 * ClassLoaderUtil or map the class path to a file below ClassFileMonitor.getProjectSrcPath().
 * After a successful compile, cache entries keyed by beanId are cleared with clearCache cluster
 * commands. Access to non-Java files is limited to a per-type base directory by isInsideDir.
 */
package cn.dornetec.coreservice.coderepository.controller;

import cn.dornetec.framework.cluster.service.ClusterCommandUtil;
import cn.dornetec.framework.coderepository.dao.ICodeRepositoryEntryDao;
import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;
import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.classmonitor.ClassFileMonitor;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.scan.ScanBeanConfig;
import cn.dornetec.framework.core.scan.ScanRestConfig;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.setting.dao.IPlatformTemlateConfigDao;
import cn.dornetec.framework.setting.model.P_PlatformTemlateConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 代码仓库服务类
 * 提供代码的保存、编译、源文件读取与覆盖、模板代码获取等服务
 */

@BeanConfig(appId = "core", beanId = "CodeRepositoryRest", beanName = "代码仓库服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/coderepository")
public class CodeRepositoryRest {
    // 数据库服务接口

    private ICodeRepositoryEntryDao dao;
    /**
     * Bean configuration lookup used by save, compile, the beanId-based file endpoints and
     * getTemplateCode; it supplies the class path, bean type, bean name and appId.
     */
    private IBeanConfigDao beanConfigDao;
    /**
     * Source of the raw template text that getTemplateCode loads by template id.
     */
    private IPlatformTemlateConfigDao templateDao;


    /**
     * 根据beanId获取Java代码信息
     */
    @RestConfig(configName = "根据beanId获取代码", method = "GET", url = "/detail/beanid")
    @Params(@Param(id = "beanId", name = "Java BeanId", required = true))
    public P_CodeRepositoryEntry getByBeanId(String beanId) throws Exception {
        return dao.getByBeanId(beanId);
    }


    /**
     * 获取Java代码信息
     */
    @RestConfig(configName = "根据id获取代码信息", method = "GET", url = "/detail/id")
    @Params(@Param(id = "id", name = "唯一id", required = true))
    public P_CodeRepositoryEntry getById(String id) throws Exception {
        return dao.getById(id);
    }

    /**
     * 保存或更新JavaCode
     */
    @RestConfig(configName = "保存或更新", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        // The request body is bound into an entry. Its beanId selects the bean configuration,
        // which is saved again without changes in this method before the code entry itself is
        // saved.
        P_CodeRepositoryEntry codeRepositoryEntry = RequestUtil.getBean(P_CodeRepositoryEntry.class);
        String beanId = codeRepositoryEntry.getBeanId();
        P_BeanConfigEntry beanConfig = beanConfigDao.getByBeanId(beanId);
        beanConfigDao.save(beanConfig);
        dao.save(codeRepositoryEntry);
        DocAndView docAndView = ViewUtil.getJsonView();
        // The response carries state=true and msg=1 instead of a success view, so callers of this
        // endpoint read these two keys.
        docAndView.getDoc().put("state",true);
        docAndView.getDoc().put("msg",1);
        return docAndView;
    }

    /**
     * 保存Java代码并对Java代码进行编译
     */
    @RestConfig(configName = "根据id对代码进行编译并保存", method = "POST", url = "/compile")
    public DocAndView compile() throws Exception {
        // The code entry is saved before compiling, so the stored code changes even when
        // compilation fails or no bean configuration exists.
        P_CodeRepositoryEntry codeRepositoryEntry = RequestUtil.getBean(P_CodeRepositoryEntry.class);
        dao.save(codeRepositoryEntry);
        String beanId = codeRepositoryEntry.getBeanId();
        P_BeanConfigEntry beanConfig = beanConfigDao.getByBeanId(beanId);
        if (beanConfig != null) {
            // Compiles the submitted code under the configured class path. Only the result string
            // "1" (case-insensitive) counts as success; any other result is returned to the caller
            // as error text.
            String compileResult = ClassLoaderUtil.compileJavaCode(beanConfig.getClassPath(), codeRepositoryEntry.getCode(), true, true);
            if (compileResult.equalsIgnoreCase("1")) {
                // On success the class is loaded and rescanned for its bean annotations. Only
                // beans whose type is Controller (case-insensitive) also have their @RestConfig
                // routes rescanned, with an empty second argument.
                Class<?> cls = ClassLoaderUtil.loadClass(beanConfig.getClassPath());
                ScanBeanConfig.scanJavaBeanByClass(cls, false);
                if (beanConfig.getBeanType().equalsIgnoreCase("Controller")) {
                    // 如果是Rest控制器则重新解析@RestConfig配置
                    ScanRestConfig.scanRestConfigByClass(cls, "");
                }
                // The class body MD5 is recomputed and stored. A failure here is only logged, so
                // it does not turn a successful compile into an error response.
                try {
                    // 重新保存Md5
                    beanConfig.setClassBodyMd5Code(ClassLoaderUtil.loadClassBodyMd5Str(beanConfig.getClassPath()));
                    beanConfigDao.save(beanConfig);
                } catch (Exception e) {
                    ExceptionUtil.log(e);
                }

                // Two clearCache cluster commands reuse one document, which is cleared between
                // sends so the second carries only its own configName and key. Both are keyed by
                // beanId: first BeanContainerBeanConfigMap, then BeanContainer.
                Document paramsdoc = new Document();
                paramsdoc.put("configName", "BeanContainerBeanConfigMap");
                paramsdoc.put("key", beanId);
                ClusterCommandUtil.sendClusterCommand("clearCache", paramsdoc);
                paramsdoc.clear();
                paramsdoc.put("configName", "BeanContainer");
                paramsdoc.put("key", beanId);
                ClusterCommandUtil.sendClusterCommand("clearCache", paramsdoc);
                return ViewUtil.getSuccessView("编译成功");
            } else {
                // Every '+' character is removed from the compiler message before it is shown.
                return ViewUtil.getErrorView(compileResult.replace("+", ""));
            }
        }
        // Reached only when no bean configuration matches the beanId; the code entry has already
        // been saved by this point.
        return ViewUtil.getErrorView(beanId + "不存在!");
    }

    /**
     * 对Java代码进行编译检查
     */
    @RestConfig(configName = "对代码进行编译检查", method = "POST", url = "/compile/check")
    @Params({
            @Param(id = "classPath", name = "类路径", required = true),
            @Param(id = "code", name = "要编译的代码", required = true)
    })
    public DocAndView compileCheck(String classPath, String code) throws Exception {
        // Compiles without saving anything to the repository or the bean configuration. On success
        // the beanId is taken as the last dot-separated segment of classPath, so a.b.FooRest gives
        // FooRest.
        String compileResult = ClassLoaderUtil.compileJavaCode(classPath, code, true, true);
        if (compileResult.equalsIgnoreCase("1")) {
            String[] split = classPath.split("\\.");
            String beanId = split[split.length - 1];

            // 更新BeanContainer中的缓存
            BeanCacheUtil.remove(beanId);
            // After the local BeanCacheUtil entry is removed, the same key is cleared through
            // cluster commands from RdbSqlConfigListCache and BeanContainer. One document is
            // reused and cleared between the two sends.
            Document paramsdoc = new Document();
            paramsdoc.put("configName", "RdbSqlConfigListCache");
            paramsdoc.put("key", beanId);
            ClusterCommandUtil.sendClusterCommand("clearCache", paramsdoc);
            paramsdoc.clear();
            paramsdoc.put("configName", "BeanContainer");
            paramsdoc.put("key", beanId);
            ClusterCommandUtil.sendClusterCommand("clearCache", paramsdoc);
            return ViewUtil.getSuccessView("编译成功");
        }
        // On failure no cache is touched, and the compiler text comes back with '+' removed.
        return ViewUtil.getErrorView(compileResult.replace("+", ""));
    }

    /**
     * 根据 BeanId 和代码类型从本地项目源文件中读取源码
     */
    @RestConfig(configName = "根据BeanId从本地项目源文件中读取源码", method = "GET", url = "/srcfile/readcode")
    @Params({
            @Param(id = "beanId", name = "Java BeanId", required = true),
            @Param(id = "codeType", name = "代码类型(java,css,sql,html,js)", defaultValue = "java", required = false),
            @Param(id = "appId", name = "appId")
    })
    public DocAndView readCodeFromJavaFile(String beanId, String codeType, String appId) throws Exception {
        // The branch below fills srcFilePath and codeBaseDir. codeBaseDir stays null for the java
        // type, so the directory check further down runs only for the other types.
        String srcFilePath = "";
        String codeBaseDir = null;
        // Java sources are found through the bean configuration, so class path a.b.Foo maps to
        // <srcRoot>/a/b/Foo.java.
        if (codeType.equalsIgnoreCase("java")) {
            P_BeanConfigEntry beanConfig = beanConfigDao.getByBeanId(beanId);
            if (beanConfig == null) {
                return ViewUtil.getErrorView("未找到源文件:" + beanId);
            }
            String classPath = beanConfig.getClassPath();
            srcFilePath = ClassFileMonitor.getProjectSrcPath() + "/" + classPath.replace(".", "/") + ".java";
        } else {
            // Other types take their directory from the config key repository.<codeType>.dir,
            // appended to the source root, and fall back to /sql when that value is blank. The
            // file is <base>/<appId>/<beanId>.<codeType>, so codeType js, appId core and beanId x
            // give <base>/core/x.js.
            String codeDir = ConfigUtil.getConfig("repository." + codeType + ".dir");
            if (StringUtils.isNotBlank(codeDir)) {
                codeBaseDir = ClassFileMonitor.getProjectSrcPath() + codeDir;
            } else {
                codeBaseDir = ClassFileMonitor.getProjectSrcPath() + "/sql";
            }
            srcFilePath = codeBaseDir + "/" + appId + "/" + beanId + "." + codeType;

        }

        File file = new File(srcFilePath);
        // Both paths are resolved canonically, so a beanId or appId containing .. or a link that
        // leads outside the base directory is answered with a not-found error.
        if (codeBaseDir != null && !isInsideDir(new File(codeBaseDir), file)) {
            return ViewUtil.getErrorView("未找到源文件:" + srcFilePath);
        }
        if (file.exists()) {
            // The whole file is read as UTF-8 and returned under the code key of a JSON view.
            String code = FileUtils.readFileToString(file, "utf-8");
            DocAndView dv = ViewUtil.getJsonView();
            dv.put("code", code);
            return dv;
        } else {
            return ViewUtil.getErrorView("未找到源文件:" + srcFilePath);
        }
    }

    /**
     * 根据classPath 直接从本地项目源文件中读取源码
     */
    @RestConfig(configName = "根据classPath从本地项目源文件中读取源码", method = "GET", url = "/srcfile/readcode/classpath")
    @Params({
            @Param(id = "classPath", name = "类路径", required = true),
    })
    public DocAndView readCodeFromJavaFileByClassPath(String classPath) throws Exception {
        // Maps the class path directly to <srcRoot>/<package dirs>/<Name>.java, with no bean
        // configuration lookup.
        String srcFilePath = ClassFileMonitor.getProjectSrcPath() + "/" + classPath.replace(".", "/") + ".java";

        File file = new File(srcFilePath);
        if (file.exists()) {
            String code = FileUtils.readFileToString(file, "utf-8");
            DocAndView dv = ViewUtil.getJsonView();
            dv.put("code", code);
            return dv;
        } else {
            return ViewUtil.getErrorView("未找到源文件:" + srcFilePath);
        }
    }

    /**
     * 根据BeanId和代码类型将代码覆盖到本地工程源文件
     */
    @RestConfig(configName = "根据BeanId覆盖本地工程中的Java源文件", method = "POST", url = "/srcfile/overcode")
    @Params({
            @Param(id = "beanId", name = "唯一配置Id", required = true),
            @Param(id = "code", name = "要覆盖的Code", required = true),
            @Param(id = "codeType", name = "代码类型(java,css,sql,html,js)", defaultValue = "java", required = false),
            @Param(id = "appId", name = "appId")
    })
    public DocAndView overCodeToJavaFile(String beanId, String code, String codeType, String appId) throws Exception {
        // Path resolution follows readCodeFromJavaFile, including the /sql fallback and the
        // base-directory check for types other than java.
        String srcFilePath = "";
        String codeBaseDir = null;
        if (codeType.equalsIgnoreCase("java")) {
            P_BeanConfigEntry beanConfig = beanConfigDao.getByBeanId(beanId);
            if (beanConfig == null) {
                return ViewUtil.getErrorView("Java源文件写入错误:" + beanId);
            }
            String classPath = beanConfig.getClassPath();
            srcFilePath = ClassFileMonitor.getProjectSrcPath() + "/" + classPath.replace(".", "/") + ".java";

        } else {
            String codeDir = ConfigUtil.getConfig("repository." + codeType + ".dir");
            if (StringUtils.isNotBlank(codeDir)) {
                codeBaseDir = ClassFileMonitor.getProjectSrcPath() + codeDir;
            } else {
                codeBaseDir = ClassFileMonitor.getProjectSrcPath() + "/sql";
            }
            srcFilePath = codeBaseDir + "/" + appId + "/" + beanId + "." + codeType;

        }
        File file = new File(srcFilePath);
        if (codeBaseDir != null && !isInsideDir(new File(codeBaseDir), file)) {
            return ViewUtil.getErrorView("Java源文件写入错误:" + srcFilePath);
        }
        try {
            // Replaces the whole file content in UTF-8. Write errors are logged and reported as an
            // error view instead of being thrown.
            FileUtils.writeStringToFile(file, code, "utf-8");
            return ViewUtil.getSuccessView("成功覆盖到:" + srcFilePath);
        } catch (Exception e) {
            ExceptionUtil.log(e);
            return ViewUtil.getErrorView("Java源文件写入错误:" + srcFilePath);
        }
    }

    /**
     * 直接根据 classPath 覆盖本地工程中的Java源文件
     */
    @RestConfig(configName = "根据ClassPath覆盖本地工程Java源文件", method = "POST", url = "/srcfile/overcode/classpath")
    @Params({
            @Param(id = "classPath", name = "Class类路径", required = true),
            @Param(id = "code", name = "要覆盖的JavaCode", required = true)
    })
    public DocAndView overCodeToJavaFileByClassPath(String classPath, String code) throws Exception {
        // The target path comes from classPath alone; no bean configuration is consulted.
        String srcFilePath = ClassFileMonitor.getProjectSrcPath() + "/" + classPath.replace(".", "/") + ".java";

        File file = new File(srcFilePath);
        try {
            FileUtils.writeStringToFile(file, code, "utf-8");
            return ViewUtil.getSuccessView("成功覆盖到:" + srcFilePath);
        } catch (Exception e) {
            ExceptionUtil.log(e);
            return ViewUtil.getErrorView("Java源文件写入错误:" + srcFilePath);
        }
    }


    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. A separator
     * is appended to the base, so a sibling such as /src/sqlx does not count as inside /src/sql,
     * and the base directory itself never counts as inside. An IOException from canonicalization
     * propagates to the caller.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * 根据模板代码的id获取模板的代码,并用Bean配置替换其中的占位符
     */
    @RestConfig(configName = "根据模板代码的id获取模板的代码", method = "GET", url = "/template/getcode")
    @Params({
            @Param(id = "beanId", name = "Java BeanId", required = false),
            @Param(id = "templateId", name = "模板代码的id", required = true),
    })
    public DocAndView getTemplateCode(String beanId, String templateId) throws Exception {
        // A missing template ends with an error. Because beanId is optional, the raw template text
        // is returned unchanged when no bean configuration matches.
        P_PlatformTemlateConfig templateConfig = templateDao.getById(templateId);
        if (templateConfig == null) {
            return ViewUtil.getErrorView("模板不存在!");
        }
        String templateCode = templateConfig.getConfigValue();
        P_BeanConfigEntry beanConfig = beanConfigDao.getByBeanId(beanId);
        if (beanConfig != null) {
            String classPath = beanConfig.getClassPath();
            // The class path is split at its last dot, so com.x.FooRest gives packagePath com.x
            // and className FooRest.
            int epos = classPath.lastIndexOf(".");
            String className = classPath.substring(epos + 1, classPath.length());
            String packagePath = classPath.substring(0, epos);

            // The author is the current user id, and the creation time is the current time as
            // formatted by DateTimeUtil.
            String author = AppContext.getUserId(); // 作者
            String ceatedTime = DateTimeUtil.getNow(); // 创建时间
            String beanRemark = beanConfig.getBeanName(); // Java备注
            String appId = beanConfig.getAppId(); // 应用id

            // String.replace substitutes every occurrence of each placeholder. {BeanRemark} and
            // {BeanName} both receive the bean name, and {LAppId} receives the lower-cased appId.
            templateCode = templateCode.replace("{PackagePath}", packagePath);
            templateCode = templateCode.replace("{BeanRemark}", beanRemark);
            templateCode = templateCode.replace("{Author}", author);
            templateCode = templateCode.replace("{CeatedTime}", ceatedTime);
            templateCode = templateCode.replace("{AppId}", appId);
            templateCode = templateCode.replace("{LAppId}", appId.toLowerCase());


            templateCode = templateCode.replace("{BeanId}", beanId);
            templateCode = templateCode.replace("{BeanName}", beanRemark);
            templateCode = templateCode.replace("{ClassName}", className);

            // Related class paths are built from the package and the beanId. For package com.x and
            // beanId Order they are com.x.model.IOrderModelEntry, com.x.dao.IOrderDao and
            // com.x.dao.impl.OrderDaoImpl.
            String modelBeanClassPath = packagePath + ".model.I" + beanId + "ModelEntry";
            String interfaceClassPath = packagePath + ".dao.I" + beanId + "Dao";
            String implClassPath = packagePath + ".dao.impl." + beanId + "DaoImpl";

            String modelBeanClassName = beanId + "ModelEntry";
            String implClassName = beanId + "DaoImpl";

            String modelId = beanId;
            String lmodelId = beanId.toLowerCase();
            String interfaceName = "I" + beanId + "Dao";

            templateCode = templateCode.replace("{ModelBeanClassPath}", modelBeanClassPath);
            templateCode = templateCode.replace("{InterfaceClassPath}", interfaceClassPath);
            templateCode = templateCode.replace("{InterfaceImplClassPath}", implClassPath);


            templateCode = templateCode.replace("{ModelBeanClassName}", modelBeanClassName);
            templateCode = templateCode.replace("{InterfaceName}", interfaceName);
            templateCode = templateCode.replace("{DaoImplClassName}", implClassName);

            // {ModelId} is the beanId as given, and {LModelId} is its lower-case form.
            templateCode = templateCode.replace("{ModelId}", modelId);
            templateCode = templateCode.replace("{LModelId}", lmodelId);
        }


        // The filled or raw template is returned under the code key, the same key the read
        // endpoints use.
        DocAndView dv = ViewUtil.getJsonView();
        dv.put("code", templateCode);
        return dv;
    }
}
