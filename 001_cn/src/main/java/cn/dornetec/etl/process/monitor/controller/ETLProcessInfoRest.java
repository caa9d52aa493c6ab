/*
 * Serves the ETL monitoring pages: a home summary, paged lists of failed, running, waiting,
 * scheduled and logged process runs, the node instances of one transaction, trend charts and run
 * statistics. Most endpoints take the request's context document as query parameters, fetch a
 * statistics service from the Spring context on each call and return its result as JSON. The error
 * and running lists first add fixed status filters to that document. Only the node-run listing
 * uses the instance DAO field.
 */
package cn.dornetec.etl.process.monitor.controller;

import cn.dornetec.etl.process.engine.dao.IETLProcessInstanceDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeInstanceEntry;
import cn.dornetec.etl.process.monitor.enums.TrendEnum;
import cn.dornetec.etl.process.monitor.factory.ETLProcessDataTrendFactory;
import cn.dornetec.etl.process.monitor.service.statistics.ETLProcessDataStatisticsService;
import cn.dornetec.etl.process.monitor.service.statistics.ETLProcessStateStatisticsService;
import cn.dornetec.etl.process.monitor.service.statistics.ETLProcessTypeStatisticsService;
import cn.dornetec.etl.process.monitor.service.statistics.info.ETLProcessDataInfoStatisticsService;
import cn.dornetec.etl.process.monitor.service.statistics.info.ETLProcessDispatcherStatisticsService;
import cn.dornetec.etl.process.monitor.service.statistics.info.ETLProcessInfoStatisticsService;
import cn.dornetec.etl.process.monitor.service.statistics.info.ETLProcessWaitRunInfoStatisticsService;
import cn.dornetec.etl.process.monitor.service.trend.AbstractETLTrendStatistics;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.util.List;
import java.util.Objects;

import org.bson.Document;

