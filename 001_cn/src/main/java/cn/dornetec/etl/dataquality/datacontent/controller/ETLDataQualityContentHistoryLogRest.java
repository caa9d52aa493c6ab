/*
 * Exposes REST endpoints for content-quality analysis history: a paged JSON listing of one rule's
 * records, selected by parentId, and a delete that takes record ids.
 */
package cn.dornetec.etl.dataquality.datacontent.controller;

import cn.dornetec.etl.dataquality.datacontent.dao.IETLDataQualityContentHistoryDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

@BeanConfig(
        appId = "etl",
        beanId = "ETLDataQualityContentHistoryLogRest",
        beanName = "数据质量分析历史记录",
        beanType = "Controller",
        autowired = true
)
@RestConfig(url = "/rest/etl/dataquality/datacontent/log")
public class ETLDataQualityContentHistoryLogRest {

    private IETLDataQualityContentHistoryDao  dao;

    @RestConfig(configName = "分页列出所有分析记录", method = "GET", url = "/list")
    @Params({
            @Param(id = "parentId", name = "规则的唯一Id", required = false)
    })
    public DocAndView listByPage(String  parentId) throws Exception {
        // parentId is not required, so a request without it passes null straight to the DAO's
        // paging query.
        return ViewUtil.getJsonView(dao.listByPage(parentId));
    }

    @RestConfig(configName = "删除记录", method = "POST", url = "/delete")
    @Params({
            @Param(id = "ids", name = "记录的唯一Id", required = false)
    })
    public DocAndView deleteById(String ids) throws Exception {
        // The ids string is handed to the DAO whole, and the response carries the DAO's returned
        // count itself rather than a text message.
        int  i = dao.deleteByIds(ids);
        return ViewUtil.getSuccessView(i);
    }

    

}
