/*
 * Exposes Hystrix monitoring and reset under /rest/gateway/hystrix as GET endpoints. Each one
 * delegates to HystrixMonitor and wraps the result in a JSON or success view. The router list
 * endpoint joins stored route configs with their live metrics: it pages the route configs,
 * converts them to documents, and merges each route's metrics into its own document.
 */
package cn.dornetec.gateway.hystrix;

import cn.dornetec.framework.config.model.P_GatewayRouterConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.config.dao.IGatewayRouterConfigDao;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * @ClassName HystrixRest
 * @Description Hystrix服务状态监控
 */
@BeanConfig(appId = "core",beanId = "HystrixRest",beanName = "HystrixRest监控服务",beanType = "Controller",autowired = true,singleton = true,hotMode = true)
@RestConfig(url = "/rest/gateway/hystrix")
public class HystrixRest{
    private IGatewayRouterConfigDao dao;

    /**
     * Hystrix重启
     * @return
     */
    @RestConfig(configName = "Hystrix重新启动",method = "GET",url = "/reset")
    public DocAndView restHystrix()throws Exception{
        // Resets metrics for every Hystrix command in this JVM, not only the gateway routes.
        HystrixMonitor.restHystrix();
        return ViewUtil.getSuccessView("Hystrix已成功重启");
    }


    /**
     * Hystrix监控
     * @return
     */
    @RestConfig(configName = "Hystrix监控",method = "GET",url = "/monitor")
    public DocAndView monitor()throws Exception{
        return ViewUtil.getJsonView(HystrixMonitor.getAllHystrixInstance());
    }

    /**
     * Hystrix监控按路由
     * @return
     */
    @RestConfig(configName = "Hystrix监控按路由",method = "GET",url = "/monitor/instance")
    @Params({
            @Param(id = "id",name = "唯一id",required = true)
    })
    public DocAndView monitorInstance(String id)throws Exception{
        // The id is a router config id, not a Hystrix key; the monitor resolves it to the route
        // URL.
        return ViewUtil.getJsonView(HystrixMonitor.getHystrixInstanceByRouterId(id));
    }

    /**
     * 分页列出所有路由规则
     * @return
     */
    @RestConfig(configName = "分页列出所有路由规则",method = "GET",url = "/router/list")
    @Params({
            @Param(id = "PageNo",name = "当前页兼容page"),
            @Param(id = "pageSize",name = "每页显示数兼容rows"),
            @Param(id = "sort",name = "动态排序字段"),
            @Param(id = "order",name = "排序方向ASC|DESC"),
            @Param(id = "filters",name = "动态过滤条件",sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters",name = "动态搜索条件",sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")
    })
    public DocAndView listMonitorByPage() throws Exception{
        IBasePageBean<P_GatewayRouterConfig> pageBean = dao.listByPage();
        List<Document> docs=new ArrayList<>();
        // Router beans become documents so that metric fields can sit alongside the config fields.
        docs = DocumentUtil.beans2Docs(pageBean.getPageBeans());
        for(Document doc:docs){
            // Looks up metrics by the id of each converted document; a route with no recorded
            // metrics adds nothing and keeps only its config fields.
            List<Document> hyxdocs=HystrixMonitor.getHystrixInstanceByRouterId(DocumentUtil.getDocumentId(doc));
            for(Document hyxdoc:hyxdocs){
                // Command and thread-pool documents are merged flat into one map, so where both
                // carry the same key, the later thread-pool value wins.
                doc.putAll(hyxdoc);
            }
        }
        // The bean list is cleared and the enriched documents are set in its place, so the
        // response carries the merged data.
        pageBean.setPageBeans(null);
        pageBean.setPageDocs(docs);
        return ViewUtil.getJsonView(pageBean);
    }
}
