/*
 * Serves REST endpoints under /rest/etl/dataquality/datachange/log for the change-monitoring
 * history. These are a paged list, optionally narrowed by the rule id parentId, and deletion by
 * ids, each passed straight to IETLDataQualityChangeHistoryDao.
 */
package cn.dornetec.etl.dataquality.datachange.controller;

import cn.dornetec.etl.dataquality.datachange.dao.IETLDataQualityChangeHistoryDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

@BeanConfig(appId = "etl", beanId = "ETLDataQualityChangeHistoryLogRest", beanName = "数据异常监控历史记录", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/etl/dataquality/datachange/log")
public class ETLDataQualityChangeHistoryLogRest {

    /**
     * Nothing in this class assigns dao; the bean is registered with autowired = true.
     */
    private IETLDataQualityChangeHistoryDao dao;

    @RestConfig(configName = "分页列出异常监控记录", method = "GET", url = "/list")
    @Params({
            @Param(id = "parentId", name = "规则的唯一Id", required = false)
    })
    public DocAndView listByPage(String parentId) throws Exception {
        return ViewUtil.getJsonView(dao.listByPage(parentId));
    }

    @RestConfig(configName = "删除记录", method = "POST", url = "/delete")
    @Params({
            @Param(id = "ids", name = "记录的唯一Id", required = false)
    })
    public DocAndView deleteById(String ids) throws Exception {
        // ids goes to the DAO as one string, and the success view carries the count it returns.
        int i = dao.deleteByIds(ids);
        return ViewUtil.getSuccessView(i);
    }
}
