/*
 * Exposes REST endpoints under /rest/gateway/router that manage gateway routing rules through
 * IGatewayRouterConfigDao. Saving, fetching by id and deleting forward request values straight to
 * the DAO. The select list and the paged list turn beans into Documents: the paged list adds
 * average response times and a full API URL to each row, then swaps the beans for those Documents
 * inside the same page bean. Export collects the chosen routes, attaches each route's plugin
 * mappings read through IRouterPluginMapConfigDao, and hands the bundle to ExportDataService,
 * which returns the written file path.
 */
package cn.dornetec.gateway.config.controller;

import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.analysis.service.UrlPerformanceAndAccessLog;
import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.config.dao.IGatewayRouterConfigDao;
import cn.dornetec.gateway.config.dao.IRouterPluginMapConfigDao;
import cn.dornetec.gateway.config.model.P_RouterPluginMapConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 网关路由规则管理服务
 */
@BeanConfig(appId = "core", beanId = "GatewayRouterConfigRest", beanName = "\u7f51\u5173\u8def\u7531\u89c4\u5219\u7ba1\u7406\u670d\u52a1", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/gateway/router")
public class GatewayRouterConfigRest {

    /**
     * Backs every endpoint in this class; the plugin-mapping DAO below is needed only by export.
     */
    private IGatewayRouterConfigDao dao;

    /**
     * Read only in exportBeansById, to fetch the plugin mappings of each exported route by its id.
     */
    private IRouterPluginMapConfigDao routerPluginMapConfigDao;

    @RestConfig(configName = "\u4fdd\u5b58\u8def\u7531\u89c4\u5219", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        // The bean is filled from request parameters; the response is always the success view "Y",
        // whatever save does with the object.
        P_GatewayRouterConfig obj = RequestUtil.getBean(P_GatewayRouterConfig.class);
        dao.save(obj);
        return ViewUtil.getSuccessView("Y");
    }

    @RestConfig(configName = "\u6839\u636eid\u83b7\u53d6\u8def\u7531\u89c4\u5219\u4fe1\u606f", method = "GET", url = "/{id}")
    @Params({@Param(id = "id", name = "\u552f\u4e00id", required = true)})
    public DocAndView getById() throws Exception {
        // The "id" value is read from the request and matches the {id} placeholder in the URL.
        String id = RequestUtil.getString("id");
        P_GatewayRouterConfig obj = dao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "\u5220\u9664\u8def\u7531\u89c4\u5219", method = "POST", url = "/delete")
    @Params({@Param(id = "ids", name = "\u552f\u4e00ids", required = true, tip = "ids\u4e0d\u80fd\u4e3a\u7a7a")})
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // All ids go to the DAO as one string, and the count it returns is sent back under the key
        // "number".
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number",r);
        return docAndView;
    }


    @RestConfig(configName = "\u5217\u51fa\u6240\u6709\u8def\u7531\u89c4\u5219(\u4e0b\u62c9\u6846\u9009\u62e9\u7528)", method = "GET", url = "/list/select")
    public DocAndView listAllForSelect() throws Exception {
        List<Document> docs = new ArrayList<Document>();
        // Only routes whose state is "Y" are offered; each becomes {text, value}, e.g. routerName
        // "order" with routerUrl "/api/order" gives text "order(/api/order)" and the route id as
        // value.
        List<P_GatewayRouterConfig> objs = dao.listAllByState("Y");
        Document doc = null;
        for (P_GatewayRouterConfig obj : objs) {
            doc = new Document();
            doc.put("text", obj.getRouterName() + "(" + obj.getRouterUrl() + ")");
            doc.put("value", obj.getId());
            docs.add(doc);
        }
        return ViewUtil.getJsonView(docs);
    }


    @RestConfig(configName = "\u5206\u9875\u5217\u51fa\u6240\u6709\u8def\u7531\u89c4\u5219", method = "GET", url = "/list")
    @Params({@Param(id = "PageNo", name = "\u5f53\u524d\u9875\u517c\u5bb9page"),
            @Param(id = "pageSize", name = "\u6bcf\u9875\u663e\u793a\u6570\u517c\u5bb9rows"),
            @Param(id = "sort", name = "\u52a8\u6001\u6392\u5e8f\u5b57\u6bb5"),
            @Param(id = "order", name = "\u6392\u5e8f\u65b9\u5411ASC|DESC"),
            @Param(id = "filters", name = "\u52a8\u6001\u8fc7\u6ee4\u6761\u4ef6", sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters", name = "\u52a8\u6001\u641c\u7d22\u6761\u4ef6", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")})
    public DocAndView listByPage() throws Exception {
        // No paging, sort or filter values are passed here; the parameters declared in @Params are
        // not read by this method itself.
        IBasePageBean<P_GatewayRouterConfig> pageBean = dao.listByPage();
        List<Document> docs = new ArrayList<Document>();
        docs = DocumentUtil.beans2Docs(pageBean.getPageBeans());
        for(Document doc:docs){
            // The lookup key is the document's id, and every entry of the returned map is merged
            // into the row, so a key that matches an existing field name replaces that field.
            ConcurrentHashMap<String ,Long> avgResMap = UrlPerformanceAndAccessLog.getAverageResTimeByUrl(DocumentUtil.getDocumentId(doc));

            //---------获取平均响应时间----------
            doc.putAll(avgResMap);

            //-------获取API接口地址---------
            String[] routerUrls = DocumentUtil.getString(doc,"routerUrl").split(",");
            doc.put("apiUrl",ServerContext.getGatewayServerHost()+routerUrls[0]);
        }
        // Clearing the beans and setting the docs makes the JSON view carry the enriched rows
        // instead of the raw beans.
        pageBean.setPageBeans(null);
        pageBean.setPageDocs(docs);
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "\u5bfc\u51fa\u8def\u7531\u914d\u7f6e", method = "POST", url = "/export")
    @Params({@Param(id = "ids", name = "\u552f\u4e00id\u591a\u4e2a\u9017\u53f7\u5206\u9694", required = true)})
    public DocAndView exportBeansById() throws Exception {
        String ids = RequestUtil.getString("ids");
        String fileName ="";
        // Routes come back for the comma-separated ids; an empty result leaves fileName as "" and
        // exports an empty list.
        List<P_GatewayRouterConfig> configList= dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<Document>();
        for(P_GatewayRouterConfig cfgObj:configList){
            Document outdoc = new Document();
            // The first non-blank routerName names the export, e.g. names "", "auth", "pay" give
            // fileName "auth".
            if(StringUtils.isBlank(fileName)) fileName = cfgObj.getRouterName();
            outdoc.put(BeanUtil.getBeanTableName(P_GatewayRouterConfig.class),DocumentUtil.bean2Doc(cfgObj));
            // The Document is added before its mappings are put; it is the same object, so
            // mappings added afterwards still appear in the export.
            outdocs.add(outdoc);
            List<P_RouterPluginMapConfig> mapConfigs =  routerPluginMapConfigDao.listByRouterId(cfgObj.getId());
            // The mapping key is added only when the route has at least one mapping, so routes
            // without plugins carry just their own table entry.
            if(mapConfigs.size()>0){
                outdoc.put(BeanUtil.getBeanTableName(P_RouterPluginMapConfig.class),DocumentUtil.beans2Docs(mapConfigs));
            }

        }
        // The returned path of the written file is the payload of the success view.
        String filePath = ExportDataService.exportDesingerData(fileName,outdocs);
        return ViewUtil.getSuccessView(filePath);
    }




}