/**
 * ETL流程监控接口
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessInfoRest", beanName = "流程信息Rest", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/monitor")
public class ETLProcessInfoRest {

    private IETLProcessInstanceDao processInstanceDao;

    @RestConfig(configName = "获取流程信息", method = "GET", url = "/home/process/info")
    public DocAndView processInfo() throws Exception {
        // The same request document is passed to all three services, so each of them sees the same
        // filters.
        Document param = RequestUtil.getContextDocument();

        ETLProcessDataStatisticsService processDataStatisticsService = SpringbootUtil.getBean(ETLProcessDataStatisticsService.class);
        ETLProcessStateStatisticsService processStateStatisticsService = SpringbootUtil.getBean(ETLProcessStateStatisticsService.class);
        ETLProcessTypeStatisticsService processTypeStatisticsService = SpringbootUtil.getBean(ETLProcessTypeStatisticsService.class);

        Document result = new Document();
        result.put("processStatusStatistics", processStateStatisticsService.statisticsOne(param));
        result.put("processRunTypeStatistics", processTypeStatisticsService.statisticsOne(param));
        result.put("processDataStatistics", processDataStatisticsService.statisticsOne(param));
        // status: true is set alongside the three statistics so that the front end can check for
        // success.
        result.put("status", true);
        return ViewUtil.getJsonView(result);
    }

    @RestConfig(configName = "获取异常数据", method = "POST", url = "/error/info/list/page")
    public DocAndView processErrorInfoByPage() throws Exception {
        ETLProcessInfoStatisticsService processInfoStatisticsService = SpringbootUtil.getBean(ETLProcessInfoStatisticsService.class);
        Document param = RequestUtil.getContextDocument();
        // Failed runs are those that have ended with resultCode "0". These two puts replace any
        // values the client sent under the same keys.
        param.put("currentStatus", "end");
        param.put("resultCode", "0");
        PageBean<Document> pageBean = processInfoStatisticsService.statisticsPage(param);
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "获取正在运行数据", method = "POST", url = "/running/info/list/page")
    public DocAndView processRunningInfoByPage() throws Exception {
        ETLProcessInfoStatisticsService processRunningInfoStatisticsService = SpringbootUtil.getBean(ETLProcessInfoStatisticsService.class);
        Document param = RequestUtil.getContextDocument();
        // Running processes are selected by currentStatus "current" alone, and the client's other
        // filters are kept.
        param.put("currentStatus", "current");
        PageBean<Document> pageBean = processRunningInfoStatisticsService.statisticsPage(param);
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "首页获取等待运行数据", method = "POST", url = "/wait/info/list/page")
    public DocAndView processWaitRunInfoByPage() throws Exception {
        Document param = RequestUtil.getContextDocument();
        ETLProcessWaitRunInfoStatisticsService processWaitRunInfoStatisticsService = SpringbootUtil.getBean(ETLProcessWaitRunInfoStatisticsService.class);
        // No fixed filters are added here, so the service decides which runs count as waiting.
        PageBean<Document> pageBean = processWaitRunInfoStatisticsService.statisticsPage(param);
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "查询任务运行计划", method = "POST", url = "/task/dispatcher/list/page")
    public DocAndView taskRunDispatcher() throws Exception {
        Document param = RequestUtil.getContextDocument();
        ETLProcessDispatcherStatisticsService processDispatcherStatisticsService = SpringbootUtil.getBean(ETLProcessDispatcherStatisticsService.class);
        PageBean<Document> pageBean = processDispatcherStatisticsService.statisticsPage(param);
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "流程运行日志", method = "POST", url = "/info/list/page")
    public DocAndView processInfoList() throws Exception {
        // This endpoint differs from the error and running lists only in that it adds no status
        // filter of its own.
        Document queryParam = RequestUtil.getContextDocument();
        ETLProcessInfoStatisticsService processInfoStatisticsService = SpringbootUtil.getBean(ETLProcessInfoStatisticsService.class);
        PageBean<Document> pageBean = processInfoStatisticsService.statisticsPage(queryParam);
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "获取运行统计", method = "POST", url = "/node/run/list/page")
    public DocAndView teset() throws Exception {
        // The request is bound onto a PageBean that then serves as the response shell. The bean is
        // filled with the transaction's node instances, and total is set to the list size, so a
        // transaction with 12 node instances reports total 12 with all 12 docs.
        PageBean<Document> result = RequestUtil.getBean(PageBean.class);
        String transactionId = RequestUtil.getString("transactionId");
        List<ETLProcessNodeInstanceEntry> insNode = processInstanceDao.listInsNodes(transactionId, "");
        result.setPageDocs(DocumentUtil.beans2Docs(insNode));
        result.setTotal(insNode.size());
        result.setState(true);
        return ViewUtil.getJsonView(result);
    }

    @RestConfig(configName = "查询趋势数据接口", method = "POST", url = "/trend/statistics")
    public DocAndView processTrendStatistics() throws Exception {
        Document result = new Document();
        result.put("state", true);
        Document param = RequestUtil.getContextDocument();
        // trendType defaults to RUNPROCESSTREND when it is absent. The name must match a TrendEnum
        // constant exactly, because valueOf is case-sensitive.
        String trendType = RequestUtil.getString("trendType", "RUNPROCESSTREND");
        TrendEnum trendEnum = null;
        try {
            trendEnum = TrendEnum.valueOf(trendType);
        } catch (IllegalArgumentException | NullPointerException e) {
            // 未知的趋势类型，走下面的错误提示
        }
        // An unknown name leaves trendEnum null, and the response becomes {state: false, msg: ...}
        // instead of an exception.
        if (Objects.nonNull(trendEnum)) {
            AbstractETLTrendStatistics trendStatistics = new ETLProcessDataTrendFactory().getProcessDataTrendService(trendEnum);
            // On success the service's document replaces result entirely, so the state: true set
            // above is sent only if that service includes it itself.
            result = trendStatistics.statistics(param);
        } else {
            result.put("state", false);
            result.put("msg", "未找到此类型趋势图");
        }
        return ViewUtil.getJsonView(result);
    }

    @RestConfig(configName = "获取运行统计", method = "POST", url = "/run/statistics/list/page")
    public DocAndView processDataStatistics() throws Exception {
        // Unlike the other endpoints, this service is looked up by bean name and cast. A bean
        // registered under that name with a different type would fail here with a
        // ClassCastException.
        ETLProcessDataInfoStatisticsService runStatisticsService = (ETLProcessDataInfoStatisticsService) SpringbootUtil
                .getBean("processDataInfoStatisticsService");
        Document param = RequestUtil.getContextDocument();
        PageBean<Document> pageBean = runStatisticsService.statisticsPage(param);
        return ViewUtil.getJsonView(pageBean);
    }

}
