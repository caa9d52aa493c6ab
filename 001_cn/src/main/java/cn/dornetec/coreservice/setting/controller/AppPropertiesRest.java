/*
 * Serves REST endpoints under /rest/core/appProperties for application settings: paged listing
 * with and without per-user filtering, lookup and delete by id, reading one setting's value,
 * saving and exporting. Every handler goes through the shared IAppPropertiesDao field and returns
 * a view built by ViewUtil. The two value endpoints first load the entry by configId and refuse
 * entries flagged as password values. Save checks for a duplicate configId within the same
 * environment before storing, and it re-encodes password values through DesUtil.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.setting.dao.IAppPropertiesDao;
import cn.dornetec.framework.setting.model.P_AppPropertiesEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 应用设置
 * @classname AppPropertiesRest
 */
@BeanConfig(appId = "core", beanId = "AppPropertiesRest", beanName = "应用设置服务类", beanType = "Controller",
        autowired = true,singleton = true,hotMode = true)
@RestConfig(url = "/rest/core/appProperties")
public class AppPropertiesRest{

    private IAppPropertiesDao dao;

    /**
     * Method urls are relative to the class-level /rest/core/appProperties, so this one answers
     * /rest/core/appProperties/list.
     */
    @RestConfig(configName = "分页列出应用设置(按单用户权限)", method = "GET", url = "/list")
    public cn.dornetec.framework.view.base.DocAndView listByPage() throws Exception  {
        return ViewUtil.getJsonView(dao.listByPage().toJson());
    }

    @RestConfig(configName = "分页列出应用设置(所有不分权限)", method = "GET", url = "/list/all")
    public cn.dornetec.framework.view.base.DocAndView listAllByPage() throws Exception {
        return ViewUtil.getJsonView(dao.listAllByPage().toJson());
    }

    @RestConfig(configName = "根据id删除应用设置", method = "POST", url = "/delete")
    public cn.dornetec.framework.view.base.DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // The ids string goes to the dao without parsing, and its returned int is reported under
        // "number".
        int result=dao.deleteByIds(ids);
        DocAndView docAndView=ViewUtil.getJsonView();
        docAndView.getDoc().put("number",result);
        return docAndView;
    }

    @RestConfig(configName = "根据id列出应用设置", method = "GET", url = "/{id}")
    public cn.dornetec.framework.view.base.DocAndView getById(@GetParam("id") String id) throws Exception {
        P_AppPropertiesEntry actionConfig = dao.getById(id);
        cn.dornetec.framework.view.base.DocAndView dv;
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    /**
     * 根据configId获取配置值,未设置时取系统配置
     * @throws Exception
     */
    @RestConfig(configName = "根据ConfigId获取应用设置值", method = "GET", url = "/value")
    @Params({
            @Param(id = "configId", name = "配置id", required = true),
    })
    public cn.dornetec.framework.view.base.DocAndView getValueByConfigId() throws Exception {
        String configId = RequestUtil.getString("configId");
        P_AppPropertiesEntry configObj=dao.getBeanByConfigId(configId);
        // A missing entry and a password-flagged entry get the same error, so callers cannot tell
        // which case applied.
        if(configObj==null || configObj.getPasswordValue()) {
            return ViewUtil.getErrorView("本服务不允许获取加密的配置值或者配置不存在!");
        }
        String configValue=dao.getByConfigId(configId);
        // A blank stored value falls back to ConfigUtil's system configuration, e.g. a stored ""
        // for configId X returns ConfigUtil.getConfig(X) instead; a non-blank value is returned as
        // stored.
        if(StringUtils.isBlank(configValue)){
            configValue=ConfigUtil.getConfig(configId);
        }
        Document returnDoc=new Document();
        returnDoc.put("configValue",configValue);
        return ViewUtil.getJsonView(returnDoc);
    }

    @RestConfig(configName = "根据ConfigId获取应用设置值为JSON字符串的配置值", method = "GET", url = "/jsonvalue")
    @Params({
            @Param(id = "configId", name = "配置id", required = true),
    })
    public cn.dornetec.framework.view.base.DocAndView getJsonValueByConfigId() throws Exception {
        String configId = RequestUtil.getString("configId");
        P_AppPropertiesEntry configObj=dao.getBeanByConfigId(configId);
        // Unlike /value, there is no fallback to ConfigUtil: the stored string is passed as is to
        // getJsonView, even when it is blank.
        if(configObj!=null && !configObj.getPasswordValue()) {
            String configValue=dao.getByConfigId(configId);
            return ViewUtil.getJsonView(configValue);
        }else{
            return ViewUtil.getErrorView("本服务不允许获取加密的配置值或者配置不存在!");
        }
    }

    /**
     * 保存应用配置
     * @throws Exception
     */
    @RestConfig(configName = "保存或更新应用设置", method = "POST", url = "/save")
    public cn.dornetec.framework.view.base.DocAndView save() throws Exception {
        P_AppPropertiesEntry obj = RequestUtil.getBean(P_AppPropertiesEntry.class);
        P_AppPropertiesEntry oldObj=dao.getBeanByConfigId(obj.getConfigId(),obj.getEnvironment());
        // The duplicate check uses configId plus environment. An incoming bean with a blank id
        // counts as a create and is rejected when that pair already exists, while a bean that
        // carries an id goes through as an update.
        if(oldObj!=null && StringUtils.isBlank(obj.getId())){
            return ViewUtil.getErrorView("配置Id("+obj.getConfigId()+")已经存在!");
        }
        // For password-flagged entries the submitted value is run through DesUtil.decrypt and then
        // DesUtil.encrypt before storing, so the submitted value must be input that decrypt
        // accepts, or the exception propagates and nothing is saved.
        if(obj.getPasswordValue()){
            String configValue=DesUtil.decrypt(obj.getConfigValue());
            configValue=DesUtil.encrypt(configValue);
            obj.setConfigValue(configValue);
        }
        dao.save(obj);
        DocAndView docAndView=ViewUtil.getJsonView();
        docAndView.getDoc().put("state",true);
        docAndView.getDoc().put("msg",1);
        return docAndView;
    }

    /**
     * 根据id导出应用配置
     *
     * @throws Exception
     */
    @RestConfig(configName = "导出应用配置", method = "POST", url = "/export")
    @Params({
            @Param(id = "ids", name = "根据id导出应用配置多个用逗号分隔", required = true),
    })
    public cn.dornetec.framework.view.base.DocAndView exportById(String ids) throws Exception {
        String fileName = "";
        List<P_AppPropertiesEntry> configList = dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<>();
        for(P_AppPropertiesEntry cfgObj:configList) {
            Document outdoc = new Document();
            // The file name is the config name of the first entry whose name is non-blank; an
            // empty list leaves it empty.
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getConfigName();
            }
            // Each exported document is keyed by the Table annotation name of P_AppPropertiesEntry
            // and wraps the entry converted by DocumentUtil.bean2Doc; the path returned by the
            // exporter is sent back in a success view.
            outdoc.put(P_AppPropertiesEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        String filePath= ExportDataService.exportDesingerData(fileName,outdocs);
        return ViewUtil.getSuccessView(filePath);
    }

}
