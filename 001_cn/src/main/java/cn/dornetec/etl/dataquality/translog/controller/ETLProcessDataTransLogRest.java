/*
 * Exposes HTTP endpoints over the data transfer log: paging one process's log entries by status,
 * with optional instance and node, paging across an application's log, and deleting entries by id.
 * Both listing endpoints pass their arguments to the transfer-log DAO, which builds the Mongo
 * filters and the paging. Deletion goes through ETLProcessDataTransLogUtil instead.
 */
package cn.dornetec.etl.dataquality.translog.controller;

import cn.dornetec.etl.dataquality.translog.dao.IETLProcessTransDataDao;
import cn.dornetec.etl.dataquality.translog.service.ETLProcessDataTransLogUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.bson.Document;

@BeanConfig(appId = "etl",beanId = "ETLProcessDataTransLogRest",beanName = "数据传输日志服务",beanType="Controller",autowired=true,singleton=true,hotMode=true)
@RestConfig(url = "/rest/etl/process/dataquality/datalog")
public class ETLProcessDataTransLogRest {

    private IETLProcessTransDataDao processTransDataDao;

    @RestConfig(configName = "分页列出数据传输日志",
            method = "GET", url = "/listbypage")
    @Params({
            @Param(id = "processId", name = "流程processId", required = true),
            @Param(id = "nodeId", name = "流程节点 NodeId"),
            @Param(id = "transactionId", name = "流程实例transactionId", required = false),
            @Param(id = "logType", name = "1表示成功日志，0表示失败日志", required = true),

            @Param(id = "pageNo", name = "当前页兼容page"),
            @Param(id = "pageSize", name = "每页显示数兼容rows")
    })
    public DocAndView listByPage() throws Exception {
        // processId, nodeId and transactionId are read from the request; a blank nodeId or
        // transactionId leaves that criterion out of the DAO query.
        String processId = RequestUtil.getString("processId");
        String nodeId = RequestUtil.getString("nodeId");
        String transactionId = RequestUtil.getString("transactionId");
        // logType is read from the context document rather than through RequestUtil; per the
        // parameter description, 1 selects success entries and 0 failure entries, matched against
        // the stored status field.
        int logType = DocumentUtil.getInteger(AppContext.getContextDocument(), "logType");
        IBasePageBean<Document> pageBean = processTransDataDao.listLogDataByPage(processId,transactionId,nodeId,logType);
        return ViewUtil.getJsonView(pageBean);
    }


    @RestConfig(configName = "按应用列出所有数据传输日志",
            method = "GET", url = "/listbypage/all")
    @Params({
            @Param(id = "logType", name = "1表示成功日志，0表示失败日志", required = true),
            @Param(id = "applicationId", name = "应用Id"),
    })
    public IBasePageBean<Document> listAlllLogDataByPage(int logType,String applicationId) throws Exception {
        // Here applicationId only chooses which collection is read, and status is the only fixed
        // criterion, so the paging and URL filters come from the current request.
        return processTransDataDao.listAlllLogDataByPage(applicationId,logType);
    }

    @RestConfig(configName = "删除数据传输日志", method = "POST", url = "/delete")
    @Params({
            @Param(id = "processId", name = "流程processId", required = true),
            @Param(id = "ids", name = "文档ids"),
    })
    public DocAndView deleteByIds(String processId,String ids) throws Exception {
        // The count returned by the utility is passed unchanged into the success view.
        int i = ETLProcessDataTransLogUtil.deleteById(processId,ids);
        return ViewUtil.getSuccessView(i);
    }

}
