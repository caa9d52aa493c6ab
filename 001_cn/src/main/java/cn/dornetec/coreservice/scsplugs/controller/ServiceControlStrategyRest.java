/*
 * Serves CRUD and export endpoints for service control strategy configurations; each handler
 * delegates to IServiceControlStrategyDao and wraps the result in a DocAndView. The class-level
 * RestConfig url sits above relative method urls such as "/save" and "/{id}". Unlike the scheduler
 * controller, export does not stream a file: it hands the wrapped documents to ExportDataService
 * and returns the path string that comes back.
 */
package cn.dornetec.coreservice.scsplugs.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scsplugs.dao.IServiceControlStrategyDao;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 服务控制策略服务类
 */
@BeanConfig(appId = "core", beanId = "ServiceControlStrategyRest", beanName = "服务控制策略服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/service/controlstrategy")
public class ServiceControlStrategyRest {

    /**
     * Strategy DAO behind every endpoint here; this class never assigns it.
     */
    private IServiceControlStrategyDao dao;

    @RestConfig(configName = "根据id获取配置数据", method = "GET", url = "/{id}")
    @Params({
            @Param(id = "id", name = "唯一id", required = true)
    })
    public DocAndView getById(@GetParam("id") String id) throws Exception {
        // A missing entry gives an error view that names the id; a found one is returned as the
        // bean itself.
        P_ServiceControlStrategyEntry serviceControlObj = dao.getBeanById(id);
        DocAndView dv;
        if (serviceControlObj == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            dv = ViewUtil.getJsonView(serviceControlObj);
        }
        return dv;

    }

    @RestConfig(configName = "保存配置", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        // The request is bound into a strategy entry, and state true with msg 1 is returned
        // whenever save does not throw.
        P_ServiceControlStrategyEntry obj = RequestUtil.getBean(P_ServiceControlStrategyEntry.class);
        dao.save(obj);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", 1);
        return docAndView;
    }

    @RestConfig(configName = "列出所有配置", method = "GET", url = "/listAll")
    public DocAndView listAllConfigs() throws Exception {
        // "*" is passed to listAllConfigs as it stands, and the resulting list is returned whole
        // without paging.
        List<P_ServiceControlStrategyEntry> users = dao.listAllConfigs("*");
        return ViewUtil.getJsonView(users);
    }

    @RestConfig(configName = "分页列出配置", method = "GET", url = "/listByPage")
    @Params({
            @Param(id = "PageNo", name = "当前页"),
            @Param(id = "pageSize", name = "每页显示数"),
            @Param(id = "sort", name = "动态排序字段"),
            @Param(id = "order", name = "排序方向ASC|DESC"),
            @Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}"),
    })
    public DocAndView listByPage() throws Exception {
        // None of the declared paging, sort or filter parameters are read by this method;
        // dao.listByPage is called with no arguments.
        IBasePageBean<P_ServiceControlStrategyEntry> pageBean = dao.listByPage();
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "删除配置", method = "POST", url = "/delete")
    @Params({
            @Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空")
    })
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // Deletes using the comma-form ids string and reports the count the DAO returns under
        // "number".
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;
    }

    @RestConfig(configName = "导出服务控制策略配置", method = "POST", url = "/export")
    @Params({
            @Param(id = "ids", name = "根据id导出服务控制策略配置多个用逗号分隔", required = true)
    })
    public DocAndView exportById(String ids) throws Exception {
        // The file name comes from the first entry with a non-blank configName; it stays "" if
        // every name is blank or no entries match.
        String fileName = "";
        List<P_ServiceControlStrategyEntry> configList = dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<Document>();
        for (P_ServiceControlStrategyEntry cfgObj : configList) {
            Document outdoc = new Document();
            if (StringUtils.isBlank(fileName)) {
                fileName = cfgObj.getConfigName();
            }
            // Each bean document is keyed by the entity's Table annotation name, so every exported
            // document records its source table.
            outdoc.put(P_ServiceControlStrategyEntry.class.getAnnotation(Table.class).name(), DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        // The success view carries the path returned by exportDesingerData rather than the
        // exported data itself.
        String filePath = ExportDataService.exportDesingerData(fileName, outdocs);
        return ViewUtil.getSuccessView(filePath);
    }
}
