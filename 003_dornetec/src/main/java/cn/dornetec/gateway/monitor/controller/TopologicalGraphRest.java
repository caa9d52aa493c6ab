/*
 * Builds tree-shaped JSON views of the gateway for monitoring pages, rooted at a node named for
 * the API gateway. One endpoint lists the hosts tracked by the API request queue cache, with their
 * counts. The other builds three fixed branches: local service instances, portal applications and
 * router configs. Each branch is filled from its own source, and the service and route entries get
 * response-time and access-count figures.
 */
package cn.dornetec.gateway.monitor.controller;

import cn.dornetec.apiportal.dao.IApiPortalApplicationDao;
import cn.dornetec.apiportal.model.P_ApiProtalApplication;
import cn.dornetec.framework.analysis.apiqueue.impl.APIRequestInfoQueueCacheImpl;
import cn.dornetec.framework.analysis.service.UrlPerformanceAndAccessLog;
import cn.dornetec.framework.blance.service.LocalServiceNameUtil;
import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.config.model.P_ServiceNameEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.config.dao.IGatewayRouterConfigDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

/**
 * @ClassName TopologicalGraphRest
 * @Description API网关拓朴图及后端服务器实时监控
 */
@BeanConfig(appId = "core",
        beanId = "TopologicalGraphRest",
        beanName = "API网关拓朴图",
        beanType = "Controller",
        autowired = true,
        singleton = true,
        hotMode = true)
@RestConfig(url = "/rest/gateway/monitor")
public class TopologicalGraphRest {

    private IGatewayRouterConfigDao gatewayRouterConfigDao;
    private IApiPortalApplicationDao apiPortalApplicationDao;

    @RestConfig(configName = "API网关后端服务器实时监控",method = "GET",url = "/topologicalgraph/hosts")
    public DocAndView getTopologicalGraphForHost()throws Exception{
        Document treedoc=new Document();
        treedoc.put("name","API网关");
        List<Document> hostDocs=new ArrayList<>();
        // A snapshot of host-to-count entries from the request queue cache singleton; keys are
        // shown with an IP: prefix.
        ConcurrentHashMap<String,Integer>  allHostMap=APIRequestInfoQueueCacheImpl.getInstance().getCurrentConnectionHosts();
        for(String key:allHostMap.keySet()){
            Document hostDoc=new Document();
            Integer maxCount=allHostMap.get(key);
            // A key can vanish between the key-set iteration and the get on a concurrent map, so a
            // null count is skipped instead of added.
            if(maxCount==null) continue;
            hostDoc.put("name","IP:"+key);
            hostDoc.put("count",maxCount);
            hostDocs.add(hostDoc);
        }
        treedoc.put("children",hostDocs);
        return ViewUtil.getJsonView(treedoc);
    }


    @RestConfig(configName = "API网关拓朴图监控",method = "GET",url = "/topologicalgraph")
    public DocAndView getTopologicalGraph()throws Exception{
        Document treedoc=new Document();
        treedoc.put("name","API网关");


        List<Document> categoryDocs=new ArrayList<>();
        Document serviceDoc=new Document();
        serviceDoc.put("name","服务实例");
        categoryDocs.add(serviceDoc);
        Document appDoc=new Document();
        appDoc.put("name","API应用");
        categoryDocs.add(appDoc);
        Document routerDoc=new Document();
        routerDoc.put("name","路由配置");
        categoryDocs.add(routerDoc);
        // The category documents are attached before their children are filled; the tree holds the
        // same document objects, so children added below still appear in the output.
        treedoc.put("children",categoryDocs);

        List<Document> serviceDocs=new ArrayList<>();
        List<P_ServiceNameEntry> localServiceNameEntrys=LocalServiceNameUtil.getAllLocalServiceNames();
        // A null service cache leaves the service-instance branch with an empty children list.
        if(localServiceNameEntrys!=null){
            for(P_ServiceNameEntry serviceNameEntry:localServiceNameEntrys){
                Document itemdoc=new Document();
                itemdoc.put("name",serviceNameEntry.getServiceName()+"("+serviceNameEntry.getServerIP()+":"+serviceNameEntry.getServerPort()+")");
                itemdoc.put("value",serviceNameEntry.getServiceBaseUrl());
                itemdoc.put("avg",serviceNameEntry.getAvgResponseTime());
                itemdoc.put("total",serviceNameEntry.getAccessTotalCount());
                serviceDocs.add(itemdoc);
            }
        }
        serviceDoc.put("children",serviceDocs);

        List<Document> appDocs=new ArrayList<>();
        List<P_ApiProtalApplication> apps=apiPortalApplicationDao.listAll();
        for(P_ApiProtalApplication app:apps){
            Document itemdoc=new Document();
            itemdoc.put("name",app.getPortalAppName());
            // Apps use their portal app id as value, where services and routes use URLs.
            itemdoc.put("value",app.getPortalAppId());
            appDocs.add(itemdoc);
        }
        appDoc.put("children",appDocs);

        List<Document> routerDocs=new ArrayList<>();
        // Every stored router is listed, with one statistics lookup per router.
        List<P_GatewayRouterConfig> routers=gatewayRouterConfigDao.listAll();
        for(P_GatewayRouterConfig router:routers){
            Document itemdoc=new Document();
            itemdoc.put("name",router.getRouterName()+"("+router.getRouterUrl()+")");
            itemdoc.put("value",router.getRouterUrl());
            // Statistics are looked up by router id; if the averageResTime or totalAccessNum key
            // is missing, null is stored in the document.
            ConcurrentHashMap<String,Long>  avgResMap=UrlPerformanceAndAccessLog.getAverageResTimeByUrl(router.getId());
            itemdoc.put("avg",avgResMap.get("averageResTime"));
            itemdoc.put("total",avgResMap.get("totalAccessNum"));
            routerDocs.add(itemdoc);
        }
        routerDoc.put("children",routerDocs);
        return ViewUtil.getJsonView(treedoc);
    }
}
