/*
 * Exposes runtime monitoring endpoints: listing the jar files on the classpath, uploading jar
 * files into a directory and loading them through JarClassLoader, and listing the beans of the
 * Spring application context. Both jar endpoints read the classpath string from ClassLoaderUtil
 * and split it on ";". Each list endpoint returns a document with "total" and "rows", where total
 * is the number of rows after filtering. loadJar is a separate public helper that adds a jar to
 * the system class loader by reflection; the upload endpoint calls JarClassLoader.loadJar instead.
 */
package cn.dornetec.coreservice.config.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.classloader.jarloader.JarClassLoader;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * There are no fields to inject; every endpoint reaches its dependencies through static utilities.
 */
@BeanConfig(appId="core",beanId = "SprintbootBeanRest",beanName = "Springboot容器服务",beanType="Controller",autowired = false,singleton = true,hotMode = true)
public class SprintbootBeanRest {

    //region jar class
    @RestConfig(configName = "获取所有系统加载的Jar包", method = "GET", url = "/rest/core/monitor/loadjars")
    @Params({@Param(id = "searchKeyWord", name = "要搜索的关键字", required = false)})
    public DocAndView listJarByPage(String searchKeyWord) throws Exception {
        List<Document> docs = new ArrayList<Document>();
        String jarFileStr = ClassLoaderUtil.getClasspath();
        String[] jarFileArray = jarFileStr.split(";");
        for (String jarFilePath : jarFileArray) {
            // Only entries ending in ".jar" are kept, and the search is a case-sensitive substring
            // match on the full path. A leading "/" is stripped from the reported path, so
            // "/opt/lib/a.jar" is shown as "opt/lib/a.jar".
            if (jarFilePath.endsWith(".jar")) {
                if (StringUtils.isNotBlank(searchKeyWord)) {
                    if (jarFilePath.indexOf(searchKeyWord) == -1) {
                        continue;
                    }
                }
                if (jarFilePath.startsWith("/")) {
                    jarFilePath = jarFilePath.substring(1, jarFilePath.length());
                }
                Document doc = new Document();
                doc.put("path", jarFilePath);
                docs.add(doc);
            }
        }
        Document returnDoc = new Document();
        returnDoc.put("total", docs.size());
        returnDoc.put("rows", docs);

        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "上传Jar包", method = "POST",consumes = "multipart/form-data", url = "/rest/core/monitor/upload")
    @Params({@Param(id = "filePath", name = "要上传的jar包文件路径", required = false)})
    public DocAndView uploadjar(List<FileItem> fileItems ) throws Exception {
        List<Document> fileDocs = new ArrayList<Document>();
        String filePath = RequestUtil.getString("filePath");
        // Without filePath, the target is the directory of the first classpath entry containing
        // "WEB-INF". For example, "/app/WEB-INF/lib/x.jar" gives "/app/WEB-INF/lib". If no entry
        // matches, the request fails with an error view.
        if (StringUtils.isBlank(filePath)) {
            String jarFileStr = ClassLoaderUtil.getClasspath();
            String[] jarFileArray = jarFileStr.split(";");
            for (String jarFilePath : jarFileArray) {
                if (jarFilePath.contains("WEB-INF")) {
                    filePath = StringUtils.substringBeforeLast(jarFilePath, "/");
                    break;
                }
            }
        }
        if (StringUtils.isBlank(filePath)) {
            return ViewUtil.getErrorView("未找到上传Jar包存放的路径，上传失败!");
        }

        File file = new File(filePath);

        if (!file.exists()) {
            // mkdir creates only the final directory level, not missing parents.
            file.mkdir();
        }

        int i = 0;
        for (FileItem fileItem : fileItems) {
            // Names sent by the client are cut to their last path segment, and empty names, "."
            // and ".." are rejected.
            String fileName = getBaseFileName(fileItem.getName());
            if (StringUtils.isBlank(fileName) || fileName.equals(".") || fileName.equals("..")) {
                return ViewUtil.getErrorView("上传的文件名无效，上传失败!");
            }
            String fullFilePath = filePath + "/" + fileName;
            File newFile = new File(fullFilePath);
            // Comparing canonical paths requires the file to land directly in the target
            // directory; any other parent rejects the request. A rejection returns at once, so
            // files already written and loaded earlier in the loop stay in place.
            File parentDir = newFile.getCanonicalFile().getParentFile();
            if (parentDir == null || !parentDir.equals(file.getCanonicalFile())) {
                return ViewUtil.getErrorView("上传的文件名无效，上传失败!");
            }
            LogUtil.info("上传文件到:" + newFile.getPath());
            fileItem.write(newFile);
            // Each jar is loaded right after it is written, so a later failure does not undo
            // earlier loads.
            JarClassLoader.loadJar(newFile.getPath());
            i++;
        }
        Document returnDoc = new Document();
        returnDoc.put("state", true);
        // The message names the target directory, not the individual files.
        returnDoc.put("msg", "Jar成功上传到:" + filePath + "目录");
        return ViewUtil.getJsonView(returnDoc);
    }

