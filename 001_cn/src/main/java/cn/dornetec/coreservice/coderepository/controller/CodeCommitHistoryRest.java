/*
 * Exposes two read-only GET endpoints that pass commit-history lookups straight to the DAO and
 * wrap each result as a JSON view. getById returns one record by its unique id, and listByPage
 * returns the page bean built for a configuration id.
 */
package cn.dornetec.coreservice.coderepository.controller;

import cn.dornetec.framework.coderepository.dao.ICodeCommitHistoryDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.bson.Document;

@BeanConfig(appId = "core", beanId = "CodeCommitHistoryRest", beanName = "代码提交历史记录", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/coderepository/history")
public class CodeCommitHistoryRest {
    // 数据库服务接口

    private ICodeCommitHistoryDao dao;

    /**
     * 根据唯一id获取代码提交记录
     */
    @RestConfig(configName = "根据id获取记录详细信息", method = "GET", url = "/detail/id")
    @Params(@Param(id = "id", name = "唯一id", required = true))
    public DocAndView getById(String id) throws Exception {
        return ViewUtil.getJsonView(dao.getById(id));
    }

    /**
     * 获取代码提交历史列表信息
     */
    @RestConfig(configName = "分页获取提交记录列表", method = "GET", url = "/list/page")
    @Params(@Param(id = "configId", name = "配置id", required = true))
    public DocAndView listByPage(String configId) throws Exception {
        // The configId is the only input. No page number or page size is read here, so the paging
        // is whatever listByConfigId builds.
        IBasePageBean<Document> pageBean = dao.listByConfigId(configId);
        return ViewUtil.getJsonView(pageBean);
    }
}
