/*
 * Serves person-to-department mapping entries, the part-time assignments, as JSON over REST. The
 * two listing endpoints go through OrgPersonMapDeptLogic, while delete, lookup by id and save use
 * the mapping DAO directly. Both collaborators are fetched by bean id once, when an instance is
 * built, and every handler shares them.
 */
package cn.dornetec.coreservice.org.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.org.dao.IOrgPersonMapDeptDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgPersonMapDeptEntry;
import cn.dornetec.framework.org.service.OrgPersonMapDeptLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

/**
 * 特殊用户与部门关系设置
 */
@BeanConfig(appId ="core",  beanId = "OrgPersonMapDeptRest", beanName = "用户与部门关系服务类",
        beanType = "Controller",autowired=false, singleton = true, hotMode = true)
public class OrgPersonMapDeptRest {
    private IOrgPersonMapDeptDao dao = (IOrgPersonMapDeptDao) OrgDaoBeanFactory
            .getBean("OrgPersonMapDeptDao");

    private OrgPersonMapDeptLogic orgPersonMapDeptLogic =
        (OrgPersonMapDeptLogic) BeanFactory.getBean("OrgPersonMapDeptLogic");

    @RestHelp(value = "分页列出所有具有兼职配置的用户")
    @RestConfig(configName = "分页列出所有有兼职配置的用户", method = "GET", url = "/rest/core/org/usermap/listByPartTime")
    public DocAndView listPersonMapPartTime() throws Exception {
        // The logic layer does all the paging and filtering; its string result is only wrapped as
        // a JSON view here.
        return ViewUtil.getJsonView(orgPersonMapDeptLogic.listPersonMapPartTime());
    }

    @RestHelp(value = "按部门分页列出用户列表含兼职用户")
    @RestConfig(configName = "按部门分页列出用户列表含兼职用户", method = "GET", url = "/rest/core/org/usermap/listPersonsByDeptCode")
    public DocAndView listPersonsByDeptCode() throws Exception {
        // The deptCode is passed on as given, even when it is missing or blank.
        String deptCode = RequestUtil.getString("deptCode");
        return ViewUtil.getJsonView(orgPersonMapDeptLogic
                .listPersonsByDeptCode(deptCode));
    }

    /**
     * 删除兼职信息
     * @return DocAndView docAndView
     */
    @RestConfig(configName = "删除兼职信息", method = "POST", url = "/rest/core/org/usermap/delete")
    public DocAndView deleteById() throws Exception {
        // The ids string goes to the DAO unsplit, and the number it reports comes back under
        // "number".
        String ids = RequestUtil.getString("ids");
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", Integer.valueOf(r));
        return docAndView;
    }

    @RestConfig(configName = "根据id获取兼职信息", method = "GET", url = "/rest/core/org/usermap/{id}")
    public DocAndView getById(@GetParam("id") String id) throws Exception {
        // A missing entry gives an error view naming the id; otherwise the entry is turned to JSON
        // by JsonUtil.bean2Json.
        P_OrgPersonMapDeptEntry obj = dao.getById(id);
        DocAndView dv;
        if (obj == null) {
            dv = ViewUtil.getErrorView("Can't found the user by " + id);
        } else {
            dv = ViewUtil.getJsonView(JsonUtil.bean2Json(obj));
        }
        return dv;
    }

    @RestConfig(configName = "新增或更新兼职信息", method = "POST", url = "/rest/core/org/usermap/save")
    public DocAndView save() throws Exception {
        // r is never changed, so "msg" is always 0 here, unlike the department save, which sends
        // 1.
        int r = 0;
        P_OrgPersonMapDeptEntry mapObj = RequestUtil.getBean(P_OrgPersonMapDeptEntry.class);
        // Both flags are forced to "0" whatever the request held, so the bound values for these
        // two fields are always replaced.
        mapObj.setPartTimeFlag("0");
        mapObj.setMapType("0");
        // The entry is saved without any duplicate check; any exception from the DAO leaves the
        // handler, so state true is sent only after save returns.
        dao.save(mapObj);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", Boolean.valueOf(true));
        docAndView.getDoc().put("msg", Integer.valueOf(r));
        return docAndView;
    }
}
