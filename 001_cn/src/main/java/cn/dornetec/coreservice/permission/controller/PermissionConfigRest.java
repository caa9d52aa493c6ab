/*
 * Serves permission configuration records over REST: a drop-down list, a paged list, lookup by id,
 * save, bulk delete and a field-value check. Every endpoint goes straight to one DAO, taken from
 * PermissionLogic when the instance is built and marked @NotAutowired. Each result, count or flag
 * is wrapped in a JSON view.
 */
package cn.dornetec.coreservice.permission.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.permission.dao.IPermissionConfigDao;
import cn.dornetec.framework.permission.model.P_PermissionConfigEntry;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

@BeanConfig(appId = "core", beanId = "PermissionConfigRest", beanName = "权限配置管理服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class PermissionConfigRest {

    @NotAutowired
    private IPermissionConfigDao dao = PermissionLogic.getPermissionConfigDao();

    @RestHelp("所有权限(下拉列表选择用)")
    @RestConfig(configName = "所有权限列表选择用", method = "GET", url = "/rest/core/permission/select")
    public DocAndView listAllPermissions() throws Exception {

        // Each permission becomes {"text": appId.permissionName, "value": permissionId}. A null
        // part shows up as the text null, because string concatenation and String.valueOf render
        // it that way.
        List<P_PermissionConfigEntry> configList = dao.listAll();
        StringBuilder jsonStr = new StringBuilder();
        for (P_PermissionConfigEntry cfgObj : configList) {
            // A comma goes before every entry but the first. The brackets are added after the
            // loop, so no permissions give "[]".
            if (jsonStr.length() > 0)
                jsonStr.append(",");
            jsonStr.append("{\"text\":\"" + escapeJson(cfgObj.getAppId() + "." + cfgObj.getPermissionName()) + "\",\"value\":\""
                    + escapeJson(cfgObj.getPermissionId()) + "\"}");
        }
        jsonStr.insert(0, "[").append("]");
        return ViewUtil.getJsonView(jsonStr.toString());

    }

    /**
     * Escapes only backslash and double quote. Backslashes are replaced first so that the ones
     * added for quotes are not doubled: a"b becomes a\"b, while the reverse order would give
     * a\\"b.
     */
    private static String escapeJson(String s) {
        return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @RestConfig(configName = "分页列出权限配置", method = "GET", url = "/rest/core/permissions/listByPage")
    public DocAndView listByPage() throws Exception {

        // The page bean from the DAO serialises itself; this method reads no paging values.
        return ViewUtil.getJsonView(dao.listByPage().toJson());
    }

    @RestConfig(configName = "删除权限配置", method = "POST", url = "/rest/core/permissions/delete")
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // ids is handed to the DAO as received; number is the count the DAO returns.
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;

    }

    @RestConfig(configName = "获取权限配置信息", method = "GET", url = "/rest/core/permissions/{id}")
    public DocAndView getById(@GetParam("id") String id) throws Exception {
        // A missing record produces an error view that names the requested id, not an empty JSON
        // body.
        P_PermissionConfigEntry actionConfig = dao.getById(id);
        DocAndView dv;
        if (actionConfig == null)
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        else
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        return dv;
    }

    @RestConfig(configName = "保存权限配置", method = "POST", url = "/rest/core/permissions/save")
    public DocAndView save() throws Exception {

        P_PermissionConfigEntry obj = RequestUtil
                .getBean(P_PermissionConfigEntry.class);
        // state and msg are constant, so the reply only signals that save returned without
        // throwing.
        this.dao.save(obj);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", 1);
        return docAndView;
    }

    @RestConfig(configName = "验证权限的唯一Id是否已存在", method = "POST", url = "/rest/core/permissions/validatePermissionId")
    public DocAndView validate() throws Exception {
        String id = RequestUtil.getString("id");
        String fieldName = RequestUtil.getString("fieldName");
        String fieldValue = RequestUtil.getString("fieldValue");
        // state is the DAO's answer for id, fieldName and fieldValue, all taken from the request
        // unchanged.
        boolean isExist = this.dao.isExistFieldValue(id, fieldName, fieldValue);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", isExist);
        return docAndView;

    }


}