    private static String getBaseFileName(String name) {
        if (name == null) {
            return null;
        }
        // Both separators are handled, so "C:\tmp\a.jar" and "dir/a.jar" both give "a.jar". With
        // no separator the index is -1 and the whole name is kept.
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(index + 1);
    }

    /**
     * Calls the protected URLClassLoader.addURL on the system class loader by reflection and
     * restores the method's accessible flag in the finally block. The cast holds only where the
     * system class loader is a URLClassLoader; otherwise the ClassCastException is caught and
     * logged, and nothing is thrown to the caller.
     */
    public void loadJar(String jarPath) {
        /**
         * 从URLClassLoader类加载器中获取类的addURL方法
         */
        File jarFile = new File(jarPath);
        // 从URLClassLoader类中获取类所在文件夹的方法
        // jar也可以认为是一个文件夹
        Method method = null;
        try {
            method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        } catch (NoSuchMethodException | SecurityException e) {
            ExceptionUtil.log(e);
        }
        // 获取方法的访问权限 以便写回
        boolean accessible = method.isAccessible();
        try {
            // 修改访问权限为可写
            method.setAccessible(true);
            // 获取系统类加载器
            URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            URL url = jarFile.toURI().toURL();
            method.invoke(classLoader, url);

        } catch (Exception e) {
            ExceptionUtil.log(e);
        } finally {
            // 恢复方法的访问权限
            method.setAccessible(accessible);
        }
    }
    //endregion

    @RestConfig(configName = "获取所有Springboot的容器Beans", method = "GET", url = "/rest/core/monitor/springbean")
    @Params({@Param(id = "serarchBeanId", name = "要搜索的beanId", required = false)})
    public DocAndView listBeansByPage(String serarchBeanId) throws Exception {
        List<Document> docs = new ArrayList<Document>();
        int total = 0;
        try {
            // Any exception from the context lookups, such as when no application context is
            // available, produces a single placeholder row marking Spring Boot as not integrated.
            total = SpringbootUtil.getApplicationContext().getBeanDefinitionCount();
            String[] allBeans = SpringbootUtil.getApplicationContext().getBeanDefinitionNames();
            for (String beanId : allBeans) {
                if (StringUtils.isNotBlank(serarchBeanId)) {
                    if (beanId.indexOf(serarchBeanId) == -1) {
                        continue;
                    }
                }
                Document doc = new Document();
                doc.put("beanId", beanId);
                try {
                    // getBean instantiates lazy or prototype beans as a side effect. A failure for
                    // one bean only marks its classPath and isSingleton as "-", and the listing
                    // continues.
                    Object obj = SpringbootUtil.getApplicationContext().getBean(beanId);
                    doc.put("classPath", obj.getClass().getName());
                    doc.put("isSingleton", SpringbootUtil.getApplicationContext().isSingleton(beanId));
                } catch (Exception ex) {
                    ExceptionUtil.log(ex);
                    doc.put("classPath", "-");
                    doc.put("isSingleton", "-");
                }
                docs.add(doc);
            }
        } catch (Exception e) {
            Document doc = new Document();
            doc.put("beanId", "未集成Springboot");
            doc.put("classPath", "-");
            // Here isSingleton is the boolean true, while per-bean failures use the text "-".
            doc.put("isSingleton", true);
            docs.add(doc);
        }

        Document returnDoc = new Document();
        returnDoc.put("total", docs.size());
        returnDoc.put("rows", docs);

        return ViewUtil.getJsonView(returnDoc);
    }
}
