/*
 * Serves REST endpoints for data-count comparison history logs. It lists logs page by page,
 * optionally for one parent rule, and deletes logs by ids. Both endpoints pass straight through to
 * the history DAO and wrap its result in a view.
 */
package cn.dornetec.etl.dataquality.datacount.controller;

import cn.dornetec.etl.dataquality.datacount.dao.IETLDataQualityCountHistoryDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

/**
 * 数据量对比记录
 **/
@BeanConfig(appId = "etl", beanId = "ETLDataQualityCountHistoryLogRest", beanName = "数据量对比历史记录", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/etl/dataquality/datacount/log")
public class ETLDataQualityCountHistoryLogRest {
    /**
     * Not assigned in this class; the controller's BeanConfig is marked autowired.
     */
    private IETLDataQualityCountHistoryDao dao;


    @RestConfig(configName = "分页列出数量对比记录", method = "GET", url = "/list")
    @Params({
        @Param(id = "parentId", name = "规则的唯一Id", required = false)
    })
    public DocAndView listByPage(String parentId) throws Exception {
        // parentId is optional and is passed unchanged to the DAO, which does the filtering and
        // paging.
        return ViewUtil.getJsonView(dao.listByPage(parentId));
    }

    @RestConfig(configName = "删除记录", method = "POST", url = "/delete")
    @Params({
        @Param(id = "ids", name = "记录的唯一Id", required = false)
    })
    public DocAndView deleteById(String ids) throws Exception {
        // The number of deleted records is returned as the success view's payload.
        int i = dao.deleteByIds(ids);
        return ViewUtil.getSuccessView(i);
    }


}
