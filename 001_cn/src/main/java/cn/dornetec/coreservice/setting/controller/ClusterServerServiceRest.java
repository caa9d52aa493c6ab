/*
 * REST endpoints for cluster server status records. They can delete selected records, drop all of
 * them, or switch the master server through ClusterServerServiceUtil. They can also list the
 * servers, either in pages with a time label for each memory sample or as a full list without
 * memory data. Every data endpoint goes through the one serverDao, which is not assigned in this
 * class; the bean is declared with autowired = true.
 */
package cn.dornetec.coreservice.setting.controller;

import cn.dornetec.framework.cluster.dao.IClusterServerStatusDao;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.cluster.service.ClusterServerServiceUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "ClusterServerServiceRest", beanName = "集群服务器管理服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/cluster/server")
public class ClusterServerServiceRest {

    private IClusterServerStatusDao serverDao;

    @RestConfig(configName = "删除集群服务器", method = "POST", url = "/delete")
    @Params({@Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空")})
    public DocAndView deleteById() throws Exception {
        // The ids arrive as one string, and deleteByIds works out how to split it; the number it
        // returns is sent back to the client as "number".
        String ids = RequestUtil.getString("ids");
        int r = serverDao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;
    }

    @RestConfig(configName = "手动切换主服务器", method = "POST", url = "/changeMasterServer")
    @Params({@Param(id = "serverId", name = "主服务器serverId")})
    public DocAndView changeMasterServer(String serverId) throws Exception {
        // The new master is chosen by the cluster utility; this endpoint only passes the serverId
        // along and always replies "ok" when no exception is thrown.
        ClusterServerServiceUtil.changeMasterServer(serverId);
        return ViewUtil.getSuccessView("ok");
    }

    @RestConfig(configName = "Drop所有集群服务器", method = "POST", url = "/clear")
    public DocAndView clear() throws Exception {
        serverDao.deleteAll();
        return ViewUtil.getSuccessView("Y");
    }

    @RestConfig(configName = "分页列出所有集群服务器", method = "GET", url = "/listByPage")
    @Params({
            @Param(id = "PageNo", name = "当前页兼容page"),
            @Param(id = "pageSize", name = "每页显示数兼容rows"),
            @Param(id = "sort", name = "动态排序字段"),
            @Param(id = "order", name = "排序方向ASC|DESC"),
            @Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")
    })
    public DocAndView listByPage() throws Exception {
        IBasePageBean<P_ClusterServerStatusEntry> pageBean = serverDao.listByPage();
        //重置时间
        Date tmpDate = DateTimeUtil.getNowDate();
        String memoryUsageDateTime = "";
        for (P_ClusterServerStatusEntry clusterServerStatusEntry : pageBean.getPageBeans()) {
            memoryUsageDateTime = "";
            // Each comma-separated value is one memory sample, and it gets exactly one time label;
            // an empty string still splits into one element and so gets one label.
            String[] memoryUsageArray = clusterServerStatusEntry.getMemoryUsage().split(",");
            int s = 0;
            //减时间
            for (String memoryUsage : memoryUsageArray) {
                // Each sample steps 30 seconds further back. Example at 10:00:45 with three
                // samples: -30s gives 10:00, -60s gives 09:59, -90s gives 09:59.
                s=s-30;
                String dtime= DateTimeUtil.formatDateTime(DateTimeUtil.addDateTime(tmpDate,Calendar.SECOND,s),"HH:mm");
                if (StringUtils.isBlank(memoryUsageDateTime)) {
                    memoryUsageDateTime = dtime;
                } else{
                    // Labels are prepended, so the list reads oldest first, e.g.
                    // "09:59,09:59,10:00".
                    memoryUsageDateTime = dtime + "," +memoryUsageDateTime;
                }
            }
            clusterServerStatusEntry.setMemoryUsageDateTime(memoryUsageDateTime);
        }
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "列出所有集群服务器(选择时用)", method = "GET", url = "/list")
    public DocAndView listAll() throws Exception {
        List<P_ClusterServerStatusEntry> servers =  serverDao.listAll();
        for (P_ClusterServerStatusEntry server : servers) {
            // Memory usage is blanked on the returned entries so this selection list carries no
            // sample data.
            server.setMemoryUsage(null);
        }
        return ViewUtil.getJsonView(servers);
    }

    @RestConfig(configName = "列出所有集群服务器的ServiceName(选择时用)", method = "GET", url = "/serviceName/list")
    public DocAndView listAllServiceName() throws Exception {
        List<P_ClusterServerStatusEntry> servers =  serverDao.listAll();
        List<Document> docs=new ArrayList<>();
        // The map serves only as a set of names already seen. The first server with a given
        // service name adds one document, and later ones with that name add nothing, so documents
        // keep first-seen order.
        HashMap<String,String> serverMap=new HashMap<>();
        for (P_ClusterServerStatusEntry serverObj : servers) {
            if(!serverMap.containsKey(serverObj.getCurrentServiceName())){
                serverMap.put(serverObj.getCurrentServiceName(),serverObj.getCurrentServiceName());
                Document doc=new Document();
                doc.put("serviceName",serverObj.getCurrentServiceName());
                docs.add(doc);
            }
        }
        return ViewUtil.getJsonView(docs);
    }
}
