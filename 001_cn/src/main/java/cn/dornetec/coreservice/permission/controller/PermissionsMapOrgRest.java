/*
 * REST endpoints over records that link a permission to an organization resource (a user, role or
 * department code), all backed by one DAO taken from PermissionLogic when the bean is created.
 * Each handler reads its inputs through RequestUtil and answers with a JSON view built by
 * ViewUtil. The two write endpoints, addmap and save, look up an existing record for the same
 * permission id and organization code before saving. Pairs that already exist are skipped, and the
 * number of records actually saved is returned under "msg".
 */
package cn.dornetec.coreservice.permission.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.NotAutowired;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.model.P_PermissionsMapOrgEntry;
import cn.dornetec.framework.permission.service.PermissionLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

@BeanConfig(appId = "core", beanId = "PermissionsMapOrgRest", beanName = "权限与组织关系服务类", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class PermissionsMapOrgRest {

    /**
     * The DAO is not injected; the field initializer fetches it from PermissionLogic, and the
     * singleton bean shares it across all requests.
     */
    @NotAutowired
    private IPermissionsMapOrgDao dao = PermissionLogic.getPermissionsMapOrgDao();

    @RestConfig(configName = "保存或更新权限与组织关系数据", method = "POST", url = "/rest/core/permissions/permissionMapOrg/delete")
    @Params({@Param(id = "ids", name = "关系记录的id", required = true)})
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        // The ids string is handed to the DAO unchanged, and the count it returns is sent back
        // under "number".
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;
    }

    @RestHelp("获取权限关联的所有用户，角色，部门")
    @RestConfig(configName = "获取权限关联的所有用户，角色，部门", method = "GET", url = "/rest/core/permissions/listAllOrgRes/{permissionId}")
    public DocAndView listAllOrgResByPermissionId() throws Exception {
        // The permissionId value fills the {permissionId} segment of this endpoint's URL template
        // and is read through RequestUtil like a request parameter.
        String permissionId = RequestUtil.getString("permissionId");
        // The matched mappings are serialized as a JSON array of beans; the array is empty when
        // none match.
        return ViewUtil.getJsonView(JsonUtil.beans2Json(dao.listByPermissionId(permissionId)));
    }

    @RestHelp("获取用户，角色，部门关联的所有权限点")
    @RestConfig(configName = "获取用户，角色，部门关联的所有权限点", method = "GET", url = "/rest/core/permissions/listAllPermissionsByResCode")
    @Params({@Param(id = "orgResCode", name = "角色/用户/部门的编码", required = true)})
    public DocAndView listAllPermissionsByOrgResCode() throws Exception {
        String orgResCode = RequestUtil.getString("orgResCode");
        List<P_PermissionsMapOrgEntry> listPermissions = dao.listByOrgResCode(orgResCode);
        return ViewUtil.getJsonView(JsonUtil.beans2Json(listPermissions));
    }

    @RestConfig(configName = "添加一条权限与组织的关系记录", method = "POST", url = "/rest/core/permissions/permissionMapOrg/addmap")
    @Params({
            @Param(id = "orgResCode", name = "组织的code", required = true),
            @Param(id = "orgResType", name = "组织的类型USER|ROLE|DEPT", required = true),
            @Param(id = "orgResName", name = "组织的名称", required = true),
            @Param(id = "permissionId", name = "权限id", required = true),
            @Param(id = "permissionName", name = "权限名", required = true),
            @Param(id = "appId", name = "应用Id", required = true)
    })
    public DocAndView savePermissionMapService() throws Exception {
        // This stays 0 when the pair already exists and becomes 1 when a new record is saved.
        int r = 0;
        String orgResCode = RequestUtil.getString("orgResCode");
        String orgResName = RequestUtil.getString("orgResName");
        String orgResType = RequestUtil.getString("orgResType");
        String permissionId = RequestUtil.getString("permissionId");
        String permissionName = RequestUtil.getString("permissionName");
        String appId = RequestUtil.getString("appId");
        // This is the duplicate guard. For example, permission P1 is already linked to role code
        // R1 and a second addmap arrives for P1 and R1: nothing is saved, "state" is still true
        // and "msg" is 0.
        if (dao.getByPermissionIdAndOrgResCode(permissionId, orgResCode) == null) {
            P_PermissionsMapOrgEntry permissionsMapOrgObj = new P_PermissionsMapOrgEntry();
            permissionsMapOrgObj.setAppId(appId);
            permissionsMapOrgObj.setPermissionId(permissionId);
            permissionsMapOrgObj.setPermissionName(permissionName);
            permissionsMapOrgObj.setOrgResCode(orgResCode);
            permissionsMapOrgObj.setOrgResName(orgResName);
            permissionsMapOrgObj.setOrgResType(orgResType);
            dao.save(permissionsMapOrgObj);
            r++;
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", r);
        return docAndView;
    }

    @RestConfig(configName = "保存或更新权限与组织关系数据", method = "POST", url = "/rest/core/permissions/permissionMapOrg/save")
    public DocAndView save() throws Exception {
        // Explicit deletions run before the grid rows are processed. A row removed here can
        // therefore no longer block the duplicate check below.
        String deleteIds = RequestUtil.getString("DeleteIds");
        if (StringUtils.isNotBlank(deleteIds)) {
            dao.deleteByIds(deleteIds);
        }
        String gridJsonData = RequestUtil.getString("GridData");
        // GridData must be a JSON array of mapping objects; each element becomes one
        // P_PermissionsMapOrgEntry.
        List<P_PermissionsMapOrgEntry> paramsBean = JsonUtil.jsonArray2Beans(gridJsonData, P_PermissionsMapOrgEntry[].class);
        int r = 0;
        for (P_PermissionsMapOrgEntry obj : paramsBean) {
            String id = obj.getId();
            // When a row's id is longer than 10 characters, the stored record with that id is
            // deleted first; shorter ids skip this step. Because of this deletion, an edited row
            // does not find itself in the duplicate check.
            if (id.length() > 10) {
                dao.deleteByIds(id);
            }
            // The id is cleared, so every row reaches dao.save without its former id.
            obj.setId("");
            // A row is saved only if no record links the same permission and organization code.
            // For example, a grid with two rows for P1 and R1 saves just the first, and "msg" is
            // 1.
            if (dao.getByPermissionIdAndOrgResCode(obj.getPermissionId(), obj.getOrgResCode()) == null) {
                dao.save(obj);
                r++;
            }
        }
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", r);
        return docAndView;
    }
}
