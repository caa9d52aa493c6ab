/*
 * Manages links between a permission and the REST services it covers. The read endpoints list or
 * page mappings by permission id, or list them by service id. The save endpoint takes
 * comma-separated service ids, looks each one up in the action URL config DAO and stores one new
 * mapping for each service it finds. The mapping DAO comes from PermissionLogic at construction.
 * actionUrlConfigDao is never assigned in this class, so it must be set from outside before
 * savePermissionMapService runs.
 */
package cn.dornetec.coreservice.permission.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.permission.dao.IPermissionMapResourceDao;
import cn.dornetec.framework.permission.model.P_PermissionMapResourceEntry;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

@BeanConfig(appId = "core", beanId = "PermissionMapResourceRest", beanName = "资源与权限映谢表服务类", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
public class PermissionMapResourceRest {

    @NotAutowired
    private IPermissionMapResourceDao dao = PermissionLogic.getPermissionMapResourceDao();

    /**
     * Only savePermissionMapService reads this, to fetch each service's URL, name and method.
     */
    private IActionUrlConfigDao actionUrlConfigDao;


    @RestConfig(configName = "根据权限Id列出所有资源对像", method = "GET", url = "/rest/core/permissions/resources/{permissionId}")
    @Params(@Param(id = "permissionId", name = "权限Id", required = true))
    public DocAndView listAllByPermissionId() throws Exception {
        // permissionId is read through RequestUtil, even though it also appears as a path segment
        // in the URL.
        String permissionId = RequestUtil.getString("permissionId");
        List<P_PermissionMapResourceEntry> resList = dao.listAllByPermissionId(permissionId);
        // The whole list is serialised bean by bean with JsonUtil.beans2Json.
        return ViewUtil.getJsonView(JsonUtil.beans2Json(resList));
    }

    @RestConfig(configName = "根据服务id列出所有权限", method = "GET", url = "/rest/core/permissions/getByServiceId")
    @Params(@Param(id = "serviceId", name = "服务配置的Id", required = true))
    public DocAndView listPermissionByServiceId() throws Exception {
        String serviceId = RequestUtil.getString("serviceId");
        // The entries the DAO returns for this service id are serialised as they are.
        List<P_PermissionMapResourceEntry> resList = dao.listPermissionByServiceId(serviceId);
        return ViewUtil.getJsonView(JsonUtil.beans2Json(resList));
    }


    @RestConfig(configName = "根据权限Id分页列出资源对像", method = "GET", url = "/rest/core/permissions/resources/listByPage/{permissionId}")
    @Params(@Param(id = "permissionId", name = "权限Id", required = true))
    public DocAndView listPageByPermissionId() throws Exception {
        String permissionId = RequestUtil.getString("permissionId");
        // Unlike the list endpoints, this one lets the page bean serialise itself with toJson.
        return ViewUtil
                .getJsonView(dao.listPageByPermissionId(permissionId).toJson());
    }

    @RestConfig(configName = "删除权限与资源关系", method = "POST", url = "/rest/core/permissions/resources/delete")
    @Params(@Param(id = "ids", name = "关系记录ids多个用逗号", required = true))
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // ids goes to the DAO as received; number is the count the DAO returns.
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;

    }

    @RestConfig(configName = "保存权限与资源对像", method = "POST", url = "/rest/core/permissions/resources/saveServiceMap")
    @Params({
            @Param(id = "serviceIds", name = "服务配置的_id", required = true),
            @Param(id = "permissionId", name = "权限id", required = true),
            @Param(id = "permissionName", name = "权限名", required = true),
            @Param(id = "appId", name = "应用Id", required = true)})
    public DocAndView savePermissionMapService() throws Exception {
        // r counts only mappings created in this call; blank ids, ids already mapped and ids of
        // no service add nothing.
        int r = 0;
        String serviceIds = RequestUtil.getString("serviceIds");
        String permissionId = RequestUtil.getString("permissionId");
        String permissionName = RequestUtil.getString("permissionName");
        String appId = RequestUtil.getString("appId");
        // split drops trailing empty pieces but keeps inner ones: "s1,,s2," gives [s1, "", s2],
        // and the blank middle piece is skipped below. For example, with s1 already mapped and s2
        // unknown, msg ends as 0.
        String[] idsArray = serviceIds.split(",");
        for (String id : idsArray) {
            if (StringUtils.isBlank(id))
                continue;
            // skip services already mapped to this permission
            if (dao.isExistsResourceId(permissionId, id))
                continue;
            // The service record supplies the mapping's description (mapUrl), name (configName)
            // and method (methodType).
            P_ActionUrlConfigEntry serviceObj = this.actionUrlConfigDao
                    .getRestById(id);
            if (serviceObj == null)
                continue;
            // appId, permissionId and permissionName come from the request and are the same for
            // every service in this call, while resourceId is the service id itself.
            P_PermissionMapResourceEntry permissionMapResourceObj = new P_PermissionMapResourceEntry();
            permissionMapResourceObj.setAppId(appId);
            permissionMapResourceObj.setPermissionId(permissionId);
            permissionMapResourceObj.setPermissionName(permissionName);
            permissionMapResourceObj.setResourceDesc(serviceObj.getMapUrl());
            permissionMapResourceObj.setResourceId(id);
            // resourceType is always SERVICE for mappings made here.
            permissionMapResourceObj.setResourceType("SERVICE");
            permissionMapResourceObj.setResourceName(serviceObj.getConfigName());
            permissionMapResourceObj.setServiceMethod(serviceObj.getMethodType());
            // Each mapping is saved inside the loop. If one save throws, the exception ends the
            // call before any reply is built, and ids later in the list are not processed.
            dao.save(permissionMapResourceObj);
            ++r;
        }

        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", true);
        // msg is the number of new mappings; it is 0 when every id was blank, already mapped or
        // of no service.
        docAndView.getDoc().put("msg", r);
        return docAndView;

    }

}
