/*
 * Serves the person-to-department mapping records over REST. The two list endpoints go through the
 * logic bean, and delete, get and save go straight to the DAO. Each handler reads its input from
 * the current request through RequestUtil and wraps its result in a JSON DocAndView. Both
 * collaborators are looked up once in the constructor, and the bean is declared singleton, so
 * every request shares them.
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

/***
  * 用户与部门关系服务类
 ***/
@BeanConfig(beanId = "OrgPersonMapDeptRest", appId = "core",
        beanName = "用户与部门关系服务类", beanType = "Controller",
        singleton = true, autowired = false, hotMode = true)
public class OrgPersonMapDeptRest {
    /**
     * DAO from the org DAO factory; deleteById, getById and save use it directly.
     */
    private IOrgPersonMapDeptDao dao;

    /**
     * Logic bean from the general BeanFactory; only the two list endpoints use it.
     */
    private OrgPersonMapDeptLogic orgPersonMapDeptLogic;

    public OrgPersonMapDeptRest() {
        dao = (IOrgPersonMapDeptDao) OrgDaoBeanFactory.getBean("OrgPersonMapDeptDao");
        orgPersonMapDeptLogic = (OrgPersonMapDeptLogic) BeanFactory.getBean("OrgPersonMapDeptLogic");
    }

    @RestHelp("分页列出所有具有兼职配置的用户")
    @RestConfig(configName = "分页列出所有有兼职配置的用户", method = "GET",
            url = "/rest/core/org/usermap/listByPartTime")
    public DocAndView listPersonMapPartTime() throws Exception {

        // All listing work happens in the logic bean; this method only wraps the returned value as
        // JSON.
        DocAndView docAndView = ViewUtil.getJsonView(orgPersonMapDeptLogic.listPersonMapPartTime());
        return docAndView;
    }

    @RestHelp("按部门分页列出用户列表含兼职用户")
    @RestConfig(configName = "按部门分页列出用户列表含兼职用户", method = "GET",
            url = "/rest/core/org/usermap/listPersonsByDeptCode")
    public DocAndView listPersonsByDeptCode() throws Exception {
        // deptCode is taken from the request and passed on unchanged to the logic bean.
        String deptCode = RequestUtil.getString("deptCode");
        DocAndView docAndView = ViewUtil.getJsonView(orgPersonMapDeptLogic.listPersonsByDeptCode(deptCode));
        return docAndView;
    }


    @RestConfig(configName = "删除兼职信息", method = "POST",
            url = "/rest/core/org/usermap/delete")
    public DocAndView deleteById() throws Exception {

        String ids = RequestUtil.getString("ids");

        // The whole "ids" string goes to deleteByIds in one call, and the count it returns is sent
        // back under "number".
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number",r);

        return docAndView;
    }

    @RestConfig(configName = "根据id获取兼职信息", method = "GET",
            url = "/rest/core/org/usermap/{id}")
    public DocAndView getById(@GetParam("id") String id) throws Exception {

        P_OrgPersonMapDeptEntry obj = this.dao.getById(id);
        DocAndView dv = null;
        // A missing record produces an error view instead of an empty JSON object.
        if (obj == null) {
            dv = ViewUtil.getErrorView("Can't found the user by " + id);
        } else {
            dv = ViewUtil.getJsonView(JsonUtil.bean2Json(obj));
        }
        return dv;
    }

    @RestConfig(configName = "新增或更新兼职信息", method = "POST",
            url = "/rest/core/org/usermap/save")
    public DocAndView save() throws Exception {

        int r = 0;
        // Request fields are bound into a new entry bean, which is saved as it stands apart from
        // the two flags set below.
        P_OrgPersonMapDeptEntry  mapObj= (P_OrgPersonMapDeptEntry) RequestUtil.getBean(P_OrgPersonMapDeptEntry.class);
        // partTimeFlag and mapType are forced to "0" whatever the client sent, so this endpoint
        // always stores both as "0".
        mapObj.setPartTimeFlag("0");
        mapObj.setMapType("0");

        this.dao.save(mapObj);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state",true);
        // "msg" carries r, which nothing in this method changes, so it is 0 whenever the save call
        // returns without throwing.
        docAndView.getDoc().put("msg",r);
        return docAndView;
    }


}
