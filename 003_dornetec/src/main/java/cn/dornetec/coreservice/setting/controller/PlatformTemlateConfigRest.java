/*
 * REST controller for the system template and code configurations, with the same endpoints as the
 * platform-setting controller: paged list, delete, lookup by id, value by configId, save, and
 * export. Every handler goes through the dao and returns a ViewUtil-built DocAndView. Unlike the
 * platform-setting controller, nothing here checks a password flag, encrypts values, or evicts a
 * cache. Export wraps each record under its @Table name and hands the list to ExportDataService.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.setting.dao.IPlatformTemlateConfigDao;
import cn.dornetec.framework.setting.model.P_PlatformTemlateConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "PlatformTemlateConfigRest", beanName = "系统模板及代码配置", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/platform/temlateconfigs")
public class PlatformTemlateConfigRest {

    /**
     * The class-level BeanConfig sets autowired=true and this field has no initializer. Every
     * handler dereferences it, so it must be set before any request arrives.
     */
    private IPlatformTemlateConfigDao dao;

    /**
     * 分页列出应用设置
     */
    @RestConfig(configName = "分页列出应用设置", method = "GET", url = "/list")
    public DocAndView listByPage() throws Exception {
        DocAndView docAndView = ViewUtil.getJsonView(dao.listByPage().toJson());
        return docAndView;
    }

    /**
     * 根据id删除应用设置
     */
    @RestConfig(configName = "根据id删除应用设置", method = "POST", url = "/delete")
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        // "number" is the count that deleteByIds reports as removed.
        docAndView.getDoc().put("number", r);
        return docAndView;
    }

    /**
     * 根据id列出应用设置
     */
    @RestConfig(configName = "根据id列出应用设置", method = "GET", url = "/{id}")
    public DocAndView getById(@GetParam("id") String id) throws Exception {
        P_PlatformTemlateConfig actionConfig = dao.getById(id);
        DocAndView dv;
        // A missing record yields an error view whose message contains the requested id.
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView(
                    new StringBuilder().append("Can't found the data by ").append(id).toString());
        } else {
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    /**
     * 根据ConfigId获取设置值
     *
     * @throws Exception
     */
    @RestConfig(configName = "根据ConfigId获取设置值", method = "POST", url = "/value")
    public DocAndView getValueByConfigId() throws Exception {
        // This lookup is a POST and applies no filtering: the value for any configId, including an
        // unknown one, is returned as is under configValue.
        String configId = RequestUtil.getString("configId");
        String configValue = dao.getByConfigId(configId);
        DocAndView dv = ViewUtil.getJsonView();
        dv.getDoc().put("configValue", configValue);
        return dv;
    }

    /**
     * 保存或更新应用设置
     */
    @RestConfig(configName = "保存或更新应用设置", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        P_PlatformTemlateConfig obj = (P_PlatformTemlateConfig) RequestUtil.getBean(
                P_PlatformTemlateConfig.class);
        // The bean is saved exactly as bound from the request; there is no value transformation or
        // cache eviction before or after.
        dao.save(obj);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", 1);
        return docAndView;
    }

    /**
     * 导出平台模板代码配置
     */
    @RestConfig(configName = "导出平台模板代码配置", method = "POST", url = "/export")
    @Params({@Param(id = "ids", name = "根据id导出模板代码配置多个用逗号分隔", required = true)})
    public DocAndView exportById(String ids) throws Exception {
        String fileName = "";
        List<P_PlatformTemlateConfig> configList = dao.listByIds(ids);
        Document outdoc;
        List<Document> outdocs = new ArrayList<>();
        for (P_PlatformTemlateConfig cfgObj : configList) {
            outdoc = new Document();
            // The file name comes from the first record with a non-blank configName. If ids match
            // nothing, an empty name and an empty list go to the exporter.
            if (StringUtils.isBlank(fileName)) fileName = cfgObj.getConfigName();
            // The single key per Document is the @Table name of P_PlatformTemlateConfig, so every
            // exported record is tagged with the same table.
            outdoc.put(P_PlatformTemlateConfig.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }

        // The returned path of the written file is the whole success payload.
        String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
        return ViewUtil.getSuccessView(filePath);
    }

}
