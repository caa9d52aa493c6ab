package cn.dornetec.coreservice.dm.controller;

import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.DynamicJavaCodeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMapperUtil;
import cn.dornetec.framework.core.util.db.rdb.SqlConfigUtil;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId= "base", beanId="RdbSqlMapperRest", beanName="通用执行SQL配置服务类", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class RdbSqlMapperRest {

    @RestHelp(value = "根据SQL配置列出一条记录")
    public DocAndView selectOne() throws Exception {
        String sqlConfigId = AppContext.getServiceConfig().getSqlConfigId();
        if (StringUtils.isBlank(sqlConfigId)){
            return ViewUtil.getErrorView("请在服务中指定Sql配置Id!",400);
        }
        Document dataDoc = RdbMapperUtil.selectOne(sqlConfigId,
                RequestUtil.getContextDocument());
        Document returnDoc = new Document();
        returnDoc.put("state", true);
        returnDoc.put(ViewUtil.getResultCodeId(),0);
        returnDoc.put(AppContext.getResponseDataKey(), dataDoc);
        return ViewUtil.getJsonView(returnDoc) ;
    }
    @RestHelp(value = "根据SQL配置查询多条记录")
    public DocAndView selectList() throws Exception {
        String sqlConfigId = AppContext.getServiceConfig().getSqlConfigId();
        if (StringUtils.isBlank(sqlConfigId)){
            return ViewUtil.getErrorView("请在API中指定Sql配置Id!",400);
        }
        List<Document> docs = RdbMapperUtil.selectList(sqlConfigId,
                RequestUtil.getContextDocument());

        Document returnDoc = new Document();
        returnDoc.put("state", true);
        returnDoc.put(ViewUtil.getResultCodeId(),0);
        returnDoc.put("total", docs.size());
        returnDoc.put(AppContext.getResponseDataKey(), docs);
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestHelp(value = "根据SQL配置分页查询数据(需传入pageNo,pageSize参数)")
    public DocAndView selectListByPage() throws Exception {
        String sqlConfigId = AppContext.getServiceConfig().getSqlConfigId();
        if (StringUtils.isBlank(sqlConfigId)){
            return ViewUtil.getErrorView("请在API中指定Sql配置Id!",400);
        }
        int pageNo = 1;
        int pageSize = 20;
        if (StringUtils.isNotBlank(RequestUtil.getString("pageNo"))){
            pageNo = Integer.parseInt(RequestUtil.getString("pageNo"));
        }
        if (StringUtils.isNotBlank(RequestUtil.getString("pageSize"))){
            pageSize = Integer.parseInt(RequestUtil.getString("pageSize"));
        }
        IBasePageBean<Document> pageBean = RdbMapperUtil.selectListByPage(sqlConfigId, pageNo, pageSize,
                RequestUtil.getContextDocument());
        return ViewUtil.getJsonView(pageBean);
    }

    @RestHelp(value = "根据SQL配置删除符合记录的数据")
    public DocAndView delete() throws Exception {
        String sqlConfigId = AppContext.getServiceConfig().getSqlConfigId();
        if (StringUtils.isBlank(sqlConfigId)){
            return ViewUtil.getErrorView("请在API中指定Sql配置Id!",400);
        }
        int i = RdbMapperUtil.delete(sqlConfigId, RequestUtil.getContextDocument());
        return ViewUtil.getSuccessView(String.valueOf(i)) ;
    }
    @RestHelp(value = "根据SQL配置更新符合记录的数据")
    public DocAndView update() throws Exception {
        String sqlConfigId = AppContext.getServiceConfig().getSqlConfigId();
        if (StringUtils.isBlank(sqlConfigId)){
            return ViewUtil.getErrorView("请在API中指定Sql配置Id!",400);
        }
        int i = RdbMapperUtil.update(sqlConfigId, RequestUtil.getContextDocument());
        return ViewUtil.getSuccessView(String.valueOf(i)) ;
    }
    @RestHelp(value = "根据SQL配置插入一条数据记录")
    public DocAndView insert() throws Exception {
        String sqlConfigId = AppContext.getServiceConfig().getSqlConfigId();
        if (StringUtils.isBlank(sqlConfigId)){
            return ViewUtil.getErrorView("请在API中指定Sql配置Id!",400);
        }
        int i = RdbMapperUtil.insert(sqlConfigId, RequestUtil.getContextDocument());
        return ViewUtil.getSuccessView(String.valueOf(i)) ;
    }

    @RestHelp(value = "执行JS脚本")
    public DocAndView executeJsCode() throws Exception {
        String jsConfigId = AppContext.getServiceConfig().getSqlConfigId();
        if (StringUtils.isBlank(jsConfigId)){
            return ViewUtil.getErrorView("请在API中指定脚本配置Id!",400);
        }
        P_RdbSqlConfigEntry jsCodeConfig = SqlConfigUtil.getSqlConfig(jsConfigId);
        if (jsCodeConfig==null){
            return ViewUtil.getErrorView("脚本配置"+jsConfigId+"不存在");
        }
        Document returnDoc = (Document) DynamicCodeUtil.invoke(jsConfigId, jsCodeConfig.getSql(),"run", new Object[0]);
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestHelp(value = "执行Java脚本")
    public DocAndView executeJavaCode() throws Exception {
        String javaConfigId = AppContext.getServiceConfig().getSqlConfigId();
        if (StringUtils.isBlank(javaConfigId)){
            return ViewUtil.getErrorView("请在API中指定脚本配置Id!",400);
        }
        P_RdbSqlConfigEntry  jsCodeConfig = SqlConfigUtil.getSqlConfig(javaConfigId);
        if (jsCodeConfig==null){
            return ViewUtil.getErrorView("脚本配置"+javaConfigId+"不存在");
        }
        String javaCode = jsCodeConfig.getSql();
        Document returnDoc = DynamicJavaCodeUtil.runJavaCode(jsCodeConfig.getConfigId(),javaCode);
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestHelp(value = "执行Shell脚本")
    public DocAndView executeShellCode() throws Exception {
        String javaConfigId = AppContext.getServiceConfig().getSqlConfigId();
        if (StringUtils.isBlank(javaConfigId)){
            return ViewUtil.getErrorView("请在API中指定脚本配置Id!",400);
        }
        P_RdbSqlConfigEntry shellCodeConfig = SqlConfigUtil.getSqlConfig(javaConfigId);
        if (shellCodeConfig==null){
            return ViewUtil.getErrorView("脚本配置"+javaConfigId+"不存在");
        }
        String shellCode = shellCodeConfig.getSql();
        String[] cmdArray = StringUtils.split(shellCode,"\r\n");
        List<String> commandList = new ArrayList<>();
        for(String cmd : cmdArray){
            commandList.add(cmd);
        }
        ProcessBuilder processBuilder = new ProcessBuilder(commandList);
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        InputStream resultIs = process.getInputStream();
        String result;
        try {
            result = CommonUtil.streamToString(resultIs,"utf-8");
            process.waitFor();
        } finally {
            resultIs.close();
            process.getOutputStream().close();
        }
        return ViewUtil.getJsonView(result);
    }

    @RestHelp(value = "执行Python脚本")
    public DocAndView executePythonCode() throws Exception {
        String javaConfigId = AppContext.getServiceConfig().getSqlConfigId();
        if (StringUtils.isBlank(javaConfigId)){
            return ViewUtil.getErrorView("请在服务中指定脚本配置Id!",400);
        }
        P_RdbSqlConfigEntry codeConfig = SqlConfigUtil.getSqlConfig(javaConfigId);
        if (codeConfig==null){
            return ViewUtil.getErrorView("脚本配置"+javaConfigId+"不存在");
        }
        String pythonCode = codeConfig.getSql();
        String pythonFilePath = AttachmentUtil.getAttachmentBaseDir( AttachmentUtil.ROOTPATH)
                +"/python/"+ AppContext.getServiceConfig().getAppId()+"/"+ javaConfigId +".py";
        File file = new File(pythonFilePath);
        long nowPrevTime =  DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(),  Calendar.MINUTE, -2).getTime();

        long editTime = DateTimeUtil.string2Date(codeConfig.getEditTime()).getTime();
        long fileTime = file.lastModified();
        // rewrite the script file if missing, outdated by an edit, or older than two minutes
        if (!file.exists() || editTime >  fileTime || fileTime < nowPrevTime ){
           FileUtils.writeStringToFile(file, pythonCode,"utf-8");
        }

        List<String> excecmdArray = new ArrayList<>();
        excecmdArray.add("python");
        excecmdArray.add(file.getPath());

        List<P_ActionUrlParamsConfigEntry> inParams = AppContext.getServiceConfig().getParamsBeans();
        for (P_ActionUrlParamsConfigEntry param : inParams){
             excecmdArray.add(
                   RequestUtil.getString( param.getFieldId() ));
        }
        String[] execmdStr = excecmdArray.toArray(new String[excecmdArray.size()]);
        LogUtil.debug("执行python命令:"+ StringUtils.join(execmdStr," "));
        Process process = Runtime.getRuntime().exec(execmdStr);

        InputStream erroris = null;
        InputStream is  = null;
        try{
            erroris = process.getErrorStream();
            final InputStream errStream = erroris;
            FutureTask<String> errorTask = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return CommonUtil.streamToString(errStream,"utf-8");
                }
            });
            new Thread(errorTask).start();
            is = process.getInputStream();
            String pythonResult = CommonUtil.streamToString(is,"utf-8");
            String errorInfo = errorTask.get();
            if (StringUtils.isNotBlank(errorInfo)){
                return ViewUtil.getErrorView(errorInfo);

            }
            process.waitFor();

            if (pythonResult.endsWith("\n"))pythonResult= StringUtils.chomp(pythonResult);

            return ViewUtil.getJsonView(pythonResult);
        }finally {
            if (is!=null)   is.close();
            if (erroris!=null)   erroris.close();
        }
    }
}
