/*
 * Serves role records over REST: a flat list for drop-downs, a paged list, lookup by id, save,
 * bulk delete and a check on field values. Most endpoints call the role DAO directly and wrap its
 * result in a JSON view; only the paged list goes through the role logic bean. Both collaborators
 * are fetched by bean id when the instance is built, so those beans must exist before this
 * controller is created.
 */
package cn.dornetec.coreservice.org.controller;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.org.dao.IOrgRolesDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgRolesEntry;
import cn.dornetec.framework.org.service.OrgRolesLogic;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

@BeanConfig(appId = "core", beanId = "OrgRolesRest", beanName = "角色管理服务", beanType = "Controller", autowired = false, singleton = true, hotMode = true)
public class OrgRolesRest {

    private IOrgRolesDao dao = (IOrgRolesDao) OrgDaoBeanFactory.getBean("OrgRolesDao");

    private OrgRolesLogic orgRolesLogic = (OrgRolesLogic) BeanFactory.getBean("OrgRolesLogic");

    @RestHelp("角色下拉列表选择用")
    @RestConfig(configName = "获取所有角色列表", method = "GET", url = "/rest/core/org/roles")
    public DocAndView listAllRoles() throws Exception {

        // The JSON array is built by hand: each role becomes {"text": role name, "value": role
        // code}, with both values passed through jsonEscape.
        List<P_OrgRolesEntry> configList = dao.listAll();
        StringBuilder jsonStr = new StringBuilder();
        for (P_OrgRolesEntry cfgObj : configList) {
            // A comma goes before every entry except the first, because the builder is still empty
            // then; two roles give {..},{..}.
            if (jsonStr.length() > 0) jsonStr.append(",");
            jsonStr.append("{\"text\":\"" + jsonEscape(cfgObj.getRoleName()) + "\",\"value\":\"" + jsonEscape(cfgObj.getRoleCode()) + "\"}");
        }
        // Brackets are added after the loop, so an empty role list still yields "[]".
        jsonStr.insert(0, "[").append("]");
        return ViewUtil.getJsonView(jsonStr.toString());

    }

    @RestConfig(configName = "分页获取角色列表", method = "GET", url = "/rest/core/org/roles/list")
    public DocAndView listByPage() throws Exception {
        return ViewUtil.getJsonView(orgRolesLogic.listRolesByPage());
    }


    @RestConfig(configName = "删除角色信息", method = "POST", url = "/rest/core/org/roles/delete")
    public DocAndView deleteById() throws Exception {
        // The ids string goes to the DAO as received, and the count it returns is sent back as
        // number.
        String ids = RequestUtil.getString("ids");
        int r = dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number", r);
        return docAndView;

    }

    @RestConfig(configName = "根据id获取角色信息", method = "GET", url = "/rest/core/org/roles/{id}")
    public DocAndView getById(@GetParam("id") String id) throws Exception {
        P_OrgRolesEntry actionConfig = dao.getById(id);
        DocAndView dv;
        if (actionConfig == null)
            dv = ViewUtil.getErrorView("Can't found the user by " + id);
        else
            dv = ViewUtil.getJsonView(actionConfig.toJson());
        return dv;
    }

    @RestConfig(configName = "保存或更新角色信息", method = "POST", url = "/rest/core/org/roles/save")
    public DocAndView save() throws Exception {

        // The entry's fields are filled from the request. state and msg are fixed values, so the
        // reply only shows that save returned without throwing.
        P_OrgRolesEntry obj = RequestUtil.getBean(P_OrgRolesEntry.class);
        this.dao.save(obj);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", true);
        docAndView.getDoc().put("msg", 1);
        return docAndView;
    }

    @RestHelp("验证角色编码是否已经存在")
    @RestConfig(configName = "验证角色id是否已存在", method = "POST", url = "/rest/core/org/roles/validate")
    public DocAndView validateRoleCode() throws Exception {
        String id = RequestUtil.getString("id");
        String fieldName = RequestUtil.getString("fieldName");
        String fieldValue = RequestUtil.getString("fieldValue");
        // state carries the DAO's answer for the id, field name and value, all read from the
        // request unchanged.
        boolean isExist = this.dao.isExistFieldValue(id, fieldName, fieldValue);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("state", isExist);
        return docAndView;

    }

    private static String jsonEscape(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
