/*
 * Builds a per-process statistics page by paging an application's process model configurations and
 * attaching to each a count of its transfer-log entries. Each config has its model and event body
 * removed, is turned into a Document and is given an errorCount. The resulting documents then
 * replace the typed beans in the same page bean, which keeps the paging metadata.
 */
package cn.dornetec.etl.dataquality.translog.controller;

import cn.dornetec.etl.application.service.ETLApplicationUtil;
import cn.dornetec.etl.dataquality.translog.dao.IETLProcessTransDataDao;
import cn.dornetec.etl.process.pmodel.dao.IETLProcessModelConfigDao;
import cn.dornetec.etl.process.pmodel.model.P_ETLProcessModelConfig;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "etl",beanId = "ETLProcessErrorDataReportRest",beanName = "流程错误数据统计报表",beanType="Controller",autowired=true,singleton=true,hotMode=true)
@RestConfig(url = "/rest/etl/dataquality/datalog")
public class ETLProcessErrorDataReportRest {

    private IETLProcessModelConfigDao modelConfigDao;

    private IETLProcessTransDataDao processTransDataDao;

    @RestConfig(configName = "分页列出流程的错误数据统计信息",
            method = "GET", url = "/process")
    @Params({
            @Param(id = "pageNo", name = "当前页兼容page"),
            @Param(id = "pageSize", name = "每页显示数兼容rows"),
            @Param(id = "sort", name = "动态排序字段"),
            @Param(id = "order", name = "排序方向ASC|DESC"),
            @Param(id = "filters", name = "动态过滤条件"),
            @Param(id = "searchFilters", name = "动态搜索条件"),
            @Param(id = "applicationId", name = "应用applicationId"),
    })
    public DocAndView listByPage() throws Exception {
        String applicationId = RequestUtil.getString("applicationId");
        Bson filters = ETLApplicationUtil.getApplicationFilters(null,applicationId);
        IBasePageBean<P_ETLProcessModelConfig> pageBean = modelConfigDao.listByPage(filters);
        List<P_ETLProcessModelConfig> processConfigs = pageBean.getPageBeans();
        List<Document> docs = new ArrayList<>();
        for(P_ETLProcessModelConfig processConfig : processConfigs){
            // Model and event body are cleared before conversion so they are left out of the
            // document; this changes the config objects held by the page bean itself.
            processConfig.setProcessModel(null);
            processConfig.setEventBody(null);
            Document doc = DocumentUtil.bean2Doc(processConfig);
            String processId = processConfig.getProcessId();
            // The count uses status 1, so errorCount holds the number of this process's log
            // entries whose status equals 1; one count query runs for each config on the page.
            doc.put("errorCount",processTransDataDao.getCountByProcessId(processId,1));
            docs.add(doc);
        }
        // The typed beans are cleared and the enriched documents are set in their place on the
        // same page bean.
        pageBean.setPageBeans(null);
        pageBean.setPageDocs(docs);
        return ViewUtil.getJsonView(pageBean);
    }
}
