/*
 * Reads and rewrites the serial number kept in the application's local configuration. GET returns
 * the current value from ConfigUtil together with the path of the application.properties file that
 * getPropertiesFilePath resolves. POST takes a new value and a file path, rewrites each
 * dornetec.sn line in that file and logs the user who made the change. Before any write, the
 * target must lie inside the directory of the resolved properties file. Problems come back as a
 * message string, and an empty string counts as success.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.springboot.SpringbootApplication;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.springframework.boot.system.ApplicationHome;

@BeanConfig(appId = "core", beanId = "AppSNConfigRest",beanName="SN服务类",beanType = "Controller",autowired = true,singleton = true,hotMode = true)
public class AppSNConfigRest {


    /**
     * 获取SN
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "获取SN",method = "GET",url = "/rest/core/sn")
    public DocAndView getById() throws Exception {
        // With no sn configured the reply is fixed JSON text with no filePath; otherwise a
        // document holds both sn and the resolved properties path.
        String sn= ConfigUtil.getLocalConfig("sn");
        DocAndView dv;
        if (StringUtils.isBlank(sn)) {
            dv = ViewUtil.getJsonView("{\"sn\":\"未找到序列号...\"}");
        } else {
            Document rdoc=new Document();
            rdoc.put("sn",sn);
            rdoc.put("filePath",getPropertiesFilePath());
           dv=ViewUtil.getJsonView(rdoc);
        }
        return dv;
    }

    /**
     * 保存SN
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "保存SN",method = "POST",url = "/rest/core/sn/save")
    public DocAndView save() throws Exception {
        String propertiesFilePath=RequestUtil.getString("filePath");
        // The new sn is trimmed before it is written and before it is logged.
        String fileUpdateResult=this.updateSN(RequestUtil.getString("sn").trim(),propertiesFilePath);
        // The change is logged before the result is checked, so it is logged even when the file
        // update fails.
        LogUtil.showInfo("sn changed by "+ AppContext.getUserId(),RequestUtil.getString("sn").trim());
        // updateSN reports failure with a non-blank message; an empty string means the file was
        // rewritten or an exception was caught and logged.
        if(StringUtils.isNotBlank(fileUpdateResult)){
            return ViewUtil.getErrorView(fileUpdateResult);
        }
        return ViewUtil.getSuccessView("SN更新成功!");
    }


    /**
     * Returns a message when the path is outside the config directory or the file is missing, and
     * an empty string otherwise, including after an exception is caught and logged.
     */
    private String updateSN(String newSN, String propertiesFilePath){
        try{
            // 未指定配置文件路径时使用默认的 application.properties
            if(StringUtils.isBlank(propertiesFilePath)){
                propertiesFilePath=this.getPropertiesFilePath();
            }
            File file= FileUtils.getFile(propertiesFilePath);
            // Paths are compared in canonical form, so a path with ../ that resolves outside the
            // directory is rejected.
            if(!this.isInConfigDir(file)){
                return "要修改的配置文件("+propertiesFilePath+")不在配置文件目录中,请手动更新配置文件!";
            }
            if(file.exists()){
                // Each line starting with dornetec.sn is replaced, e.g. dornetec.sn=OLD becomes
                // dornetec.sn=<new>; if there is no such line the file is rewritten unchanged and
                // no line is added.
                List<String> lines = FileUtils.readLines(file,"utf-8");
                int i=0;
                for(String lineBody:lines){
                    if(lineBody.startsWith("dornetec.sn")){
                        lines.set(i,"dornetec.sn="+newSN);
                    }
                    i++;
                }
                // append=false replaces the whole file with the edited lines.
                FileUtils.writeLines(file,"utf-8",lines,false);
                return "";
            }else{
                return "要修改的配置文件("+propertiesFilePath+")不存在,请手动更新配置文件!";
            }
        }catch (Exception e){
            ExceptionUtil.log(e);
        }
        return "";
    }



    private boolean isInConfigDir(File file) throws IOException {
        // The allowed directory is the parent of the default properties path; if it has no parent,
        // every file is refused.
        File baseDir=new File(this.getPropertiesFilePath()).getCanonicalFile().getParentFile();
        if(baseDir==null){
            return false;
        }
        // Path.startsWith compares whole name elements, so /conf-old does not match /conf.
        return file.getCanonicalFile().toPath().startsWith(baseDir.toPath());
    }

    private String getPropertiesFilePath(){
        String compileClassPath="";
        // The parent directory of the application's source location, with backslashes turned into
        // slashes, is the base for the classes/ folder.
        ApplicationHome home = new ApplicationHome(SpringbootApplication.class);
        String homePath=home.getSource().getParentFile().toString().replace("\\","/");
        String localConfigPath=ConfigUtil.getLocalConfig("CompileClassPath");
        compileClassPath= homePath+"/classes/";
        // A CompileClassPath local setting replaces the computed folder entirely and needs its own
        // trailing slash, since application.properties is appended directly. Otherwise a leading
        // slash is added when missing, e.g. C:/app/classes/ becomes /C:/app/classes/.
        if(StringUtils.isBlank(localConfigPath)){
            if(!compileClassPath.startsWith("/")){
                compileClassPath="/"+compileClassPath;
            }
        }else{
            compileClassPath=localConfigPath;
        }
        String propsFilePath=compileClassPath+"application.properties";
        return propsFilePath;
    }
}
