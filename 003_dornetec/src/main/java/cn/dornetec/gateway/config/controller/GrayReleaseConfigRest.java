/*
 * Exposes REST endpoints under /rest/gateway/gray for gray release strategy entries, each
 * forwarding to IGrayReleaseConfigDao: list all, save, get by id, delete by ids and paged listing,
 * with no further processing of the results.
 */
package cn.dornetec.gateway.config.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;
import cn.dornetec.gateway.config.dao.IGrayReleaseConfigDao;
import cn.dornetec.gateway.config.model.P_GrayReleaseConfigEntry;

import java.util.List;

/**
 * 灰度发布策略管理服务
 */
@BeanConfig(appId = "core", beanId = "GrayReleaseConfigRest", beanName = "\u7070\u5ea6\u53d1\u5e03\u7b56\u7565\u7ba1\u7406\u670d\u52a1", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/gateway/gray")
public class GrayReleaseConfigRest {

   /**
    * Every endpoint in this class goes through this DAO.
    */
   private IGrayReleaseConfigDao dao;

    @RestConfig(configName = "\u5217\u51fa\u6240\u6709\u7070\u5ea6\u53d1\u5e03\u7b56\u7565", method = "GET", url = "/listAll")
    public DocAndView listAll() throws Exception {
        // All entries are returned at once, unpaged, in the order the DAO gives them.
        List<P_GrayReleaseConfigEntry> objs= dao.listAll();
        return ViewUtil.getJsonView(objs);
    }


    @RestConfig(configName = "\u4fdd\u5b58\u8d1f\u8f7d\u5747\u8861\u7b56\u7565", method = "POST", url = "/save")
    public DocAndView save() throws Exception {

        // The bean is filled from request parameters, and the reply is always the success view
        // "Y", whatever save does.
        P_GrayReleaseConfigEntry obj = RequestUtil.getBean(P_GrayReleaseConfigEntry.class);
        dao.save(obj);
        return ViewUtil.getSuccessView("Y");
    }

    @RestConfig(configName = "\u6839\u636eid\u83b7\u53d6\u7070\u5ea6\u7b56\u7565\u4fe1\u606f", method = "GET", url = "/{id}")
    @Params({@Param(id = "id", name = "\u552f\u4e00id", required = true)})
    public DocAndView getById() throws Exception {
        // The "id" request value matches the {id} placeholder in the URL.
        String id = RequestUtil.getString("id");
        P_GrayReleaseConfigEntry obj = dao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    @RestConfig(configName = "\u5220\u9664\u7070\u5ea6\u53d1\u5e03\u7b56\u7565", method = "POST", url = "/delete")
    @Params({@Param(id = "ids", name = "\u552f\u4e00ids", required = true, tip = "ids\u4e0d\u80fd\u4e3a\u7a7a")})
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // The comma-separated ids go to the DAO as one string, and the count it returns is placed
        // under the key "number".
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number",r);
        return docAndView;
    }


    @RestConfig(configName = "\u5206\u9875\u5217\u51fa\u6240\u6709\u7070\u5ea6\u53d1\u5e03\u7b56\u7565", method = "GET", url = "/list")
    @Params({@Param(id = "PageNo", name = "\u5f53\u524d\u9875\u517c\u5bb9page"),
            @Param(id = "pageSize", name = "\u6bcf\u9875\u663e\u793a\u6570\u517c\u5bb9rows"),
            @Param(id = "sort", name = "\u52a8\u6001\u6392\u5e8f\u5b57\u6bb5"),
            @Param(id = "order", name = "\u6392\u5e8f\u65b9\u5411ASC|DESC"),
            @Param(id = "filters", name = "\u52a8\u6001\u8fc7\u6ee4\u6761\u4ef6", sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id = "searchFilters", name = "\u52a8\u6001\u641c\u7d22\u6761\u4ef6", sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")})
    public DocAndView listByPage() throws Exception {
        // Paging, sort and filter values declared in @Params are not read here; the page bean is
        // returned unchanged, without the extra fields the route list adds.
        IBasePageBean<P_GrayReleaseConfigEntry> pageBean = dao.listByPage();
        return ViewUtil.getJsonView(pageBean);
    }


}
