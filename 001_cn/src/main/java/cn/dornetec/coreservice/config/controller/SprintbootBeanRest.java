/*
 * Exposes monitoring endpoints for runtime jars and Spring beans, plus a helper that adds a jar to
 * the class path. listJarByPage filters the jar entries of the classpath string by keyword.
 * listBeansByPage walks the bean definitions of the Spring context reached through SpringbootUtil;
 * both return a JSON document with total and rows. uploadjar validates multipart items with
 * checkFile, resolves a target directory, writes each accepted jar there and loads it through
 * JarClassLoader. loadJar is a separate reflective route that adds a jar to the system class
 * loader, and no state is kept between calls.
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
 * Sprintboot容器bean列表
 */
@BeanConfig(appId = "core" , beanId="SprintbootBeanRest", beanName = "Springboot容器服务",
        beanType = "Controller",autowired=false,singleton = true ,hotMode =true)
public class SprintbootBeanRest {
    @RestConfig(configName="获取所有系统加载的Jar包", method="GET", url="/rest/core/monitor/loadjars" )
    @Params({
            @Param(id = "searchKeyWord", name = "要搜索的关键字", required = false)
    })
    public  DocAndView listJarByPage(String searchKeyWord) throws Exception {
        List<Document> docs=new ArrayList<>();
        String jarFileStr=ClassLoaderUtil.getClasspath();
        // Entries are split on ";" only, so the listing depends on the classpath string using that
        // separator; entries not ending in ".jar", such as directories, are skipped.
        String[] jarFileArray=jarFileStr.split(";");
        for(String jarFilePath:jarFileArray){
            if(jarFilePath.endsWith(".jar")){
                // A blank or null keyword matches every jar; otherwise a case-sensitive substring
                // match on the full path decides.
                if( !StringUtils.isNotBlank(searchKeyWord) ||jarFilePath.indexOf(searchKeyWord)!=-1){
                    // Strips one leading slash, e.g. "/D:/lib/a.jar" becomes "D:/lib/a.jar".
                    if(jarFilePath.startsWith("/")){
                         jarFilePath=jarFilePath.substring(1,jarFilePath.length());
                    }
                    Document doc=new Document();
                    doc.put("path",jarFilePath);
                    docs.add(doc);
                }

            }
        }
        Document returnDoc = new Document();
        // total is the number of matched rows, not the number of classpath entries.
        returnDoc.put("total",docs.size());
        returnDoc.put("rows",docs);
        return ViewUtil.getJsonView(returnDoc);
    }


    @RestConfig(configName = "上传Jar包", method = "POST", url = "/rest/core/monitor/upload", consumes = "multipart/form-data")
    @Params({
            @Param(id = "filePath", name = "要上传的jar包文件路径", required = false)
    })
    public DocAndView uploadjar(List<FileItem> fileItems) throws Exception {
        // The whole request is rejected if any single item has no name or is not a .jar file.
        if(!checkFile(fileItems)){
            return ViewUtil.getErrorView("文件上传失败或禁止上传此类文件!", 500);
        }
        String filePath= RequestUtil.getString("filePath");
        // Without a filePath, falls back to the directory of the first classpath entry containing
        // WEB-INF, e.g. "/app/WEB-INF/lib/a.jar" gives "/app/WEB-INF/lib"; if no entry matches,
        // the path stays blank and the next check returns the error view.
        if(StringUtils.isBlank(filePath)){
            String jarFileStr=ClassLoaderUtil.getClasspath();
            String[] jarFileArray=jarFileStr.split(";");
            for(String jarFilePath:jarFileArray){
                if(jarFilePath.contains("WEB-INF")){
                    filePath=  StringUtils.substringBeforeLast(jarFilePath,"/");
                    break;
                }
            }
        }
        if(StringUtils.isBlank(filePath)){
            return ViewUtil.getErrorView("未找到上传Jar包存放的路径，上传失败!");
        }
        File fl = new  File(filePath);
        // mkdir creates only the last directory level, and its boolean result is not checked here.
        if (!fl.exists()) {
            fl.mkdir();
        }

        int i=0;
        String fullFilePath;
        // Canonical form of the target directory, used as the prefix that every written file must
        // keep.
        String baseDirPath = fl.getCanonicalPath();
        for (FileItem fileItem : fileItems) {
            fullFilePath=filePath + "/" + fileItem.getName();
            if(!fileItem.getName().toLowerCase().endsWith(".jar")){
                LogUtil.info("仅支持上传jar包文件=>"+fileItem.getName());
                continue;
            }
            File newFile=new File(fullFilePath);
            // A name such as "../x.jar" resolves outside the directory and is skipped; the
            // appended separator also stops a sibling such as "/lib2" from passing as "/lib".
            if(!newFile.getCanonicalPath().startsWith(baseDirPath + File.separator)){
                LogUtil.info("文件名不能指向上传目录之外=>"+fileItem.getName());
                continue;
            }
            LogUtil.info("上传文件到:"+newFile.getPath());
            // The file is written before it is loaded, so JarClassLoader reads it from disk; i
            // counts only items that were both written and loaded.
            fileItem.write(newFile);
            JarClassLoader.loadJar( newFile.getPath());
            i++;
        }

        Document returnDoc = new Document();
        returnDoc.put("state",true);
        returnDoc.put("msg","成功上传("+i+")个Jar包到:"+filePath+"目录");
        return ViewUtil.getJsonView(returnDoc);

    }
    //检查文件是否允许上传
    private  boolean checkFile(  List<FileItem> fileItems){
        // Keeps scanning after a failure; the result is true only when every item passes, and also
        // true for an empty list, which then uploads nothing.
        boolean result=true;
    	for (FileItem fileItem : fileItems) {
    		if(fileItem.getName()==null || !fileItem.getName().toLowerCase().endsWith(".jar")){
    			result=false;
    		}
    	}
    	return result;
    }

