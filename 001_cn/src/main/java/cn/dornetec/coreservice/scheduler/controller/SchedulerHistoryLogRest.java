/*
 * REST endpoints under /rest/core/scheduler/log for the run history of scheduled tasks. One
 * endpoint lists log entries page by page and one clears them, both keyed by the task id passed as
 * parentId. The DAO comes from SchedulerDaoUtil, not from injection.
 */
package cn.dornetec.coreservice.scheduler.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scheduler.dao.ISchedulerHistoryLogDao;
import cn.dornetec.framework.scheduler.model.P_SchedulerHistoryLog;
import cn.dornetec.framework.scheduler.service.SchedulerDaoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

@BeanConfig(appId = "core", beanId = "SchedulerHistoryLogRest", beanName = "调度日志服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/scheduler/log")
public class SchedulerHistoryLogRest {
    /**
     * The bean is declared autowired = true, but this field is excluded from injection and gets
     * its DAO from SchedulerDaoUtil when the instance is built.
     */
    @NotAutowired
    private ISchedulerHistoryLogDao dao = SchedulerDaoUtil.getSchedulerHistoryLogDao();

    @RestConfig(configName = "分页查询", method = "GET", url = "/list")
    @Params({
            @Param(id = "PageNo", name = "当前页兼容page"),
            @Param(id = "pageSize", name = "每页显示数兼容rows"),
            @Param(id = "sort", name = "动态排序字段"),
            @Param(id = "order", name = "排序方向ASC|DESC"),
            @Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")
    })
    public DocAndView listByPage() throws Exception {
        // This method reads only the parentId request value and passes it to the DAO. The page
        // bean the DAO returns is sent back as JSON unchanged.
        IBasePageBean<P_SchedulerHistoryLog> pageBean = dao.listByPage(RequestUtil.getString("parentId"));
        return ViewUtil.getJsonView(pageBean);
    }

    @RestConfig(configName = "清空日志", method = "POST", url = "/clear")
    @Params({
            @Param(id = "parentId", name = "定时任务的Id", required = true)
    })
    public DocAndView deleteById(String parentId) throws Exception {
        int r = dao.clear(parentId);
        return ViewUtil.getSuccessView(r);

    }
}
