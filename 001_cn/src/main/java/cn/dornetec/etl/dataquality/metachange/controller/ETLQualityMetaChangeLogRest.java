/*
 * Exposes REST endpoints for meta-change comparison history: a paged listing filtered by rule id
 * and a delete that takes comma-separated ids. Each endpoint forwards to the history DAO and wraps
 * the DAO's result in a view.
 */
package cn.dornetec.etl.dataquality.metachange.controller;

import cn.dornetec.etl.dataquality.metachange.dao.IETLQualityMetaChangeLogDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

/**
 * 元数据检测对比历史记录ReST服务
 */
@BeanConfig(appId = "etl", beanId = "ETLQualityMetaChangeLogRest", beanName = "元数据检测对比历史记录", beanType = "Controller", autowired = true)
@RestConfig(url = "/rest/etl/dataquality/metachange/log")
public class ETLQualityMetaChangeLogRest {

      /**
       * Never assigned in this class; the bean is declared with autowired = true.
       */
      private IETLQualityMetaChangeLogDao dao ;

    @RestConfig(configName = "分页列出元数据对比记录", method = "GET", url = "/list")
    @Params(value = {
            @Param(id = "parentId", name = "规则的唯一Id", required = false),
    })
    public DocAndView listByPage(String parentId) throws Exception {

        return ViewUtil.getJsonView(dao.listByPage(parentId));
    }



    @RestConfig(configName = "删除记录", method = "POST", url = "/delete")
    @Params(value = {
            @Param(id = "ids", name = "记录的唯一Id", required = false),
    })
    public DocAndView deleteById(String ids) throws Exception {
       // The success view carries the count that the DAO returns, not the ids themselves.
       int i = dao.deleteByIds(ids) ;

        return ViewUtil.getSuccessView(i);
    }

}
