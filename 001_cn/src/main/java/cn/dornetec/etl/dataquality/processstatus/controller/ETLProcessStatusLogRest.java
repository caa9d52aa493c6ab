/*
 * Serves two REST endpoints for the records that process-status checks leave behind. A GET pages
 * the records of one rule through the log DAO and wraps the page as a JSON view. A POST deletes
 * records by an id string and returns the DAO's deleted count in a success view. Each method
 * passes its single request parameter straight to the DAO without checking it.
 */
package cn.dornetec.etl.dataquality.processstatus.controller;

import cn.dornetec.etl.dataquality.processstatus.dao.IETLProcessStatusDaoLog;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

@BeanConfig(appId = "etl", beanId = "ETLProcessStatusLogRest", beanName = "流程状态检测记录", beanType = "Controller", autowired = true)
@RestConfig(url="/rest/etl/dataquality/process/status/log")
public class ETLProcessStatusLogRest {
    /**
     * Starts as null and is never assigned in this class, so every request depends on the
     * container having set it first.
     */
    private IETLProcessStatusDaoLog dao = null;

    @RestConfig(configName = "分页列出数量对比记录", method = "GET", url = "/list")
    @Params(
            {
                    @Param(id = "parentId", name = "规则的唯一Id", required = false)
            }
    )
    public DocAndView listByPage(String parentId) throws Exception {
        // parentId is optional, so it may reach the DAO as null; what gets listed then is up to
        // the DAO.
        return ViewUtil.getJsonView(dao.listByPage(parentId));
    }

    @RestConfig(configName = "删除记录", method = "POST", url = "/delete")
    @Params(
            {
                    @Param(id = "ids", name = "记录的唯一Id", required = false)
            }
    )
    public DocAndView deleteById(String ids) throws Exception {
        // The count is sent back unchanged, even when it is zero.
        int i = dao.deleteByIds(ids);
        return ViewUtil.getSuccessView(i);
    }
}
