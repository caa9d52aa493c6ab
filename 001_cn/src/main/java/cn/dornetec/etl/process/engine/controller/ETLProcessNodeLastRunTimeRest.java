/*
 * REST endpoints for each process node's record of its last run times: a paged list filtered by
 * processId, a delete by ids, and an update of one node's record. Each handler passes its input
 * straight to the DAO and wraps the result in a JSON or success view.
 */
package cn.dornetec.etl.process.engine.controller;

import cn.dornetec.etl.process.engine.dao.IETLProcessNodeLastRunTimeDao;
import cn.dornetec.etl.process.engine.model.ETLProcessNodeLastRunTimeEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

@BeanConfig(appId = "etl",beanId = "ETLProcessNodeLastRunTimeRest",hotMode = true,beanName = "列出流程所有节点的最后执行时间",beanType = "Controller",autowired = true,singleton = true)
@RestConfig(url="/rest/etl/process/lastruntime")
public class ETLProcessNodeLastRunTimeRest {
    /**
     * DAO that all three handlers call with no checks of their own.
     */
    private IETLProcessNodeLastRunTimeDao dao ;

    @RestConfig(configName = "列出所有流程节点的运行历史记录",method = "GET",url="/list")
    @Params({
            @Param(id = "pageNo",name = "当前页兼容page"),
            @Param(id = "pageSize",name = "每页显示数兼容rows"),
            @Param(id = "sort",name = "动态排序字段"),
            @Param(id = "order",name = "排序方向ASC|DESC"),
            @Param(id="processId",name="流程processId",required = true),
    })
    public DocAndView listByPage() throws Exception {
        // Only the processId filter is passed here; pageNo, pageSize, sort and order are declared
        // for the endpoint, but this method does not pass them on.
        IBasePageBean<ETLProcessNodeLastRunTimeEntry> pageBean = dao.listByPage(Filters.eq("processId",RequestUtil.getString("processId")));
        return  ViewUtil.getJsonView(pageBean);
    }
    @RestConfig(configName = "根据id删除记录",method = "POST",url="/delete")
    @Params(@Param(id="ids",name="删除的ids"))
    public DocAndView delete(String ids) throws Exception {
        // ids is passed as one raw string; the DAO's int result is returned in the success view.
        int i = dao.deleteByIds(ids);
        return ViewUtil.getSuccessView(i);
    }
    @RestConfig(configName = "更新最后运行记录",method = "POST",url="/update")
    @Params(
            {@Param(id="processId",name="流程id"),
                    @Param(id="nodeId",name ="节点id"),
                    @Param(id="lastStartTime",name ="最后开始时间"),
                    @Param(id="lastEndTime",name ="最后结束时间"),
                    @Param(id="lastSuccessStartTime",name ="最后开始时间"),
                    @Param(id="lastSuccessEndTime",name ="最后结束时间"),
                    @Param(id="currentNodeSeqNum",name ="序列")
            })
    public DocAndView update(String processId,String nodeId,String lastStartTime,
                             String lastEndTime,String lastSuccessStartTime,
                             String lastSuccessEndTime,String currentNodeSeqNum) throws Exception {
        // All times are passed as the strings received. Every update made through this endpoint
        // passes the fixed values 1 and 0L as its last two arguments.
        dao.update(processId, nodeId, lastStartTime, lastEndTime, lastSuccessStartTime, lastSuccessEndTime, currentNodeSeqNum, 1, 0L);
        return  ViewUtil.getSuccessView("更新成功!");
    }
}