    /**
     * Calls URLClassLoader's protected addURL through reflection to append a jar to the system
     * class loader; errors are logged rather than thrown.
     */
    public void loadJar(String jarPath) {
        File jarFile = new  File(jarPath); // 从URLClassLoader类中获取类所在文件夹的方法，jar也可以认为是一个文件夹
        Method method = null;
        try {
            method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class); // 获取方法的Method对象
        } catch (NoSuchMethodException | SecurityException ex) {
            ExceptionUtil.log(ex);
        }
        boolean accessible = method.isAccessible(); // 获取方法的访问权限以便写回
        try {
            method.setAccessible(true); // 修改访问权限为可写
            // The cast requires the system class loader to be a URLClassLoader; a
            // ClassCastException is caught and logged below.
            URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            URL url;
            url = jarFile.toURI().toURL();
            method.invoke(classLoader , url);
        } catch (Exception ex) {
            ExceptionUtil.log(ex);
        } finally {
            method.setAccessible(accessible); // 恢复方法的访问权限
        }
    }


    @RestConfig(configName="获取所有Springboot的容器Beans", method="GET", url="/rest/core/monitor/springbean" )
    @Params({
            @Param(id = "serarchBeanId", name = "要搜索的beanId", required = false)
    })
    public  DocAndView listBeansByPage(String serarchBeanId) throws Exception {
        List<Document> docs=new ArrayList<>();
        int total=0;
        // If the application context cannot be used, the exception reaches the outer catch, which
        // returns a single placeholder row.
        try{
            total= SpringbootUtil.getApplicationContext().getBeanDefinitionCount();
            String[] allBeans=SpringbootUtil.getApplicationContext().getBeanDefinitionNames();
            for(String beanId:allBeans){
                // Same filter rule as the jar listing: a blank id matches all beans, otherwise a
                // substring match.
                if( !StringUtils.isNotBlank(serarchBeanId) ||beanId.indexOf(serarchBeanId)!=-1){
                    Document doc=new Document();
                    doc.put("beanId",beanId);
                    try{
                        // A failure in getBean only marks this row with "-" and the loop continues
                        // with the remaining beans.
                        Object obj=SpringbootUtil.getApplicationContext().getBean(beanId);
                        doc.put("classPath",obj.getClass().getName());
                        doc.put("isSingleton",SpringbootUtil.getApplicationContext().isSingleton(beanId));
                    }catch (Exception ex){
                        ExceptionUtil.log(ex);
                        doc.put("classPath","-");
                        doc.put("isSingleton","-");
                    }
                    docs.add(doc);
                }
            }
        }catch (Exception e){
            Document doc=new Document();
            doc.put("beanId","未集成Springboot");
            doc.put("classPath","-");
            doc.put("isSingleton",true);
            docs.add(doc);
        }
        Document returnDoc = new Document();
        // As in the jar listing, total counts the matched rows rather than all bean definitions.
        returnDoc.put("total",docs.size());
        returnDoc.put("rows",docs);
        return ViewUtil.getJsonView(returnDoc);
    }
}
