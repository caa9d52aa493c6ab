/*
 * Exposes REST endpoints over the multi-language tag entries: paged listing, lookup by id, delete,
 * save and export. Each endpoint hands storage work to the IAppLangConfigDao field and wraps the
 * result in a JSON, error or success view built by ViewUtil. The dao field is shared by every
 * endpoint and must be set through setDao before any request arrives, because each handler
 * dereferences it directly. Saving also clears the LangUtil cache entry for the saved tag, and
 * export passes the collected documents to ExportDataService.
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
import cn.dornetec.framework.core.util.LangUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.setting.dao.IAppLangConfigDao;
import cn.dornetec.framework.setting.model.P_AppLangConfigEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 应用多语言配置标签
 * @classname AppLangConfigRest
 */
@BeanConfig(appId = "core", beanId = "AppLangConfigRest", beanName = "多语言服务类", beanType = "Controller",
        autowired = true,singleton = true,hotMode = true)
public class AppLangConfigRest{

    /**
     * Shared by all handlers; if it is null, every endpoint fails with a NullPointerException.
     */
    private IAppLangConfigDao dao;

    public IAppLangConfigDao getDao() {
        return dao;
    }

    public void setDao(IAppLangConfigDao dao) {
        this.dao = dao;
    }


    /**
     * 分页列出应用多语言配置
     * @throws Exception
     */
    @RestConfig(configName = "分页列出多语言标签", method = "GET", url = "/rest/core/langs/list")
    public DocAndView listByPage() throws Exception {
        return ViewUtil.getJsonView(dao.listByPage().toJson());
    }

    /**
     * 删除
     * @throws Exception
     */
    @RestConfig(configName = "根据id删除多语言标签", method = "POST", url = "/rest/core/langs/delete")
    public cn.dornetec.framework.view.base.DocAndView deleteById() throws Exception  {
        // The ids string is passed to the dao without parsing, and the int the dao returns is
        // reported back under the "number" key.
        String ids = RequestUtil.getString("ids");
        int result=dao.deleteByIds(ids);
        cn.dornetec.framework.view.base.DocAndView docAndView=ViewUtil.getJsonView();
        docAndView.getDoc().put("number",result);
        return docAndView;
    }

    /**
     * 根据id获取多语言配置
     * @throws Exception
     */
    @RestConfig(configName = "根据id获取多语言标签", method = "GET", url = "/rest/core/langs/{id}")
    public cn.dornetec.framework.view.base.DocAndView getById(@GetParam("id") String id) throws Exception {
        P_AppLangConfigEntry actionConfig = dao.getById(id);
        cn.dornetec.framework.view.base.DocAndView dv;
        // A missing entry yields an error view naming the requested id rather than an empty JSON
        // body.
        if (actionConfig == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        }
        return dv;
    }

    /**
     * 保存多语言标签
     * @throws Exception
     */
    @RestConfig(configName = "更新或保存多语言标签", method = "POST", url = "/rest/core/langs/save")
    public cn.dornetec.framework.view.base.DocAndView save() throws Exception {
        P_AppLangConfigEntry obj = RequestUtil.getBean(P_AppLangConfigEntry.class);
        dao.save(obj);
        // This runs only after dao.save returns, so a save that throws leaves the cache untouched;
        // the tag id comes from the bean bound from the request.
        LangUtil.removeCache(obj.getTagId());
        cn.dornetec.framework.view.base.DocAndView docAndView=ViewUtil.getJsonView();
        docAndView.getDoc().put("state",true);
        // The response always reports state true and msg 1; failures surface only as thrown
        // exceptions.
        docAndView.getDoc().put("msg",1);
        return docAndView;
    }

    /**
     * 根据id导出多语言标签数据
     *
     * @throws Exception
     */
    @RestConfig(configName = "导出多语言标签配置", method = "POST", url = "/rest/core/langs/export")
    @Params({
            @Param(id = "ids", name = "根据id导出语言标签配置多个用逗号分隔", required = true),
    })
    public cn.dornetec.framework.view.base.DocAndView exportById(String ids) throws Exception {
        String fileName = "";
        List<P_AppLangConfigEntry> configList = dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<>();
        for(P_AppLangConfigEntry cfgObj:configList) {
            Document outdoc = new Document();
            // The file name comes from the first entry with a non-blank tag name, e.g. names "",
            // "Home", "Menu" give "Home"; if no entry qualifies or the list is empty, it stays
            // empty.
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getTagName();
            }
            // Each output document holds a single key, the Table annotation name of the entry
            // class, mapped to the entry converted by DocumentUtil.bean2Doc.
            outdoc.put(P_AppLangConfigEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        String filePath= ExportDataService.exportDesingerData(fileName,outdocs);
        return ViewUtil.getSuccessView(filePath);
    }
}
