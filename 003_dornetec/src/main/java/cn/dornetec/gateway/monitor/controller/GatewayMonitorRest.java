/*
 * Serves GET endpoints under /rest/gateway/monitor for the gateway dashboard. They return the
 * service instances cached locally by the load-balancing layer and a summary of access statistics,
 * cluster size and service configuration counts. The two list endpoints read the same local
 * service-name cache: one returns every entry, the other one entry per service name. The
 * statistics endpoint gathers figures from the access-log analysis, the cluster status DAO and the
 * action URL config DAO into one document.
 */
package cn.dornetec.gateway.monitor.controller;

import cn.dornetec.framework.analysis.service.UrlPerformanceAndAccessLog;
import cn.dornetec.framework.blance.service.LocalServiceNameUtil;
import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ServiceNameEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * @ClassName GatewayMonitorRest
 * @Description API网关统计查询rest服务
 */
@BeanConfig(appId = "core",
        beanId = "GatewayMonitorRest",
        beanName = "API网关监控管理服务",
        beanType = "Controller",
        autowired = true,
        singleton = true,
        hotMode = true)
@RestConfig(url = "/rest/gateway/monitor")
public class GatewayMonitorRest {
    private IClusterServerStatusDao clusterServerStatusDao;
    private IActionUrlConfigDao actionUrlConfigDao;

    /**
     * 列出所有本地缓存的服务实例
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "列出所有本地缓存的服务实例",method = "GET",url = "/servicename/list")
    public DocAndView listAllServiceNames()throws Exception{
        List<P_ServiceNameEntry> localServiceNameEntrys=LocalServiceNameUtil.getAllLocalServiceNames();
        Document returnDoc=new Document();
        // A null cache result is reported as total 0 with an empty rows list, so clients get both
        // keys either way.
        if(localServiceNameEntrys!=null){
            returnDoc.put("total",localServiceNameEntrys.size());
            returnDoc.put("rows",localServiceNameEntrys);
        }else{
            returnDoc.put("total",0);
            returnDoc.put("rows",new ArrayList());
        }
        return ViewUtil.getJsonView(returnDoc);
    }
    /**
     * 列出所有本地缓存的服务实例(用于选择)
     * @return
     * @throws Exception
     */
    @RestConfig(configName = "列出所有本地缓存的服务实例(选择用)",method = "GET",url = "/servicename/list/select")
    public DocAndView listAllServiceNamesForSelect()throws Exception{
        List<P_ServiceNameEntry> returnLocalServiceNameEntrys=new ArrayList<>();
        List<P_ServiceNameEntry> localServiceNameEntrys=LocalServiceNameUtil.getAllLocalServiceNames();
        if(localServiceNameEntrys!=null){
            // Removes duplicates by service name and keeps the first entry seen: entries A@host1,
            // A@host2 and B@host1 yield A@host1 and B@host1, in that order.
            HashSet<String> serviceNames=new HashSet<>();
            for(P_ServiceNameEntry localServiceNameEntry:localServiceNameEntrys){
               if(!serviceNames.contains(localServiceNameEntry.getServiceName())){
                   serviceNames.add(localServiceNameEntry.getServiceName());
                   returnLocalServiceNameEntrys.add(localServiceNameEntry);
               }
            }
        }
        // Unlike the full listing, the result is a bare list with no total/rows wrapper.
        return ViewUtil.getJsonView(returnLocalServiceNameEntrys);
    }

    /**
     * API网关管理页面初始化加载数据
     * @return
     */
    @RestConfig(configName = "API网关首页监控数据",method = "GET",url = "/statistics")
    public DocAndView getServiceMgrPageStatistics()throws Exception{
        Document doc=new Document();
        try {
            // If the log data cannot be read, the average falls back to 0 instead of failing the
            // whole request.
            doc.put("averageResTime", UrlPerformanceAndAccessLog.getAverageResTime());
        }catch (Exception e){
            LogUtil.info("无法获取日志数据....");
            doc.put("averageResTime", 0);
        }
        HashMap<String,Integer> totalMap=UrlPerformanceAndAccessLog.getTotalAccessNum();
        // The keys of the access totals are copied straight into the top level of the response.
        doc.putAll(totalMap);

        //统计当前集群中的服务器数
        int totalServerNum=clusterServerStatusDao.listServersByClusterFlag(ServerContext.getCurrentServerClusterFlag()).size();
        doc.put("totalServerNum",totalServerNum);

        //统计REG、WEBSERVICE、DUBBO类型的服务配置数
        Bson filters= Filters.or(Filters.eq("configType", "REG"),
                Filters.eq("configType","WEBSERVICE"),
                Filters.eq("configType","DUBBO"));
        int totalRegNum = actionUrlConfigDao.getCountByFilters(filters);
        doc.put("totalRegNum",totalRegNum);

        return  ViewUtil.getJsonView(doc);
    }
}
