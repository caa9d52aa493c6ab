/*
 * Edits the application.properties file next to the running application, and rescans JavaBean and
 * REST API configuration from the platform and ETL jars. updateKey finds the file through
 * getPropertiesFilePath, reads it as UTF-8 lines, replaces or appends one key, then writes the
 * whole file back. updateBeanConfigFromJar finds each jar from a class's code source, runs both
 * scanners on it and builds one result message.
 */
package cn.dornetec.etl.common;

import cn.dornetec.designer.install.service.InitSystemDataUtil;
import cn.dornetec.etl.process.engine.utils.ETLProcessEngineUtil;
import cn.dornetec.framework.core.scan.ScanBeanConfig;
import cn.dornetec.framework.core.scan.ScanRestConfig;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.springboot.SpringbootApplication;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.system.ApplicationHome;

public class ETLUtil {
    /**
     * Returns a message when the file is missing or cannot be updated. Success returns an empty
     * string.
     */
    public static String updateKey(String newVal, String key) {
        // The path is resolved outside the try, so an exception here escapes instead of becoming
        // the failure message.
        String propertiesFilePath=getPropertiesFilePath();
        try{
            if (StringUtils.isBlank(propertiesFilePath)){
                propertiesFilePath=getPropertiesFilePath();
            }
            File file= FileUtils.getFile(propertiesFilePath);
            if(!file.exists()){
                return "要修改的配置文件("+propertiesFilePath+")不存在,请手动更新配置文件!";
            }
            List<String> lines=FileUtils.readLines(file,"utf-8");
            boolean have=false;
            int i=0;
            for (String lineBody:lines){
                // Replaces the first line whose key is exactly key. If none matches, key=newVal is
                // appended at the end of the file.
                if(lineBody.startsWith(key)&&(lineBody.length()==key.length()||"=: \t".indexOf(lineBody.charAt(key.length()))>=0)){
                    // The replacement always uses = as the separator, whatever the old line used.
                    lines.set(i,key+"="+newVal);
                    have=true;
                    break;
                }
                i++;
            }
            if (!have)
            {
                lines.add(key+"="+newVal);
            }
            // append=false rewrites the whole file, and lines are joined with the system line
            // separator.
            FileUtils.writeLines(file,"utf-8",lines,false);
            return "";
        }catch (Exception e){
            ExceptionUtil.log(e);
            return "修改配置文件("+propertiesFilePath+")失败,请手动更新配置文件!";
        }
    }

    //获取application.properties的位置
    private static String getPropertiesFilePath() {
        ApplicationHome home = new ApplicationHome(SpringbootApplication.class);
        // Directory holding the jar, with backslashes turned into slashes: D:\app\x.jar gives
        // D:/app, which becomes /D:/app/classes/application.properties.
        String homePath=home.getSource().getParentFile().toString().replace("\\","/");
        String localConfigPath= ConfigUtil.getLocalConfig("CompileClassPath");
        String compileClassPath=homePath+"/classes/";
        if (StringUtils.isBlank(localConfigPath)) {
            if (!compileClassPath.startsWith("/")) {
                compileClassPath = "/" + compileClassPath;
            }
        }else{
            // The CompileClassPath value is used as is, so it must end with a separator: /cfg
            // would give /cfgapplication.properties.
            compileClassPath=localConfigPath;
        }
        return compileClassPath+"application.properties";
    }

    /**
     * 从jar包中扫描并更新JavaBean及API配置
     */
    public static String updateBeanConfigFromJar() throws Exception {
        String msg ="";
        // The code source location is URL-encoded, so it is decoded to turn sequences such as %20
        // back into characters before it is used as a path.
        String classPath = URLDecoder.decode(InitSystemDataUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
        //只有在jar包中运行时才能扫描升级
        if (classPath.indexOf(".jar")!=-1) {
            //先更新平台jar包中的JavaBean和API配置
            String msg1=ScanBeanConfig.scanJavaBeanFromJarFile(classPath);
            msg+="平台配置("+msg1+",API升级结果:"+ScanRestConfig.scanRestConfigFromJarFile(classPath) +")" ;
            classPath = URLDecoder.decode(ETLProcessEngineUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
            // If the ETL classes are not in a jar, the platform scan has still run, but its
            // message is dropped and only the not-in-jar text is returned.
            if (classPath.indexOf(".jar")!=-1) {
                String msg2=ScanBeanConfig.scanJavaBeanFromJarFile(classPath);
                msg+=",ETL配置("+msg2 +",API升级结果:"+ScanRestConfig.scanRestConfigFromJarFile(classPath) +")";
                LogUtil.info("升级结果=>"+msg);
                return msg;
            }else{
                return "Class不在jar包中不支持从Jar包中扫描升级能力,目前Class的路径为:"+classPath;
            }
        }else{
            return "Class不在jar包中不支持从Jar包中扫描升级能力,目前Class的路径为:"+classPath;
        }
    }
}
