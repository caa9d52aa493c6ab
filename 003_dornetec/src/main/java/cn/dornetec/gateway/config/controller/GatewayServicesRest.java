/*
 * Exposes REST endpoints under /rest/gateway/services that manage backend service entries through
 * IGatewayServicesDao. Details, delete and save take their input as method parameters, while stop
 * and export read the request directly. The select list merges three sources in a fixed order:
 * configured entries labelled with their first URL, local service names de-duplicated by name, and
 * a final empty-value option. Stop parses a JSON body and saves only the status, save checks that
 * host and port lists pair up, and export streams the selected entries as a JSON file built in
 * memory.
 */
package cn.dornetec.gateway.config.controller;

import cn.dornetec.framework.blance.service.LocalServiceNameUtil;
import cn.dornetec.framework.config.model.P_ServiceNameEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.config.dao.IGatewayServicesDao;
import cn.dornetec.gateway.config.model.P_GatewayServicesEntry;
import cn.dornetec.gateway.config.service.GatewayServicesCacheUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.bson.Document;

/**
 * API网关Services配置
 */
@BeanConfig(appId = "core", beanId = "GatewayServicesRest", beanName = "API\u7f51\u5173Services\u914d\u7f6e", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/gateway/services")
public class GatewayServicesRest {


    /**
     * Every endpoint here reads or writes through this DAO.
     */
    private IGatewayServicesDao dao;

    @RestConfig(configName = "\u6839\u636eid\u83b7\u53d6\u914d\u7f6e\u4fe1\u606f", method = "GET", url = "/details")
    @Params({@Param(id = "id", name = "\u552f\u4e00id", required = true),})
    public DocAndView getById(String id) throws Exception {
        // The id arrives as a method argument rather than through RequestUtil; the entry, or
        // whatever the DAO returns, is serialized as is.
        P_GatewayServicesEntry obj = dao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "\u5206\u9875\u67e5\u8be2\u5217\u8868", method = "GET", url = "/list/page")
    @Params({@Param(id = "PageNo", name = "\u5f53\u524d\u9875\u517c\u5bb9page"),
            @Param(id = "pageSize", name = "\u6bcf\u9875\u663e\u793a\u6570\u517c\u5bb9rows"),
            @Param(id = "sort", name = "\u52a8\u6001\u6392\u5e8f\u5b57\u6bb5"),
            @Param(id = "order", name = "\u6392\u5e8f\u65b9\u5411ASC|DESC"),
            @Param(id = "filters", name = "\u52a8\u6001\u8fc7\u6ee4\u6761\u4ef6", sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters", name = "\u52a8\u6001\u641c\u7d22\u6761\u4ef6", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")})
    public DocAndView listByPage() throws Exception {
        IBasePageBean<P_GatewayServicesEntry> pageBean = dao.listByPage();
        return ViewUtil.getJsonView(pageBean);
    }



    @RestConfig(configName = "\u6240\u6709Services\u5217\u8868(\u9009\u62e9\u7528)", method = "GET", url = "/list/all")
    public DocAndView listAllServicesConfig() throws Exception {
        List<P_GatewayServicesEntry> objs = dao.listAll();
        List<Document> docs = new ArrayList<Document>();
        Document doc = null;
        for (P_GatewayServicesEntry obj : objs) {
            doc = new Document();
            // The Document is added to the list before it is filled; it is the same object, so the
            // puts below still show in the response.
            docs.add(doc);
            // getServicesUrl is called up to three times per entry and get(0) needs at least one
            // URL; with more than one URL the label shows the first URL followed by " ...)",
            // otherwise just the first URL.
            if(GatewayServicesCacheUtil.getServicesUrl(obj).size()>1){
                doc.put("text", obj.getName() + "(\u96c6\u7fa4:" + GatewayServicesCacheUtil.getServicesUrl(obj).get(0)+" ...)");
            }else{
                doc.put("text", obj.getName() + "(" + GatewayServicesCacheUtil.getServicesUrl(obj).get(0)+")");
            }
            doc.put("value", obj.getId());
        }
        List<P_ServiceNameEntry> returnLocalServiceNameEntrys = new ArrayList<>();
        // A null result skips this block, leaving only configured entries and the final option.
        List<P_ServiceNameEntry> localServiceNameEntrys = LocalServiceNameUtil.getAllLocalServiceNames();
        if(localServiceNameEntrys!=null){
            HashSet<String> serviceNames = new HashSet<>();
            for(P_ServiceNameEntry localServiceNameEntry:localServiceNameEntrys){
                // The first entry of each service name is kept, e.g. A(url1), A(url2), B yields
                // A(url1) and B.
                if(!serviceNames.contains(localServiceNameEntry.getServiceName())){
                    serviceNames.add(localServiceNameEntry.getServiceName());
                    returnLocalServiceNameEntrys.add(localServiceNameEntry);
                }
            }
        }
        for(P_ServiceNameEntry serviceName:returnLocalServiceNameEntrys){
            doc = new Document();
            docs.add(doc);
            doc.put("text", "\u5b9e\u4f8b:" +serviceName.getServiceName() + "(" + serviceName.getServiceBaseUrl() + ")");
            // These options carry the "serviceName#" prefix, while options for configured entries
            // carry the raw entry id.
            doc.put("value", "serviceName#" + serviceName.getServiceName());
        }
        // This option, with an empty value, is always appended last, so the list is never empty
        // even with no entries and no local names.
        doc = new Document();
        docs.add(doc);
        doc.put("text", "-\u4e0d\u7ed1\u5b9a-");
        doc.put("value", "");
        return ViewUtil.getJsonView(docs);
    }


    @RestRequestBody
    @RestConfig(configName = "\u505c\u6b62\u6216\u8005\u542f\u7528\u540e\u7aef\u670d\u52a1\u5668", method = "POST", url = "/stop")
    public DocAndView stop() throws Exception {
        String body = RequestUtil.getRequestBody();
        // The raw body is parsed as JSON; both id and status are read as strings.
        Document bodyDoc = JsonUtil.json2doc(body);
        String id = bodyDoc.getString("id");
        String status = bodyDoc.getString("status");
        P_GatewayServicesEntry obj = dao.getById(id);
        // When no entry matches, the call is logged and returns an error view without saving
        // anything.
        if(obj==null){
            String msg = "\u8981\u505c\u6b62\u7684\u670d\u52a1"+id+"\u4e0d\u5b58\u5728!";
            LogUtil.info( msg);
            return ViewUtil.getErrorView(msg);
        }
        // A status of "0" is logged as a stop; any other value is logged as an enable.
        if(status.equals("0")) LogUtil.info("\u540e\u7aef\u670d\u52a1\u5df2\u901a\u8fc7API\u7684\u65b9\u5f0f\u8fdb\u884c\u4e86\u505c\u673a("+obj.getName()+")");
        else LogUtil.info("\u540e\u7aef\u670d\u52a1\u5df2\u901a\u8fc7API\u7684\u65b9\u5f0f\u8fdb\u884c\u4e86\u542f\u7528("+obj.getName()+")");
        // The status must be a numeric string, e.g. "0" becomes 0; a non-number makes
        // Integer.parseInt throw before save.
        obj.setStatus(Integer.parseInt(status));
        dao.save(obj);
        return ViewUtil.getSuccessView("ok");
    }


    @RestConfig(configName = "\u4fdd\u5b58\u6216\u66f4\u65b0\u914d\u7f6e", method = "POST", url = "/save")
    public DocAndView save(P_GatewayServicesEntry obj) throws Exception {
        if (obj.getHost().split(",").length != obj.getPort().split(",").length)
            return ViewUtil.getErrorView("host\u4e0eport\u7684\u4e2a\u6570\u5fc5\u987b\u4e00\u4e00\u5bf9\u5e94!");
        // The int returned by the DAO is sent back as a string in the success view.
        int i = dao.save(obj);
        return ViewUtil.getSuccessView(String.valueOf(i));
    }

    @RestConfig(configName = "\u5220\u9664\u914d\u7f6e", method = "POST", url = "/delete")
    @Params({@Param(id = "ids", name = "\u552f\u4e00ids", required = true, tip = "ids\u4e0d\u80fd\u4e3a\u7a7a", remark = "\u591a\u4e2a\u7528\u9017\u53f7\u5206\u9694")})
    public DocAndView deleteById(String ids) throws Exception {
        // The deleted count is passed straight to the success view rather than under a "number"
        // key.
        int r = dao.deleteByIds(ids);
        return ViewUtil.getSuccessView(r);
    }


    @RestConfig(configName = "\u5bfc\u51faServices\u914d\u7f6e", method = "GET", url = "/export")
    @Params({@Param(id = "ids", name = "\u552f\u4e00id\u591a\u4e2a\u9017\u53f7\u5206\u9694", required = true)})
    public DocAndView exportServicesById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // The name embeds the current time as ten digits (month, day, hour, minute, second), so
        // exports made within the same second get the same name.
        String fileName ="Services_"+ DateTimeUtil.getNow("MMddHHmmss")+".bson";
        List<P_GatewayServicesEntry> configList= dao.listByIds(ids);
        List<Document> outdocs = new ArrayList<Document>();
        for(P_GatewayServicesEntry cfgObj:configList){
            Document outdoc = new Document();
            // Each exported Document holds one entry under its table name and no related records.
            outdoc.put(BeanUtil.getBeanTableName(P_GatewayServicesEntry.class),DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        // The content is JSON text despite the .bson name. It is encoded as UTF-8.
        InputStream is = new ByteArrayInputStream(DocumentUtil.docs2Json(outdocs).getBytes(StandardCharsets.UTF_8));
        // The stream is served as a file download under fileName.
        return ViewUtil.getFileStreamView(fileName,is);
    }

}
