/*
 * Exposes the rerun (compensation) task queue to the web front end: a POST endpoint deletes queued
 * records by id, and a GET endpoint returns one page of records for an application. Both endpoints
 * pass their input to the rerun-queue DAO and wrap what it returns in a view, and the controller
 * keeps no state apart from that DAO.
 */
package cn.dornetec.etl.process.monitor.controller;

import cn.dornetec.etl.process.engine.dao.IETLProcessNodeCompensateTaskDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeCompensateTaskEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

/**
 * ETL流程重跑队列接口，WEB前端页面调用的接口
 */
@BeanConfig(appId = "etl", beanId = "ETLProcessCompensateTaskRest", beanName = "流程重跑队列", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/etl/process/compensate")
public class ETLProcessCompensateTaskRest {

    // 重跑任务队列持久化层
    private IETLProcessNodeCompensateTaskDao dao;

    @RestConfig(configName = "删除重跑记录", method = "POST", url = "/delete")
    @Params({@Param(id = "ids", name = "要删除任务的唯一Ids")})
    public DocAndView delete(String ids) throws Exception {
        // The ids string goes to the DAO unchanged, and the number of removed rows it returns
        // becomes the payload of the success view, so 0 means that nothing matched.
        int i = dao.deleteByIds(ids);
        return ViewUtil.getSuccessView(i);
    }

    @RestConfig(configName = "分页列出重跑记录", method = "GET", url = "/list")
    @Params({
            @Param(id = "pageNo", name = "当前页兼容page"),
            @Param(id = "pageSize", name = "每页显示数兼容rows"),
            @Param(id = "sort", name = "动态排序字段"),
            @Param(id = "order", name = "排序方向ASC|DESC"),
            @Param(id = "filters", name = "动态过滤条件", sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters", name = "动态搜索条件", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}"),
            @Param(id = "applicationId", name = "应用Id"),
    })
    public DocAndView listByPage() throws Exception {
        // The DAO builds the page from the applicationId request value alone, with null as its
        // second argument, and the page bean is serialized to JSON exactly as returned.
        IBasePageBean<ETLProcessNodeCompensateTaskEntry> pageBean = dao.listByPage(RequestUtil.getString("applicationId"), null);
        return ViewUtil.getJsonView(pageBean);
    }
}
